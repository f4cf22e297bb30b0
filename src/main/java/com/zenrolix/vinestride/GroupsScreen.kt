/*
 * Builds the Groups tab: a title row, the Near-you card, a button that opens the new-group sheet,
 * the selected group's detail, and a card for joining or creating a group. Shared screen state
 * lives in AppState: selectedGroupId, createFamilyOpen, inviteGroup, pendingInvite, goal and
 * refreshTick. Composables read these fields and write them from click handlers. Each composable
 * keeps its own local UI state in MutableState holders and passes the holders down to helpers and
 * suspend actions, which write results and errors back into them. Network work runs through
 * GroupApi and the *Action functions, launched on a rememberCoroutineScope so it is cancelled when
 * the composable leaves. FamilySheets is rendered separately and shows modal sheets driven by the
 * same AppState flags.
 */
package com.zenrolix.vinestride

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.firstOrNull
import kotlin.text.substringBefore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Number of nearby walkers listed before the expand button appears; with 7 walkers, 4 rows show
 * and the button reads "+3".
 */
private const val NEAR_SHOWN = 4

/**
 * Legend rows handed to TitleRow's info button; each pairs an icon with the one-line meaning of
 * that visual cue on this screen.
 */
private val GroupsInfo = listOf(
    InfoRow(VIcons.crown, "Crown: who started the group"),
    InfoRow(VIcons.today, "Ring: progress to own goal"),
    InfoRow(VIcons.groups, "Bar: group steps this week"),
    InfoRow(VIcons.link, "Share the link to invite"),
    InfoRow(VIcons.place, "Near you: walkers in your city"),
    InfoRow(VIcons.alert, "Amber: phone stopped syncing"),
)

/**
 * The order of the children below sets the vertical order on screen.
 */
@Composable
fun GroupsScreen(app: AppState) {
    ScreenColumn {
        TitleRow("Groups", GroupsInfo)
        NearYou(app)
        // Only raises the AppState flag; the sheet itself is drawn by FamilySheets.
        PrimaryButton("+ Group", { app.createFamilyOpen = true })
        // app::reload serves as LoadBox's retry. The content lambda receives the loaded group
        // list, and app.selectedGroup picks the group to show; a null pick gives the empty state.
        LoadBox(app.groups, app::reload) { list ->
            val selected = app.selectedGroup(list)
            when {
                selected == null -> EmptyIcon(VIcons.groups, "You are not in a group yet")
                else -> {
                    // Chips appear only when there is a choice; a single group goes straight to
                    // its detail.
                    if (list.size > 1) GroupChips(app, list, selected)
                    GroupDetail(app, selected)
                }
            }
        }
        // Sits outside LoadBox, so joining or creating stays available while the group list is
        // loading or has failed.
        AddGroupCard(app)
    }
}

