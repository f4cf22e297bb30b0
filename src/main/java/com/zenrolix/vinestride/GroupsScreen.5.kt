package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Content of the group settings bottom sheet: the group name, the
 * open-to-walkers switch, the save button and the error line. The sheet's
 * state is owned by GroupSettingsSheet and handed in here.
 */
@Composable
private fun ColumnScope.groupSettingsSheetContent(
    group: WalkGroup,
    nameState: MutableState<String>,
    openState: MutableState<Boolean>,
    canOpen: Boolean,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    ctx: Context,
    appState: AppState,
    onSaved: () -> Unit,
) {
    // These delegates read and write the caller's states, so the values outlive this content.
    var name by nameState
    var open by openState
    var saving by savingState
    var error by errorState
    Column(
        Modifier.padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Title + the (i) explaining the one Open setting.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                group.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            InfoButton(
                listOf(
                    InfoRow(VIcons.place, "Open: walkers in this city can join"),
                    InfoRow(VIcons.link, "Link still works either way")
                )
            )
        }
        OutlinedTextField(
            value = name, onValueChange = { if (it.length <= 60) name = it.replace("\n", " ") },
            label = { Text("Group name") },
            leadingIcon = { Icon(VIcons.groups, null) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), colors = fieldColors()
        )

        // The (i) above explains Open; the switch is the quiet state + control.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(14.dp))
                .heightIn(min = 56.dp)
                .padding(start = 14.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                VIcons.groups,
                null,
                Modifier.size(22.dp),
                tint = if (canOpen) burgundy else muted
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "Open group",
                Modifier.weight(1f),
                color = if (canOpen) ink else muted,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The switch shows off whenever the group can't be opened, but the stored open value
            // is kept as it was.
            Switch(
                checked = open && canOpen,
                onCheckedChange = { open = it },
                enabled = canOpen,
                modifier = Modifier.semantics { contentDescription = "Open this group to walkers in the city" },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = cream,
                    checkedTrackColor = burgundy
                )
            )
        }

        PrimaryButton("Save", loading = saving, onClick = {
            scope.launch {
                // The old error is cleared before the request so it doesn't linger beside the
                // loading button.
                saving = true; error = null
                try {
                    withContext(Dispatchers.IO) {
                        // error here resolves to the standard error() function, not the local
                        // error state, so a missing token throws IllegalStateException and the
                        // catch below shows its message.
                        val token = UserSession.accessToken(ctx)
                            ?: error("Not signed in")
                        GroupService.patchGroup(
                            ctx,
                            token,
                            group.id,
                            GroupPatch(
                                name = name.trim().ifEmpty { group.name },
                                isOpen = if (canOpen) open else null
                            )
                        )
                    }
                    // This runs only after patchGroup returns without throwing, outside the IO
                    // block.
                    onSaved()
                } catch (e: Exception) {
                    // The finally block clears saving after both success and failure, so the
                    // button never stays loading.
                    error = e.readable("Couldn't save.")
                } finally { saving = false }
            }
        })
        error?.let { Text(it, color = errorRed, fontSize = 14.sp) }
    }
}
