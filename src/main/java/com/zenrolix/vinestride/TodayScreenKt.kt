package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.Header(state: AppState, load: Load<TodayData>, onRetry: () -> Unit, context: Context) {
  // Version ribbon for an available update. Tapping it opens the download.
  val update = state.update
  if (update != null) {
    Pill("Update ${update.versionName}", icon = VIcons.download, iconTint = burgundy,
      container = burgundy.copy(alpha = 0.10f), border = burgundy.copy(alpha = 0.4f),
      content = burgundy,
      description = "Update to version ${update.versionName}. Opens the download",
    ) { openUrl(context, update.url) }
  }
  Row(verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    (state.groups as? Load.Ready)?.value?.takeIf { it.isNotEmpty() }?.let {
      // Shown only when groups have loaded and the list is non-empty. While loading, on failure or
      // with no groups, the chip is omitted.
      GroupChip(state, it, true, maxChars = 100)
    }
    // Takes the free width so the sync chip and info button sit at the row's end.
    Spacer(Modifier.weight(1f))
    SyncChip(state)
    InfoButton(TodayInfo)
  }
  // Sync status: an alert icon carrying the last sync error, if any.
  val syncErr = state.syncError
  // The error text doubles as the icon's accessibility description.
  if (syncErr != null) Icon(VIcons.alert, syncErr, Modifier.size(20.dp), tint = errorRed)
  HistoryNote(state)
  LoadBox(load, onRetry) { data ->
  val live = state.live?.takeIf { it.total.source != StepSource.None }
  // Live sensor overrides the server sync for today's total.
  val steps = live?.total?.steps ?: data.summary.steps
  val km    = live?.total?.km ?: data.summary.km

  HeroCard(state, data, steps, km)

  if (!data.hasFamily) Pill("+ Group", icon = null,
    container = gold.copy(alpha = 0.14f), border = gold.copy(alpha = 0.55f),
    content = ink, description = "Start a group",
  ) { state.createFamilyOpen = true }
  FamilyToday(state, data)
  DuelsCard(state)
  // Takes the same live-adjusted steps as the hero card, so both show one total for today.
  WeekCard(data, steps)
  JourneyCard(state)
  val today = serverToday()
  // Month-to-date distance matches year and month together against the server's today, so the same
  // month of an earlier year is left out of the sum.
  val mtd = today.let { t ->
    data.history.days.values.filter { it.date.year == t.year && it.date.month == t.month }
      .sumOf { it.km }
  }
  HarvestCard(mtd, today)
  }
  SponsorCard()
}