/** Horizontally scrolling chips for picking the selected group. */
@Composable
private fun GroupChips(app: AppState, list: List<WalkGroup>, selected: WalkGroup) {
    // horizontalScroll lets a long row of chips run past the screen edge instead of wrapping.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        list.forEach { group ->
            val isSelected = group.id == selected.id
            // Selection is matched by id rather than object equality, so the highlight survives a
            // reload that brings new WalkGroup instances. A tap writes selectedGroupId into
            // AppState, which GroupsScreen reads back through selectedGroup. A 999.dp radius is
            // larger than half the chip height, so the corners become a full pill. The selected
            // chip is filled burgundy and drops its border.
            Surface(
                modifier = Modifier.heightIn(min = 48.dp),
                onClick = { app.selectedGroupId = group.id },
                enabled = true,
                shape = RoundedCornerShape(999.dp),
                color = if (isSelected) burgundy else Color.White,
                contentColor = if (isSelected) cream else ink,
                border = if (isSelected) null else BorderStroke(1.dp, ink.copy(alpha = 0.14f)),
            ) {
                // The 48.dp minimum height keeps each chip a full-size touch target even with
                // 13.sp text.
                Row(Modifier.heightIn(min = 48.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(group.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Result of GroupDetail's single load: the fallback goal, today's board, and per-walker day lines
 * keyed by walker id.
 */
private data class GroupData(val goal: Int, val board: GroupBoard, val dayLines: Map<Int, DayLine>)
private data class GroupWeekData(val isLeader: Boolean, val groups: List<WalkGroup>)
/**
 * A name plus a flag that selects which of two fixed schedule lines detail() returns.
 */
private data class OfficialGroup(val name: String, val walking: Boolean)

private fun OfficialGroup.detail(): String = if (walking) "Walking through June - August" else "Starting in 2026"

@Composable
private fun GroupDetail(state: AppState, group: WalkGroup) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the profile has loaded. Every "is this me" check below tests it for null first,
    // so no row counts as the viewer in that state.
    val meId = (state.me as? Load.Ready)?.value?.id
    // Goal falls back to 10,000 when neither the cached goal nor the viewer's id is known.
    val (load, reload) = rememberLoad(state, group.id) {
        // If state.goal is null and meId is 7, goalSteps(ctx, 7) is fetched and stored in
        // state.goal, so later loads reuse the stored value. The steps must run in order: the
        // board comes first because lineIds needs its rows, and dayLines needs those ids.
        val goal = state.goal ?: meId?.let { GroupApi.goalSteps(ctx, it).also { v -> state.goal = v } } ?: 10_000
        val board = GroupApi.board(ctx, group.id, "today")
        val ids = lineIds(board.rows, meId)
        val dayLines = GroupApi.dayLines(ctx, group.id, ids, serverToday())
        GroupData(goal, board, dayLines)
    }
    val data = (load as? Load.Ready)?.value
    // False while meId is unknown, so a viewer whose profile has not loaded still gets the safety
    // menu.
    val viewerIsOwner = meId != null && group.ownerId == meId
    // The owner gets no safety menu for their own group.
    if (!viewerIsOwner) {
        SafetyActions(state, "group", group.id, group.name) {
            // After a safety action completes, this clears the selection and any open page and
            // returns to the Groups tab.
            state.selectedGroupId = null; state.page = null; state.tab = Tab.Groups
        }
    }
    // Drives the remove-confirmation dialog; non-null means a dialog is open for that walker.
    var removingWalker by remember { mutableStateOf<GroupWalker?>(null) }
    // Kept as a MutableState holder rather than a delegated var so it can be handed to
    // removeMemberAction, which writes failures into it.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Opens GroupSettingsSheet when true; the sheet's onDismiss sets it back.
    var settingsShown by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets a long name shrink and ellipsize while leaving room
            // for the crown and gear beside it.
            Text(group.name, style = MaterialTheme.typography.headlineMedium, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            // Only the group's founder carries a crown.
            data?.board?.rows?.firstOrNull { it.id == group.ownerId }?.let { founder ->
                Spacer(Modifier.width(8.dp))
                Icon(VIcons.crown, contentDescription = "Started by ${founder.name}", tint = gold, modifier = Modifier.size(22.dp))
            }
            // The gear needs both the board's admin flag and profileUi. data is null while
            // loading, so the gear stays hidden until the board arrives.
            if (data?.board?.isAdmin == true && state.profileUi) {
                IconButton(onClick = { settingsShown = true }, modifier = Modifier.size(48.dp)) {
                    Icon(VIcons.gear, contentDescription = "Group settings")
                }
            }
        }
        // The step total is appended only once the board has loaded. For example, 3 members with
        // rows of 4000, 2500 and 0 steps show "3 walkers · " plus fmtShort(6500) plus " steps".
        Text(
            "${group.memberCount} walker${if (group.memberCount == 1) "" else "s"}${data?.board?.rows?.let { " · ${fmtShort(it.sumOf { w -> w.steps })} steps" } ?: ""}",
            color = muted, fontSize = 14.sp,
            modifier = Modifier.semantics {
                // Screen readers get the full number from fmt and the words "together today"
                // instead of the abbreviated visible text.
                contentDescription = "${group.memberCount} walker${if (group.memberCount == 1) "" else "s"}${data?.board?.rows?.let { ", ${fmt(it.sumOf { w -> w.steps })} steps together today" } ?: ""}"
            }
        )
    }

    // Uses the load and retry from rememberLoad above, so a failed load can be retried on its own
    // without reloading the group list.
    LoadBox(load, reload) { gd ->
        val rows = gd.board.rows
        // The week bar is skipped for single-member groups. groupWeek can return null, and then no
        // bar is drawn either.
        if (group.memberCount > 1) {
            val week = groupWeek(rows, gd.dayLines, serverToday())
            if (week != null) GroupBar(week)
        }

        // During the day, flag the first other walker whose last sync is stale.
        val stale = if (isDaytime()) rows.firstOrNull {
            // The viewer's own row is excluded. A null lastSyncAt makes the check null, and "==
            // true" rejects it, so walkers who have never synced never trigger the banner.
            // firstOrNull caps it at one banner.
            !(meId != null && it.id == meId) && it.lastSyncAt?.let { at -> isStale(at) } == true
        } else null
        if (stale != null) StaleBanner(stale)

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Synced walkers in board order, each with its planned goal for the day.
            rows.filter { it.lastSyncAt != null }.forEach { walker ->
                val isMe = meId != null && walker.id == meId
                // Removal requires an admin board, and the walker must be neither the board's
                // owner nor the viewer.
                val canRemove = gd.board.isAdmin &&
                    walker.id != gd.board.ownerId && !(meId != null && walker.id == meId)
                // The copy carries the day's planned goal, so MemberCard's own "positive goal
                // wins" rule measures the ring against it rather than gd.goal.
                val planned = walker.copy(goalSteps = goalOf(walker, gd.dayLines[walker.id], gd.goal))
                // A null onMenu hides the options menu inside MemberCard.
                MemberCard(planned, isMe, gd.goal,
                    onClick = { state.openWalker(walker) },
                    onMenu = if (canRemove) { { removingWalker = walker } } else null)
            }
            // These never-synced walkers were left out of the card list above, so each walker
            // appears in exactly one of the two lists.
            val waiting = rows.filter { it.lastSyncAt == null }
            // Admins get per-row Remove controls on waiting walkers.
            if (gd.board.isAdmin && waiting.any { !(meId != null && it.id == meId) }) {
                // This branch runs only for an admin with at least one waiting walker other than
                // themself. An admin whose only waiting walker is themself gets the collapsed
                // WaitingRow instead.
                waiting.forEach { walker ->
                    val isMeWaiting = meId != null && walker.id == meId
                    // Neither the owner nor the viewer can be removed.
                    val canRemoveWaiting = !isMeWaiting && walker.id != gd.board.ownerId
                    WaitingMemberRow(walker, onMenu = if (canRemoveWaiting) { { removingWalker = walker } } else null)
                }
            } else {
                // Receives the waiting list even when it is empty; what WaitingRow draws for an
                // empty list is its own concern.
                WaitingRow(waiting)
            }

            errorMessage.value?.let { m ->
                Text(m, color = errorRed, fontSize = 14.sp)
            }
        }
    }

    // Remove confirmation.
    removingWalker?.let { w ->
        AlertDialog(
            onDismissRequest = { removingWalker = null },
            title = { Text("Remove ${w.name.substringBefore(' ')}?") },
            text = { Text("They will be removed from this group.") },
            confirmButton = {
                TextButton(onClick = {
                    removingWalker = null
                    scope.launch {
                        (state.me as? Load.Ready)?.value?.id ?: return@launch
                        // A new attempt clears any earlier failure message; a failure sets its own.
                        errorMessage.value = null
                        // removingWalker was cleared before launch, so the dialog closes before
                        // the request runs. errorMessage is passed in so that a failure can
                        // surface under the member list.
                        removeMemberAction(ctx, group, w, state, errorMessage)
                    }
                }, modifier = Modifier.heightIn(min = 48.dp)) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { removingWalker = null }, modifier = Modifier.heightIn(min = 48.dp)) { Text("Cancel") }
            },
        )
    }

    // Group settings sheet.
    if (settingsShown) {
        // Prefers the group object from the freshly loaded board and falls back to the one passed
        // in while the board is still loading.
        GroupSettingsSheet(state, data?.board?.group ?: group,
            onDismiss = { settingsShown = false })
    }

    if (group.memberCount > 1) {
        // Compare is offered only when there is someone else to compare with.
        SecondaryButton("Compare", { state.openCompare(group) }, Modifier.fillMaxWidth())
    }

    VCard { InviteLinkContent(ctx, group) }
}

// ===== Screen =================================================================

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
/**
 * Read and write helpers for MutableState<Boolean>, used by MemberMenu and dismissAndRun instead
 * of touching .value directly.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText(state: MutableState<String>): String = state.value

private fun readWalker(state: MutableState<GroupWalker?>): GroupWalker? = state.value

/** Inner content of the invite-link card: joining link row + Share button. */
@Composable
private fun ColumnScope.InviteLinkContent(context: Context, group: WalkGroup) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(VIcons.link, contentDescription = "Joining link", modifier = Modifier.size(22.dp), tint = goldText)
        // SelectionContainer lets the URL be long-pressed and copied. weight(1f) gives it the
        // row's remaining width, capped at two lines.
        SelectionContainer(modifier = Modifier.weight(1f)) {
            Text(group.inviteUrl, color = burgundy, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
    // remember(context, group) keeps one onClick lambda until the context or group changes, rather
    // than allocating a new one on each recomposition.
    Button(
        onClick = remember(context, group) { { shareInvite(context, group) } },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = burgundy, contentColor = cream)
    ) { Text("Share invite link", fontWeight = FontWeight.Bold) }
}

// ===== Members ================================================================

@Composable
private fun MemberMenu(firstName: String, onRemove: () -> Unit) {
    // Each menu instance keeps its own open flag, so opening one walker's menu leaves the others
    // closed.
    val expanded = remember { mutableStateOf(false) }
    Box {
        // The key-less remember is sufficient here because expanded is the same state object for
        // the life of this menu.
        IconButton(
            onClick = remember { { writeFlag(expanded, true) } },
            modifier = Modifier.size(48.dp)
        ) {
            Icon(VIcons.more, contentDescription = "Options for $firstName", modifier = Modifier.size(24.dp), tint = muted)
        }
        // Placed in the same Box as the icon button, so the dropdown anchors to it.
        DropdownMenu(
            expanded = readFlag(expanded),
            onDismissRequest = remember { { writeFlag(expanded, false) } }
        ) {
            // Keyed on onRemove so that a new callback from the parent replaces the cached lambda;
            // without the key, a stale callback could remove the previously bound walker.
            DropdownMenuItem(
                text = { Text("Remove from group", color = burgundy) },
                onClick = remember(onRemove) { { dismissAndRun(expanded, onRemove) } },
                leadingIcon = { Icon(VIcons.trash, contentDescription = "Remove from group", tint = burgundy) }
            )
        }
    }
}

/**
 * Closes the menu before running the action, so the menu is already gone when the action opens the
 * confirm dialog.
 */
private fun dismissAndRun(expanded: MutableState<Boolean>, action: () -> Unit) {
    writeFlag(expanded, false)
    action()
}

/**
 * Row for a walker who has never synced, with an optional options menu on the right.
 */
@Composable
private fun WaitingMemberRow(w: GroupWalker, onMenu: (() -> Unit)?) {
    // The end padding drops to 2.dp when a menu is shown because the 48.dp IconButton already
    // supplies its own inner space.
    Row(
        Modifier
            .fillMaxWidth()
            .background(ink.copy(0.05f), RoundedCornerShape(16.dp))
            .heightIn(min = 56.dp)
            .padding(start = 14.dp, end = if (onMenu != null) 2.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Merges avatar, name and clock into one screen-reader item with a single description,
        // leaving the menu as a separate focus target.
        Row(
            Modifier
                .weight(1f)
                .semantics(mergeDescendants = true) { contentDescription = "${w.name}, waiting for first sync" },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A blank colour falls back to a fixed hex value, so the avatar always has a
            // background colour.
            Avatar(w.name, w.color.ifBlank { "#5D7A4E" }, 36, w.photoUrl)
            Text(
                w.name,
                color = muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                // Takes the remaining space without forcing the name to fill it
                modifier = Modifier.weight(1f, fill = false)
            )
            // No description of its own; the merged row description already says "waiting for
            // first sync".
            Icon(VIcons.clock, null, modifier = Modifier.size(18.dp), tint = muted)
        }
        // Menu only when an action is supplied
        if (onMenu != null) {
            MemberMenu(w.name, onMenu)
        }
    }
}

/**
 * Sheet for an admin to edit the group's city and open flag. It owns all the sheet's state and
 * hands it to the content and the save action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupSettingsSheet(state: AppState, group: WalkGroup, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keyed by group.id survives configuration changes but resets when a
    // different group's sheet opens; the initial values come from the group.
    val isOpen = rememberSaveable(group.id) { mutableStateOf(group.isOpen) }
    val city = rememberSaveable(group.id) { mutableStateOf(group.city) }
    // The saving and error states are not saveable, so they reset if the sheet is recreated.
    val savingLocation = remember { mutableStateOf(false) }
    val locationError = remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition; a blank or all-space city disables the Open switch.
    val cityValid = city.value.isNotBlank()

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = cream) {
        groupSettingsSheetContent(group, city, isOpen, cityValid, savingLocation, locationError, scope, context, state, onDismiss)
    }
}

/*
 * Content of the group settings bottom sheet: the group's city, the
 * open-to-walkers switch, the save button and the error line. The sheet's
 * state is owned by GroupSettingsSheet and handed in here.
 */
@Composable
private fun ColumnScope.groupSettingsSheetContent(
    group: WalkGroup,
    cityState: MutableState<String>,
    openState: MutableState<Boolean>,
    canOpen: Boolean,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    ctx: Context,
    appState: AppState,
    onSaved: () -> Unit,
) {
    // Delegating to the passed holders makes these locals read and write the sheet's own state,
    // which the save action later reads.
    var city by cityState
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
        // Edits that would push the text past 60 characters are ignored whole, so pasting 70
        // characters leaves the old value. Line breaks from a paste become spaces.
        OutlinedTextField(
            value = city, onValueChange = { if (it.length <= 60) city = it.replace("\n", " ") },
            label = ComposableSingletonsGroupsScreen.cityLabel,
            leadingIcon = ComposableSingletonsGroupsScreen.placeIcon,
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
            // While the city is blank, the switch shows off and is disabled, but the stored open
            // value is left as it was. It shows again once a city is typed.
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

        // The button shows loading from the same saving holder that the action receives. onSaved
        // is the sheet's onDismiss, handed to the action together with canOpen and the state
        // holders.
        PrimaryButton("Save", loading = saving, onClick = {
            scope.launch {
                saveGroupSettingsAction(ctx, group, canOpen, appState, onSaved, savingState, errorState, openState, cityState)
            }
        })
        // Shows whatever message the save action wrote into errorState.
        error?.let { Text(it, color = errorRed, fontSize = 14.sp) }
    }
}

// The NearYou composable shows the user's nearby group state: a prompt to add a city, or a card.
@Composable
private fun NearYou(state: AppState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a holder as well as a delegated var, so NearYouCard can write it directly when a
    // group is hidden.
    val nearbyState = remember { mutableStateOf<Nearby?>(null) }
    var nearby by nearbyState
    // These three holders outlive recompositions of NearYouCard and are passed into it.
    val walkersExpanded = remember { mutableStateOf(false) }
    val joiningGroupId = remember { mutableStateOf<Int?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Re-check whenever the sign-in state or the refresh tick changes.
    val signedIn = state.profileUi
    // Changing either key cancels the running effect and starts a new fetch.
    LaunchedEffect(state.refreshTick, signedIn) {
        // A signed-out user gets no card, and nothing is requested.
        if (!signedIn) { nearby = null; return@LaunchedEffect }
        // CancellationException is rethrown so that a restart or leaving the screen really cancels
        // the coroutine. Any other failure keeps the previous result, unless
        // state.profileUnavailable(e) returns true, in which case the card is hidden.
        try { nearby = GroupApi.discover(ctx) } catch (e: CancellationException) { throw e } catch (e: Exception) { if (state.profileUnavailable(e)) nearby = null }
    }
    val nb = nearby ?: return   // loading or hidden -> render nothing
    // With no city on the profile there is nothing to match against, so a prompt to add one is
    // drawn instead of the card.
    if (nb.city == null) {
        // clip comes before clickable so the ripple follows the rounded corners. Role and
        // onClickLabel give screen readers a button named "Add your city".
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
        // Returns so the Near-you card is not drawn under the prompt.
        return
    }
    VCard { NearYouCard(nb, state, walkersExpanded, scope, ctx, joiningGroupId, errorMessage, nearbyState) }
}

// ───────────────────── screen ─────────────────────

private fun openNearWalker(state: AppState, walker: NearWalker) =
    state.openWalker(
        GroupWalker(walker.id, walker.name, walker.todaySteps, color = walker.color, photoUrl = walker.photoUrl)
    )

/**
 * Starts a join of a nearby open group. actionKey is the card's joiningGroupId; this function only
 * reads it, and any setting or clearing is left to joinOpenNearGroupAction.
 */
private fun launchNearYouAction(
    scope: CoroutineScope,
    actionKey: MutableState<Int?>,
    group: NearGroup,
    context: Context,
    state: AppState,
    error: MutableState<String?>,
    near: MutableState<Nearby?>,
) {
    // Only one action may run at a time.
    if (actionKey.value != null) return
    scope.launch { joinOpenNearGroupAction(group, context, state, actionKey, error, near) }
}

// ═══════════════════════════ Leaderboard member card ═══════════════════════════

/**
 * The leaderboard row. Tinted when it's the signed-in walker. Shows the walker's
 * goal ring around their photo, their steps and km, and their sync status.
 */
@Composable
fun MemberCard(
    w: GroupWalker,
    highlight: Boolean,
    fallbackGoal: Int,
    onClick: () -> Unit,
    onMenu: (() -> Unit)? = null,
) {
    // A positive per-walker goal overrides the fallback goal, so each walker's
    // ring is measured against their own target.
    val goal = w.goalSteps.takeIf { it > 0 } ?: fallbackGoal
    // Not clamped, so it can pass 1. With 12000 steps against a goal of 10000, progress is 1.2,
    // the ring turns gold and the description reads "120 percent of goal". coerceAtLeast(1) avoids
    // a division by zero when both goals are 0.
    val progress = (w.steps.toFloat() / goal.coerceAtLeast(1))
    // The whole card is the click target; the menu button inside handles its own taps.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(18.dp),
        color = if (highlight) meHighlight else Color.White,
        border = BorderStroke(1.dp, hairline),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GoalRing(
                pct = progress,
                size = 64.dp,
                strokeWidth = 7.dp,
                trackColor = burgundy.copy(alpha = 0.12f),
                fillColor = if (progress >= 1f) gold else burgundy,
                descriptionText = "${(progress * 100).toInt()} percent of goal",
            ) {
                Avatar(
                    name = w.name,
                    colorHex = w.color.ifBlank { "#5D7A4E" },
                    sizeDp = 46,
                    photoUrl = w.photoUrl,
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // The viewer's own card reads "You" instead of their name.
                Text(
                    if (highlight) "You" else w.name,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "${fmt(w.steps)} steps · ${fmtKm(w.km)} km",
                    color = muted,
                    fontSize = 13.sp,
                )
            }
            // SyncStatus is shown either way; a menu, when present, stacks above it in an
            // end-aligned column.
            if (onMenu != null) {
                Column(horizontalAlignment = Alignment.End) {
                    MemberMenu(w.name, onMenu)
                    // When the walker's phone last uploaded, shown under the menu.
                    SyncStatus(w.lastSyncAt)
                }
            } else {
                SyncStatus(w.lastSyncAt)
            }
        }
    }
}

/**
 * Builds one share message from the group name and its invite URL and hands it to shareText with a
 * chooser title.
 */
fun shareInvite(context: Context, group: WalkGroup) {
    shareText(context, "Walk with me in ${group.name} on Vine & Stride: ${group.inviteUrl}", "Share joining link")
}

/**
 * Draws two independent modal sheets, one for a new group and one for an invite, each shown and
 * dismissed through its own AppState field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamilySheets(app: AppState) {
    val context = LocalContext.current

    // Dismissing by swipe or scrim clears the flag, and so does CreateFamilyForm's finish
    // callback.
    if (app.createFamilyOpen)
        ModalBottomSheet(onDismissRequest = { app.createFamilyOpen = false }, containerColor = cream) {
            Column(
                Modifier.padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("New group", style = MaterialTheme.typography.headlineMedium)
                CreateFamilyForm(app) { app.createFamilyOpen = false }
            }
        }

    // A non-null inviteGroup opens its sheet. Both Done and dismissal set it back to null.
    app.inviteGroup?.let { g ->
        ModalBottomSheet(onDismissRequest = { app.inviteGroup = null }, containerColor = cream) {
            Column(
                Modifier.padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(g.name, style = MaterialTheme.typography.headlineMedium)
                VCard {
                    SelectionContainer { Text(g.inviteUrl, fontSize = 14.sp, color = burgundy) }
                }
                PrimaryButton("Share link", { shareInvite(context, g) })
                SecondaryButton("Done", { app.inviteGroup = null }, Modifier.fillMaxWidth())
            }
        }
    }
}

// ─── Group progress bar ──────────────────────────────────────────────────────
@Composable
private fun GroupBar(week: GroupWeek) {
    // The ratio is clamped to 0..1 before animating; 45000 of 60000 gives 0.75, and a zero target
    // is treated as 1.
    val animatedPct = animateFromZero((week.steps.toFloat() / week.target.coerceAtLeast(1)).coerceIn(0f, 1f))
    // done uses the raw counts, so meeting or passing the target turns the text burgundy even
    // though the bar stops at full.
    val done = week.steps >= week.target
    VCard {
        // Raw numbers with no formatting, unlike the fmt and fmtKm used elsewhere on this screen.
        Text("${week.steps} / ${week.target}", color = if (done) burgundy else MaterialTheme.colorScheme.onSurface)
        LinearProgressIndicator(progress = { animatedPct }, modifier = Modifier.fillMaxWidth())
    }
}

// The card that lists nearby walkers and groups, with its headline, walker rows,
// group rows, join buttons and error line.
@Composable
private fun ColumnScope.NearYouCard(
    nearby: Nearby,
    appState: AppState,
    walkersExpanded: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    // Id of the group whose join is in flight; while set, every join button is disabled.
    joiningGroupId: MutableState<Int?>,
    errorMessage: MutableState<String?>,
    nearbyState: MutableState<Nearby?>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(VIcons.place, null, Modifier.size(22.dp), tint = burgundy)
        Text("Near you", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // NearYou only calls this after checking that city is non-null, so orEmpty only satisfies
        // the type. Tapping the pill opens profile editing to change the city.
        Pill(
            text = nearby.city.orEmpty(),
            contentDescription = "Your city: " + nearby.city + ". Edit",
            onClick = { appState.openEditProfile() }
        )
    }

    // The empty line appears only when both the walker list and the group list are empty.
    if (nearby.walkers.isEmpty() && nearby.groups.isEmpty()) {
        Row(
            Modifier
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = true) { contentDescription = "Nobody nearby yet" },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(VIcons.groups, null, Modifier.size(22.dp), tint = muted)
            Text("Nobody yet", color = muted, fontSize = 14.sp)
        }
    }

    // Only the first four walkers are shown until the list is expanded.
    for (walker in if (walkersExpanded.value) nearby.walkers else nearby.walkers.take(NEAR_SHOWN)) {
        // Tapping a row opens that walker through openNearWalker. The semantics merge makes the
        // row read as one item.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClickLabel = "Open " + walker.name) { openNearWalker(appState, walker) }
                .heightIn(min = 60.dp)
                .semantics(mergeDescendants = true) {
                    // The status is appended only when non-blank. A walker with a blank status
                    // reads as name, the formatted steps, then "steps today".
                    contentDescription = walker.name + ", " + fmt(walker.todaySteps) + " steps today" +
                        (if (walker.status.isNotBlank()) ", " + walker.status else "")
                },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(walker.name, walker.color.ifBlank { "#5D7A4E" }, 44, walker.photoUrl)
            Column(Modifier.weight(1f)) {
                Text(
                    walker.name,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (walker.status.isNotBlank()) {
                    Text(
                        walker.status,
                        color = muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    fmt(walker.todaySteps),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = serif,
                    maxLines = 1
                )
                Text("steps", color = muted, fontSize = 11.sp)
            }
        }
    }

    // Shown only while collapsed, and there is no way to collapse again. With 6 walkers the button
    // reads "+2" and is announced as "Show 2 more walkers".
    if (!walkersExpanded.value && nearby.walkers.size > NEAR_SHOWN) {
        SecondaryButton(
            "+" + (nearby.walkers.size - NEAR_SHOWN),
            { walkersExpanded.value = true },
            Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Show " + (nearby.walkers.size - NEAR_SHOWN) + " more walkers" }
        )
    }

    // Each nearby group gets a row with a Join button, followed by its own safety actions.
    for (group in nearby.groups) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .semantics(mergeDescendants = true) {
                    // Readers always hear the group's city, even though the visible city is hidden
                    // when it matches the user's own.
                    contentDescription =
                        group.name + ", open group in " + group.city + ", " + group.memberCount + " walkers"
                },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GroupDot(group.name, 44)
            Column(Modifier.weight(1f)) {
                Text(
                    group.name,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(VIcons.groups, null, Modifier.size(14.dp), tint = muted)
                    Spacer(Modifier.width(3.dp))
                    Text(group.memberCount.toString(), color = muted, fontSize = 12.sp)
                    // The group's city is shown only when it differs from the user's own.
                    if (group.city.isNotBlank() && !group.city.equals(nearby.city, ignoreCase = true)) {
                        Spacer(Modifier.width(8.dp))
                        Icon(VIcons.place, null, Modifier.size(14.dp), tint = muted)
                        Spacer(Modifier.width(3.dp))
                        Text(group.city, color = muted, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
            // While any join is in flight, every Join button on the card is disabled, not only the
            // tapped one.
            Button(
                onClick = {
                    launchNearYouAction(scope, joiningGroupId, group, context, appState, errorMessage, nearbyState)
                },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .semantics { contentDescription = "Join " + group.name },
                enabled = joiningGroupId.value == null,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = burgundy, contentColor = cream)
            ) {
                Text("Join")
            }
        }
        // Hides this group from the card locally.
        SafetyActions(appState, "group", group.id, group.name) {
            // Removes only that group id from the current Nearby copy and leaves the walkers
            // untouched. The next discover triggered by refreshTick replaces the whole value
            // again.
            nearbyState.value = nearbyState.value?.let { current ->
                current.copy(groups = current.groups.filter { it.id != group.id })
            }
        }
    }

    // Shows failures that the join action writes into errorMessage.
    errorMessage.value?.let {
        Text(it, color = errorRed, fontSize = 14.sp)
    }
}

/**
 * Card for joining by link or code and for creating a new group. Both paths go through the local
 * run helper.
 */
@Composable
private fun AddGroupCard(state: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pendingInvite = state.pendingInvite
    // A pending invite code pre-fills the field as a full join link.
    val invite = rememberSaveable(pendingInvite) {
        // pendingInvite is the key, so clearing or changing it in AppState recreates this state
        // with the new prefill.
        mutableStateOf(if (pendingInvite.isBlank()) "" else "https://invites.example/join/" + pendingInvite)
    }
    val newName = rememberSaveable { mutableStateOf("") }
    // busy and message are not saveable and reset after recreation; busy disables both buttons and
    // shows the spinner.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // Runs one join/create request at a time; the message's Boolean marks an error.
    fun run(block: suspend () -> WalkGroup, done: (WalkGroup) -> String) {
        // A tap while a request is already running is ignored.
        if (isBusy(busy)) return
        scope.launch {
            // busy is set and the old message cleared before the request starts, so the spinner
            // replaces any stale result.
            setBusy(busy, true)
            setMessage(message, null)
            try {
                val group = block()
                // On success the new group is selected and the list reloaded, so GroupsScreen
                // shows it straight away.
                state.selectedGroupId = group.id
                state.reload()
                // done produces the success text and can also clear inputs; false marks it as not
                // an error.
                setMessage(message, done(group) to false)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen stops the request instead of
                // reporting it as a failure.
                throw e
            } catch (e: Exception) {
                // handle runs first, then message(e) gives the text, shown in red because the flag
                // is true.
                state.handle(e)
                setMessage(message, state.message(e) to true)
            } finally {
                // busy is cleared whether the request succeeded, failed or was cancelled.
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
            colors = fieldColors()
        )
        SecondaryButton(
            "Join",
            {
                // On success the field is cleared, and the pending invite is removed from prefs
                // and from state. Clearing state.pendingInvite changes the rememberSaveable key
                // above, so the prefill cannot come back.
                run({ joinGroupInvite(context, invite) }) { g ->
                    setCurrentInput(invite, "")
                    state.prefs.pendingInvite = ""
                    state.pendingInvite = ""
                    "Joined " + g.name
                }
            },
            Modifier.fillMaxWidth(),
            !isBusy(busy) && currentInput(invite).isNotBlank()
        )
        RequireCommunity(state) {
            OutlinedTextField(
                value = createInput(newName),
                onValueChange = {
                    if (it.length <= 60) {
                        // Edits that would exceed 60 characters are dropped whole.
                        setCreateInput(newName, it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("New group name") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                singleLine = true,
                colors = fieldColors()
            )
            // Enabled only when not busy and the trimmed name has at least 2 characters, the same
            // rule createGroupInvite enforces.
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
        // The spinner shows only while run's coroutine holds busy.
        if (isBusy(busy)) {
            Loading("Working\u2026")
        }
        // The Boolean chooses the colour: red for errors, green for success.
        currentMessage(message)?.let { (text, isError) ->
            Text(text, color = if (isError) errorRed else greenText, fontSize = 14.sp)
        }
    }
}

/**
 * Turns the field text into an invite code. Plain text without "://" is used as the code after
 * trimming, so " ABC123 " becomes "ABC123". For a link, the last path segment is the code, so a
 * link ending in /join/XYZ gives "XYZ".
 */
private suspend fun joinGroupInvite(context: Context, input: MutableState<String>): WalkGroup {
    val trimmed = currentInput(input).trim()
    // Trailing slashes are dropped before the base is parsed for its host.
    val base = context.getString(R.string.api_base).trimEnd('/')
    val parsed = Uri.parse(trimmed)
    val code = if (trimmed.contains("://")) {
        // A link from another host must still use a known scheme.
        if (parsed.host != Uri.parse(base).host) {
            // Links from any other host pass only with the https or vinestride scheme; anything
            // else fails with a 400 error shown by run.
            val scheme = parsed.scheme
            if (scheme != "https" && scheme != "vinestride") throw ApiError(400, "That link isn't a Vine Stride invite.")
        }
        // https://host/join/CODE -> CODE; vinestride://join/CODE works too
        parsed.lastPathSegment ?: throw ApiError(400, "That isn't a valid invite link.")
    } else {
        trimmed
    }
    // joinGroupCardAction takes a MutableState, so the extracted code is wrapped in a fresh
    // holder.
    return joinGroupCardAction(context, mutableStateOf(code))
}

/**
 * Thin readers and writers over the card's state holders, used by run and by the button lambdas
 * instead of .value.
 */
private fun isBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun setBusy(busy: MutableState<Boolean>, b: Boolean) {
    busy.value = b
}

private fun setMessage(message: MutableState<Pair<String, Boolean>?>, m: Pair<String, Boolean>?) {
    message.value = m
}

private fun currentMessage(message: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? {
    return message.value
}

/**
 * internal so that other files in the module can read and write these field holders the same way.
 */
internal fun currentInput(input: MutableState<String>): String {
    return input.value
}

internal fun createInput(createInput: MutableState<String>): String {
    return createInput.value
}

internal fun setCurrentInput(input: MutableState<String>, value: String) {
    input.value = value
}

internal fun setCreateInput(createInput: MutableState<String>, value: String) {
    createInput.value = value
}

/**
 * Checks the same 2-character minimum as the Create button. The ApiError(400) it throws reaches
 * run's catch and shows as a red message. The untrimmed holder itself is passed on to
 * createGroupCardAction.
 */
private suspend fun createGroupInvite(context: Context, createInput: MutableState<String>): WalkGroup {
    val name = createInput(createInput).trim()
    if (name.length < 2) throw ApiError(400, "Give your group a name (2+ characters).")
    return createGroupCardAction(context, createInput)
}
