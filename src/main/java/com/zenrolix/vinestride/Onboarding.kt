/*
 * Runs first-launch onboarding as a four-step wizard, with the current step held as saveable state
 * in Onboarding. The invite step turns a typed or prefilled invite link into a group preview. The
 * profile step creates an account or signs in with that link, and the connect step asks for health
 * data access and syncs. The setup step then hands off to finishOnboarding. Steps talk only
 * through callbacks that move the step and through values hoisted into Onboarding (invite text,
 * resolved preview, sign-in flag), while AppState is shared by all of them. PrivacyRationale is a
 * separate full screen with the same layout.
 */
package com.zenrolix.vinestride

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun Onboarding(app: AppState) {
    // Saveable, so the wizard stays on the same step after activity recreation; its ordinal also
    // drives the progress bar.
    var step by rememberSaveable { mutableStateOf(Step.Invite) }
    // Set by whichever invite-step button was used to leave, and flipped later from the profile
    // step's toggle button.
    var signingIn by rememberSaveable { mutableStateOf(false) }
    // Prefill from a link that arrived before onboarding, or type one here.
    var invite by rememberSaveable(app.pendingInvite) {
        mutableStateOf(if (app.pendingInvite.isBlank()) "" else "https://invites.example/join/${app.pendingInvite}")
    }
    // Group details for the preview card, fetched as soon as an invite code (or link) is present.
    var preview by remember { mutableStateOf<InvitePreview?>(null) }

    // Back goes from Profile to Invite and from Setup to Connect. On Invite and Connect both
    // handlers are disabled, so back falls through to the system.
    BackHandler(enabled = step == Step.Profile) { step = Step.Invite }
    BackHandler(enabled = step == Step.Setup) { step = Step.Connect }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(cream)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Progress is taken from the enum ordinal, so the declaration order of Step must match the
        // order the steps are shown.
        StepBar(step.ordinal)
        // Any app-level notice is shown above whichever step is current.
        app.notice?.let { Text(it, color = errorRed, fontSize = 14.sp) }
        when (step) {
            // Both exits lead to the profile step and differ only in the sign-in flag. Continue
            // yields a new profile, and the skip button yields sign-in.
            Step.Invite -> InviteStep(
                inviteField = invite,
                onInviteChange = { invite = it },
                onPreviewChange = { preview = it },
                onJoin = { signingIn = false; step = Step.Profile },
                onSkip = { signingIn = true; step = Step.Profile },
            )
            // Receives the preview hoisted from the invite step. If the lookup failed or was never
            // done, it gets null.
            Step.Profile -> ProfileStep(
                state = app,
                invite = invite,
                preview = preview,
                signingIn = signingIn,
                onSignInChange = { signingIn = it },
                onDone = { step = Step.Connect },
            )
            // The connect step moves to Setup only through onSetup; its skip path calls
            // finishOnboarding directly instead.
            Step.Connect -> ConnectStep(
                state = app,
                onSetup = { step = Step.Setup },
            )
            // The final step reuses the phone setup content, and its action completes onboarding.
            Step.Setup -> PhoneSetupContent(
                app,
                "Continue",
                { app.finishOnboarding() },
                null,
            )
        }
    }
}

@Composable
private fun StepBar(current: Int) {
    // Screen readers hear one summary instead of separate bars, for example "Step 2 of 4" when
    // current is 1.
    Row(
        Modifier.fillMaxWidth().semantics { contentDescription = "Step ${current + 1} of ${Step.entries.size}" },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // One bar per Step entry. Bars up to and including current are solid and the rest are
        // faint, so current 2 fills three of four.
        Step.entries.forEachIndexed { i, _ ->
            Box(
                Modifier
                    .weight(1f)
                    .height(4.dp)
                    .background(if (i <= current) burgundy else burgundy.copy(alpha = 0.15f), RoundedCornerShape(999.dp)),
            )
        }
    }
}

