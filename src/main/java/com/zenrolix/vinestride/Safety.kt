/*
 * Compose screens for the community rules, the one-time agreement to them, and reporting, blocking
 * and unblocking walkers or groups. RequireCommunity shows its content only once app.me says the
 * rules are accepted, and otherwise shows CommunityAcceptance; SafetySettings shows the same card
 * when the loaded safety state is not accepted. Each button starts a helper such as reportAction
 * or blockAction in a scope tied to the composition. The helpers get the MutableState objects
 * themselves, so they can write the busy, error and done flags that the dialogs read back.
 */
package com.zenrolix.vinestride

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Shown at the end of the rules dialog text as the place to read the full rules.
 */
const val COMMUNITY_URL = "https://walking-community.example/community.html"
const val COMMUNITY_VERSION = "2026-10-27"
/**
 * Each pair is (key sent to GroupApi.report, label shown beside its radio button); the list order is
 * the on-screen order.
 */
private val reasons = listOf("harassment" to "Harassment or bullying", "sexual_content" to "Sexual content", "violence" to "Violence or threats", "hate" to "Hate or discrimination", "spam" to "Spam or scams", "privacy" to "Private information", "other" to "Other")

@Composable
fun CommunityRulesButton() {
    // Each call site keeps its own flag, so every CommunityRulesButton opens and closes its dialog
    // on its own.
    var showRules by remember { mutableStateOf(false) }
    TextButton(onClick = { showRules = true }) { Text("Read community rules") }
    if (showRules) {
        AlertDialog(
            onDismissRequest = { showRules = false },
            confirmButton = { TextButton(onClick = { showRules = false }) { Text("Close") } },
            title = { Text("Community rules") },
            text = { Text("Vinestride community rules\n\nSafe, respectful walking\n- Do not harass or bully another walker.\n- Do not post hate, discrimination or abuse.\n- Do not share sexual, graphic violent or illegal content.\n- Do not impersonate another person or publish private information without consent.\n- Only upload photos or profile media you own or are allowed to share.\n\nGroups and emergencies\n- Group names, descriptions, banners and chat must be honest and respectful.\n- Do not organise dangerous, unlawful or non-consensual activity.\n- Emergencies belong to emergency services. Do not replace 999 or 112 with the app.\n\nMeeting up\n- Arranging group walks is optional and your decision.\n- Meet in public places and tell somebody you trust where you are going.\n- You can pause movement sharing at any time.\n\nReporting\n- Walkers and group leaders can review reports.\n- Report serious danger or illegal content to local emergency or law enforcement services.\n\nYou can read the full rules at $COMMUNITY_URL") }
        )
    }
}

@Composable
fun CommunityAcceptance(app: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var agreed by remember { mutableStateOf(false) }
    // The State object is kept as well as the delegate so it can be handed to
    // communityAcceptanceAction, which can then set busy and error from outside this function.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    VCard {
        Text("Before sharing", style = MaterialTheme.typography.titleMedium)
        Text("Be respectful. Do not share harassment, hate, sexual content, graphic violence, scams or private information. Only upload content you have permission to share. Reports are reviewed and content may be removed.")
        CommunityRulesButton()
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox is locked while a request is running, so the agreement can't be taken
            // back in the middle of a submit.
            Checkbox(checked = agreed, onCheckedChange = { agreed = it }, enabled = !busy, modifier = Modifier.semantics { contentDescription = "I agree to the community rules" })
            Text("I agree to the community rules", modifier = Modifier.weight(1f))
        }
        // The button stays disabled until the box is ticked.
        PrimaryButton("Accept and continue", { scope.launch {
            busy = true; error = null
            // The full state is reloaded so communityAccepted is read again.
            communityAcceptanceAction(context, app, busyState, errorState)
        } }, enabled = agreed, loading = busy)
        // The !! is needed because Kotlin does not smart-cast a delegated property after a null
        // check.
        if (error != null) Text(error!!, color = errorRed)
    }
}

@Composable
fun RequireCommunity(app: AppState, content: @Composable () -> Unit) {
    // The passed content is composed only when me.communityAccepted is true. Otherwise the
    // acceptance card takes its place.
    LoadBox(app.me, app::reload) { me -> if (me.communityAccepted) content() else CommunityAcceptance(app) }
}

