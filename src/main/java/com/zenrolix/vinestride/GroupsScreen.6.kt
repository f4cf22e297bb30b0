package com.zenrolix.vinestride

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// The NearYou composable shows the user's nearby group state: a prompt to add a city, or a card.
@Composable
private fun NearYou(state: AppState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var nearby by remember { mutableStateOf<Nearby?>(null) }
    var claiming by remember { mutableStateOf(false) }
    // Set only by a successful claim in this composition. A later refresh does not clear it.
    var claimCode by remember { mutableStateOf<Int?>(null) }
    var claimMsg by remember { mutableStateOf<String?>(null) }
    // Re-check whenever the sign-in state or the refresh tick changes.
    val signedIn = state.profileUi
    LaunchedEffect(state.refreshTick, signedIn) {
        if (!signedIn) { nearby = null; return@LaunchedEffect }
        // Cancellation is rethrown so a restart on a new tick or sign-in change stops cleanly.
        // Other failures keep the last result, unless profileUnavailable says the profile is gone,
        // which hides the section.
        try { nearby = GroupApi.discover(ctx) } catch (e: CancellationException) { throw e } catch (e: Exception) { if (state.profileUnavailable(e)) nearby = null }
    }
    // A null result hides the whole section, both while loading and when signed out.
    val nb = nearby ?: return   // loading or hidden -> render nothing
    if (nb.city == null) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(16.dp))
                .border(1.dp, hairline, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .clickable(role = Role.Button, onClickLabel = "Add your city", onClick = { state.openEditProfile() })
                .heightIn(min = 56.dp).padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(VIcons.place, null, modifier = Modifier.size(22.dp), tint = burgundy)
            Text("Add your city", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = burgundy, modifier = Modifier.weight(1f))
            Icon(VIcons.chevron, null, modifier = Modifier.size(20.dp), tint = burgundy)
        }
        // Shows only the city prompt; the group card needs a city.
        return
    }
    VCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(VIcons.place, null, modifier = Modifier.size(14.dp), tint = burgundy)
            Spacer(Modifier.width(6.dp))
            Text("Near you", fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp, color = burgundy)
            Spacer(Modifier.weight(1f))
            Text("in ${nb.city.capitalizeWords()}", fontSize = 12.sp, color = burgundyMid)
        }
        Spacer(Modifier.height(6.dp))
        val approx = nb.approx
        Text(
            if (approx) "An area-level estimate (within ~2–3 miles), not a precise location."
            else "Your local group is starting. Others nearby are picking up the walk.",
            fontSize = 14.sp, lineHeight = 19.sp,
            color = if (approx) burgundy else burgundyMid,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Group chat unlocks in a few days once we've got steady volume. You can still walk right now.",
            fontSize = 14.sp, lineHeight = 19.sp, color = burgundyMid,
        )
        if (nb.canClaim) {
            Spacer(Modifier.height(12.dp))
            RosePillButton(
                text = if (nb.stale) "Set your city to claim" else "Claim this location",
                onClick = {
                    if (nb.stale || claiming) return@RosePillButton
                    claiming = true; claimMsg = null
                    scope.launch {
                        try {
                            val ok = GroupApi.claim(ctx)
                            // claim returns null on success; any other value is a failure message.
                            // A message containing "city", in any case, points the user to Edit
                            // profile.
                            if (ok == null) {
                                claimMsg = "Claimed. Your group is ready."
                                // Discovers again after a successful claim to get the new groupId.
                                // If that fails, the catch below shows the connection message even
                                // though the claim went through.
                                nearby = GroupApi.discover(ctx)
                                claimCode = nearby?.groupId
                            } else {
                                claimMsg = if (ok.contains("city", true)) "Set your city under Edit profile first."
                                           else "Nothing there right now. Try again in a bit."
                            }
                        } catch (e: CancellationException) { throw e } catch (e: Exception) {
                            // When the profile is unavailable, the user is signed out instead of
                            // being shown a message.
                            if (state.profileUnavailable(e)) state.profileSignedOut()
                            else claimMsg = "Couldn't reach groups. Check your connection."
                        }
                        // Runs after every outcome except cancellation, so the button becomes
                        // usable again.
                        claiming = false
                    }
                },
                enabled = !nb.stale && !claiming,
                modifier = Modifier.fillMaxWidth(),
            )
            claimCode?.let { code ->
                Spacer(Modifier.height(10.dp))
                VCard { GroupShareRow(code) }
            }
            claimMsg?.let { Spacer(Modifier.height(8.dp)); Text(it, fontSize = 12.sp, color = burgundyMid) }
        }
    }
}
