package com.zenrolix.vinestride

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
private fun AddGroupCard(state: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pendingInvite = state.pendingInvite
    // A pending invite code pre-fills the field as a full join link.
    val invite = rememberSaveable(pendingInvite) {
        // Keyed on pendingInvite, so a new invite code replaces whatever was typed, and a blank
        // one resets the field to empty.
        mutableStateOf(if (pendingInvite.isBlank()) "" else "https://vinestride.example/join/" + pendingInvite)
    }
    val newName = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // Runs one join/create request at a time; the message's Boolean marks an error.
    fun run(block: suspend () -> WalkGroup, done: (WalkGroup) -> String) {
        // A tap while a request is still running is ignored rather than queued.
        if (isBusy(busy)) return
        scope.launch {
            setBusy(busy, true)
            setMessage(message, null)
            try {
                val group = block()
                // The new group is selected before reload(), so the refreshed state opens on it.
                state.selectedGroupId = group.id
                state.reload()
                setMessage(message, done(group) to false)
            } catch (e: Exception) {
                // Failures are reported through state and shown inline in red, and busy is still
                // cleared in finally.
                state.handle(e)
                setMessage(message, state.message(e) to true)
            } finally {
                setBusy(busy, false)
            }
        }
    }

    VCard {
        OutlinedTextField(
            value = currentInput(invite),
            onValueChange = { setCurrentInput(invite, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Invite link or code") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            colors = fieldColors
        )
        SecondaryButton(
            "Join",
            {
                run({ joinGroupInvite(context, invite) }) { g ->
                    setCurrentInput(invite, "")
                    // The invite is cleared from both saved prefs and live state, so it is not
                    // pre-filled again. Clearing state.pendingInvite also changes the field's
                    // remember key.
                    state.prefs.pendingInvite = ""
                    state.pendingInvite = ""
                    "Joined " + g.name
                }
            },
            Modifier.fillMaxWidth(),
            !isBusy(busy) && currentInput(invite).isNotBlank()
        )
        RequireCommunity(state) {
            // An edit that would pass 60 characters is dropped whole, not truncated.
            OutlinedTextField(
                value = createInput(newName),
                onValueChange = {
                    if (it.length <= 60) {
                        setCreateInput(newName, it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("New group name") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                singleLine = true,
                colors = fieldColors
            )
            SecondaryButton(
                "Create",
                {
                    run({ createGroupInvite(context, newName) }) { g ->
                        setCreateInput(newName, "")
                        "Created " + g.name
                    }
                },
                Modifier.fillMaxWidth(),
                !isBusy(busy) && createInput(newName).trim().length >= 2
            )
        }
        if (isBusy(busy)) {
            Loading("Working\u2026")
        }
        currentMessage(message)?.let { (text, isError) ->
            Text(text, color = if (isError) ErrorRed else GreenText, fontSize = 14.sp)
        }
    }
}

private suspend fun joinGroupInvite(context: Context, input: MutableState<String>): WalkGroup {
    val trimmed = currentInput(input).trim()
    val base = context.getString(R.string.api_base).trimEnd('/')
    val parsed = Uri.parse(trimmed)
    val code = if (trimmed.contains("://")) {
        // A link from another host must still use a known scheme.
        if (parsed.host != Uri.parse(base).host) {
            val scheme = parsed.scheme
            if (scheme != "https" && scheme != "vinestride") throw ApiError.Server("That link isn't a Vine Stride invite.")
        }
        // https://host/join/CODE -> CODE; vinestride://join/CODE works too
        parsed.lastPathSegment ?: throw ApiError.Server("That isn't a valid invite link.")
    } else {
        trimmed
    }
    return ApiClient.joinInvite(code)
}

private fun isBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun setBusy(busy: MutableState<Boolean>, b: Boolean) {
    busy.value = b
}

private fun currentMessage(message: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? {
    return message.value
}

internal fun currentInput(input: MutableState<String>): String {
    return input.value
}

internal fun createInput(createInput: MutableState<String>): String {
    return createInput.value
}

private suspend fun createGroupInvite(context: Context, createInput: MutableState<String>): WalkGroup {
    val name = createInput(createInput).trim()
    // This repeats the Create button's 2-character rule on the trimmed name, so " a " is rejected.
    if (name.length < 2) throw ApiError.Server("Give your group a name (2+ characters).")
    return ApiClient.createGroup(name)
}