@Composable
fun SafetyActions(app: AppState, targetType: String, targetId: Int, targetName: String, onBlocked: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Dialog visibility and report input reset when the target changes
    var showReport by remember(targetType, targetId) { mutableStateOf(false) }
    // The State objects are held directly so reportAction and blockAction can write the reason,
    // text, dialog and error values.
    val showBlockState = remember(targetType, targetId) { mutableStateOf(false) }
    var showBlock by showBlockState
    val reasonState = remember(targetType, targetId) { mutableStateOf("") }
    var reportReason by reasonState
    val textState = remember(targetType, targetId) { mutableStateOf("") }
    var reportText by textState
    // busy, reportDone and the error are not keyed to the target, so they carry over when the
    // target changes. The Report button clears reportDone and the error, so each time the dialog
    // opens it starts on the form.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val doneState = remember { mutableStateOf(false) }
    var reportDone by doneState
    val errorState = remember { mutableStateOf<String?>(null) }
    var blockError by errorState
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        // The reason and details are not cleared here. Reopening the dialog for the same target
        // keeps the previous choice and text.
        SecondaryButton("Report", { blockError = null; reportDone = false; showReport = true }, Modifier.weight(1f))
        SecondaryButton("Block", { blockError = null; showBlock = true }, Modifier.weight(1f))
    }
    // Dismissing is ignored while busy, so the dialog can't close while a request is still
    // running.
    if (showReport) AlertDialog(
        onDismissRequest = { if (!busy) showReport = false },
        title = { Text(if (reportDone) "Report received" else "Report $targetName") },
        text = {
            if (reportDone) Text("Your report will be reviewed. You can also block this content.")
            else Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only one reason can be chosen, because each radio is selected only when
                // reportReason equals its key.
                reasons.forEach { (key, label) -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = reportReason == key, onClick = { reportReason = key }, modifier = Modifier.semantics { contentDescription = label }, enabled = !busy); Text(label, modifier = Modifier.weight(1f)) } }
                // Any edit that would make the text longer than 1000 characters is dropped as a
                // whole, not cut short. For example, with 995 characters typed, pasting 10 more
                // leaves the text at 995.
                OutlinedTextField(reportText, { if (it.length <= 1000) reportText = it }, label = { Text("Optional details") }, supportingText = { Text("No passcodes, contact details or health records. ${reportText.length}/1000") }, enabled = !busy, colors = fieldColors())
                // The error is shown inside the form, so it is hidden once the dialog switches to
                // the "Report received" view.
                if (blockError != null) Text(blockError!!, color = errorRed)
            }
        },
        confirmButton = { TextButton(onClick = {
            if (reportDone) showReport = false else scope.launch {
                // The old error is cleared before sending, so only the result of this attempt is
                // shown.
                busy = true; blockError = null
                // reportDone flips only after GroupApi.report returns, so the dialog switches to the
                // "Report received" view and its confirm button becomes "Done" instead of
                // resending.
                reportAction(context, targetType, targetId, app, busyState, reasonState, textState, doneState, errorState)
                // busy is cleared here after reportAction returns, whatever it did with busyState.
                busy = false
            }
        }, enabled = !busy && (reportDone || reportReason.isNotBlank())) { Text(if (reportDone) "Done" else if (busy) "Sending..." else "Send report") } },
        dismissButton = { if (!reportDone) TextButton(onClick = { showReport = false }, enabled = !busy) { Text("Cancel") } }
    )
    // Blocking shares the busy flag and the error state with reporting, so the error text from one
    // action can appear in the other dialog.
    if (showBlock) AlertDialog(
        onDismissRequest = { if (!busy) showBlock = false },
        title = { Text("Block $targetName?") },
        text = { Column { Text("Hide this ${if (targetType == "user") "walker's profile, photos and activity" else "group"} from your signed-in account. This keeps memberships and saved walks. You can unblock in Settings. Public content can still be seen when signed out."); if (blockError != null) Text(blockError!!, color = errorRed) } },
        confirmButton = { TextButton(onClick = { scope.launch {
            busy = true; blockError = null
            // blockAction gets onBlocked and the dialog's state, so it can close the dialog and
            // tell the caller when the block is done.
            blockAction(context, targetType, targetId, app, onBlocked, busyState, showBlockState, errorState)
            busy = false
        } }, enabled = !busy) { Text(if (busy) "Blocking..." else "Block") } },
        dismissButton = { TextButton(onClick = { showBlock = false }, enabled = !busy) { Text("Cancel") } }
    )
}

@Composable
fun SafetySettings(app: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no keys, the safety state loads once for this composition and only reloads through
    // safetyReload.
    val (safety, safetyReload) = rememberLoad(app) { GroupApi.safety(context) }
    val busyState = remember { mutableStateOf(false) }
    // One shared busy flag and one error serve every row in the list.
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    VCard {
        Text("Community and safety", style = MaterialTheme.typography.titleMedium)
        CommunityRulesButton()
        // The acceptance card can appear inside this settings card when the rules are not yet
        // accepted.
        LoadBox(safety, safetyReload) { state ->
            if (!state.accepted) CommunityAcceptance(app)
            else Text("Community rules accepted")
            // The message appears only when both lists are empty. If either list has an entry, the
            // rows below are shown.
            if (state.blockedUsers.isEmpty() && state.blockedGroups.isEmpty()) Text("No blocked walkers or groups", color = muted)
            // Blocked walkers are listed before blocked groups. The "user" or "group" string is
            // passed on to unblockAction.
            listOf("user" to state.blockedUsers, "group" to state.blockedGroups).forEach { (type, items) -> items.forEach { item -> Row(verticalAlignment = Alignment.CenterVertically) {
                // The name is limited to two lines so a long name can't push the Unblock button
                // out of the row.
                Text((if (type == "user") "Walker" else "Group") + ": " + item.name, modifier = Modifier.weight(1f), maxLines = 2)
                // Unblocking reloads the safety state and the whole app state; one busy flag
                // disables every Unblock button until the call finishes.
                TextButton(onClick = { scope.launch { unblockAction(context, type, item, app, busyState, errorState) } }, enabled = !busy, modifier = Modifier.semantics { contentDescription = "Unblock ${item.name}" }) { Text("Unblock") }
            } } }
        }
        // This shows errors from unblockAction, which are written through errorState.
        if (error != null) Text(error!!, color = errorRed)
    }
}