// The suggested group: name plus walker count in a dark block. It appears only once the code
// resolves, which is also the signal Continue gates on.
@Composable
private fun ColumnScope.InviteStep(
    inviteField: String,
    onInviteChange: (String) -> Unit,
    onPreviewChange: (InvitePreview?) -> Unit,
    onJoin: () -> Unit,
    onSkip: () -> Unit,
) {
    // Read during composition so the effect below can pass a context to the API call.
    val ctx = LocalContext.current
    // Resolve the invite link (typed or prefilled) to a group after each edit or retry;
    // any failure shows a retry button instead.
    var preview by remember { mutableStateOf<Load<InvitePreview>>(Load.Loading) }
    // Exists only as an effect key. Incrementing it re-runs the lookup even when the link text has
    // not changed.
    var retry by remember { mutableIntStateOf(0) }
    // Each change of text or retry cancels the running coroutine, even mid-delay, and starts a new
    // one. Only text left unchanged for 350 ms reaches the network.
    LaunchedEffect(inviteField, retry) {
        // Reset to Loading before the delay, so Continue is disabled while the user is still
        // typing.
        preview = Load.Loading
        delay(350) // debounce typing so we don't fire a request per keystroke
        preview = try {
            Load.Ready(GroupApi.invitePreview(ctx, inviteField))
        } catch (e: Exception) {
            // A superseded run must stop here rather than be recorded as a Failed state that would
            // overwrite the newer run.
            if (e is CancellationException) throw e
            // A 404 gets a tailored message. Any other error shows its own message, or a generic
            // line when the message is null.
            Load.Failed(
                if (e is ApiError && e.status == 404) "That joining link was not found. Check it with whoever sent it."
                else e.message ?: "Could not check the link.",
            )
        }
        // Pushes the resolved preview up to Onboarding, or null on failure, so the profile step
        // never names a group from an earlier, different link.
        onPreviewChange((preview as? Load.Ready)?.value)
    }
    // Dark invite block, drawn directly rather than as a VCard.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = burgundy,
        contentColor = cream,
    ) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (val p = preview) {
                Load.Loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = cream, strokeWidth = 2.dp)
                    Text("  Checking your joining link…", fontSize = 14.sp)
                }
                is Load.Ready -> {
                    // The heading wording depends only on whether the field is blank, not on the
                    // group returned.
                    Text(
                        if (inviteField.isBlank()) "JOIN THE COMMUNITY GROUP" else "YOU'RE INVITED TO WALK WITH",
                        color = cream.copy(alpha = 0.8f), fontSize = 12.sp, letterSpacing = 1.sp,
                    )
                    Text(
                        p.value.name,
                        fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = serif,
                        lineHeight = 36.sp,
                    )
                    // Plural example: memberCount 1 shows "1 walker", while 0 or 2 shows
                    // "walkers".
                    Text(
                        "${p.value.name} · ${p.value.memberCount} walker${if (p.value.memberCount == 1) "" else "s"}",
                        color = cream.copy(alpha = 0.85f), fontSize = 14.sp,
                    )
                }
                is Load.Failed -> {
                    Text("We couldn't open that link", fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = serif)
                    Text(p.message, color = cream.copy(alpha = 0.9f), fontSize = 14.sp)
                    // Bumping the counter re-runs the effect with the same link text.
                    TextButton(onClick = { retry++ }, modifier = Modifier.heightIn(min = 48.dp)) {
                        Text("Try again", color = cream)
                    }
                }
            }
        }
    }
    // Edits go up through onInviteChange and come back as inviteField, which restarts the
    // debounced lookup.
    OutlinedTextField(
        inviteField, onInviteChange,
        label = ComposableSingletonsOnboarding.joinLinkLabel,
        supportingText = ComposableSingletonsOnboarding.joinLinkHint,
        singleLine = true, modifier = Modifier.fillMaxWidth(), colors = fieldColors(),
    )
    // Continue needs a resolved group, so you can't proceed with a bogus link. It reveals the
    // profile form; the group join itself happens on the next screen.
    PrimaryButton("Continue", onClick = onJoin, enabled = preview is Load.Ready)
    // The sign-in path skips the preview gate, so it works with a blank or unresolved link.
    TextButton(onClick = onSkip, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        Text("I already walk — sign in", color = burgundy)
    }
}

@Composable
private fun ProfileStep(
    state: AppState,
    invite: String,
    preview: InvitePreview?,
    signingIn: Boolean,
    onSignInChange: (Boolean) -> Unit,
    onDone: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saveable and prefilled from the stored user name. The passcode below uses plain remember, so
    // it is cleared on recreation.
    var name by rememberSaveable { mutableStateOf(state.prefs.userName) }
    var passcode by remember { mutableStateOf("") }
    // Drives the button's loading state while a request is in flight.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Agreeing to the community rules is required for a new profile.
    var rulesAgreed by rememberSaveable { mutableStateOf(false) }

    // Heading and field labels all switch on signingIn, so one form serves both registration and
    // sign-in.
    Text(if (signingIn) "Welcome back" else "Create your profile", style = MaterialTheme.typography.headlineMedium)
    // Name the group, except when signing in without an invite.
    val joinTarget = preview?.name.takeIf { invite.isNotBlank() || !signingIn }
    if (joinTarget != null) {
        Text(
            "You'll join $joinTarget.",
            color = muted,
            fontSize = 14.sp,
        )
    }
    OutlinedTextField(
        name, { name = it },
        label = { Text(if (signingIn) "Your name" else "Your name, as the group will see it") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        colors = fieldColors(),
    )
    OutlinedTextField(
        passcode, { passcode = it },
        label = { Text(if (signingIn) "Passcode" else "Choose a passcode") },
        supportingText = {
            if (!signingIn) Text("At least 4 characters. You'll use it to sign in on another phone.")
        },
        singleLine = true, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        modifier = Modifier.fillMaxWidth(), colors = fieldColors(),
    )
    // Shows the mapped message from the last failed attempt. It is cleared on each new attempt and
    // on mode toggle.
    error?.let { Text(it, color = errorRed, fontSize = 14.sp) }
    // The rules link and agreement checkbox appear only when creating a profile.
    if (!signingIn) {
        CommunityRulesButton()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = rulesAgreed,
                onCheckedChange = { rulesAgreed = it },
                modifier = Modifier.semantics { contentDescription = "I agree to the community rules" },
            )
            Text(
                "I agree to the community rules",
                modifier = Modifier.weight(1f),
            )
        }
    }
    // Example: name "Ann", passcode "1", not signing in and rules unchecked gives false. Switching
    // to sign-in makes it true, since the rules are ignored there.
    val canContinue = name.isNotBlank() && passcode.isNotEmpty() && (signingIn || rulesAgreed)
    PrimaryButton(
        text = if (signingIn) "Sign in" else "Create profile and join",
        onClick = {
            scope.launch {
                // Runs in the composable's scope, so leaving the screen cancels the request.
                busy = true; error = null
                runCatching {
                    // The register flag picks create or sign-in. The rules agreement is sent only
                    // when registering.
                    val result = if (signingIn) {
                        GroupApi.signIn(ctx, name.trim(), passcode, invite, register = false)
                    } else {
                        GroupApi.signIn(ctx, name.trim(), passcode, invite, register = true, communityAccepted = rulesAgreed)
                    }
                    // Stores the result with the trimmed name, and with the invite only when
                    // non-blank. A throw here is caught by runCatching just like an API failure.
                    state.completeAuth(result, name.trim(), invite.takeIf { it.isNotBlank() })
                }.onSuccess {
                    error = null
                    // Success always advances to the connect step.
                    onDone()
                }.onFailure { e ->
                    error = when {
                        e is ApiError && e.message == "consent_required" ->
                            "Agree to the community rules to set up your profile."
                        e.message == "bad_passcode" -> "That passcode does not match this profile."
                        e.message == "user_exists" -> "A walker with that name already exists. Choose another name or sign in."
                        else -> e.message ?: "Could not reach the group service."
                    }
                }
                // Reached after both outcomes, so the button never stays in its loading state.
                busy = false
            }
        },
        enabled = canContinue,
        loading = busy,
    )
    // Flipping the mode clears the old error so a message from one mode doesn't show in the other.
    TextButton(
        onClick = { onSignInChange(!signingIn); error = null },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) { Text(if (signingIn) "New here? Create a profile" else "I already walk — sign in", color = burgundy, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun ConnectStep(
    state: AppState,
    onSetup: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while a sync runs. It shows the progress line and disables Skip.
    var connecting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Result of the Health Connect permission request or install attempt.
    val onConnect: (Boolean) -> Unit = { ok ->
        if (ok) {
            // On success the sync finishes before moving on, so the setup step opens after the
            // sync completes.
            scope.launch {
                connecting = true; error = null
                state.sync()
                connecting = false
                onSetup()
            }
        } else {
            // The message is chosen by whether Health Connect is available: a missing grant versus
            // a failed attempt to open the store.
            error = if (state.hcAvailable) {
                "Permission was not granted. You can connect any time from the Me tab."
            } else {
                "Could not open Google Play. Install Health Connect from the Play Store, then come back."
            }
        }
    }
    // onConnect is handed to rememberHcConnect, and the click handler it returns drives the
    // available and install buttons below.
    val onHcConnect = rememberHcConnect(state, onConnect)

    Text("Connect your steps", style = MaterialTheme.typography.headlineMedium)
    // Explains to the user why Health Connect access is requested before the button is pressed.
    Text(
        "Vine & Stride counts your walking through Health Connect, which Samsung Health and Google Health already feed.",
        color = ink, fontSize = 15.sp,
    )
    // Summarises which data is read and shared before the permission request.
    VCard {
        Text("What we read", style = MaterialTheme.typography.titleMedium)
        Text("We read only steps and walking distance. Never location, heart rate or workouts.", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Your daily totals are shared with the groups you join. You can disconnect any time in Health Connect.",
            color = muted,
            fontSize = 13.sp,
        )
        // Opens the policy page through openUrl with the current context.
        TextButton(
            onClick = { openUrl(ctx, "https://walkgroup.example/privacy.html") },
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text("Read the privacy policy", color = burgundy)
        }
    }
    // Health Connect is known to be missing on this phone, so say so.
    if (state.hcStatus != null && !state.hcAvailable) {
        Text("${hcStatusText(state)} Install it from Google Play, then come back here.", color = muted, fontSize = 14.sp)
    }
    HistoryPriming(state)
    error?.let { Text(it, color = errorRed, fontSize = 14.sp) }
    if (connecting) Text("Syncing your last 7 days…", color = muted, fontSize = 14.sp)
    // Order matters: an existing grant wins even if the status is still unknown. An unknown status
    // blocks routing, and availability decides between connecting and installing.
    when {
        // Granted: sync now, then move on.
        state.hcGranted -> PrimaryButton("Sync and continue", onClick = {
            scope.launch { connecting = true; error = null; state.sync(); connecting = false; onSetup() }
        }, loading = connecting)
        // Status not known yet: no routing until we can tell install from enable.
        state.hcStatus == null -> PrimaryButton("Checking Health Connect…", onClick = {}, enabled = false)
        // Shows loading while the post-permission sync runs.
        state.hcAvailable -> PrimaryButton("Continue to Health Connect", onClick = onHcConnect, loading = connecting)
        // Not installed: the button leads to the install.
        else -> PrimaryButton("Install Health Connect", onClick = onHcConnect)
    }
    // Offered only when the status is known and Health Connect is unavailable. It goes straight to
    // Setup without syncing.
    if (state.hcStatus != null && !state.hcAvailable) {
        SecondaryButton("Count steps with this phone instead", onClick = onSetup, modifier = Modifier.fillMaxWidth())
    }
    // Ends onboarding directly, skipping setup. It is disabled during a sync so the screen is not
    // left mid-sync.
    TextButton(
        onClick = { state.finishOnboarding() },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = !connecting,
    ) {
        Text("Skip for now", color = burgundy)
    }
}

// Read-only rationale for the health data permission.
@Composable
internal fun PrivacyRationale(onBack: () -> Unit) {
    // Used for the privacy policy button below.
    val ctx = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(cream)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("How Vine & Stride uses your health data", style = MaterialTheme.typography.headlineMedium)
        VCard {
            RationalePoint("Vine & Stride reads only steps and walking distance. Never location, heart rate or workouts.")
        }
        VCard {
            RationalePoint("Your daily totals, and nothing else, are shared with the community groups you join so they can compare walking. Your name identifies you within a group.")
        }
        // The policy address is shown as plain text as well as behind the button.
        Text("https://walkgroup.example/privacy.html", color = burgundy, fontSize = 13.sp, textAlign = TextAlign.Start)
        PrimaryButton("Read the full privacy policy", onClick = { openUrl(ctx, "https://walkgroup.example/privacy.html") })
        // Leaving is entirely up to the caller's onBack; this screen holds no state of its own.
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text("Back", color = burgundy)
        }
    }
}
