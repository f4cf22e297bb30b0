/*
 * Turns per-day step records into a month summary and draws it as a 1080×1350 shareable PNG.
 * monthRecap totals the month's days, then builds a goal-met list that starts at the earliest
 * record, so a streak can run in from before the month; streakWalk reads it. renderMonthRecap
 * paints a canvas from a MonthRecap, and shareMonthRecap writes that bitmap to the cache and hands
 * it to the system share sheet through a FileProvider uri.
 */
package com.zenrolix.vinestride

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

data class MonthRecap(
    val month: YearMonth,
    val steps: Long,
    val km: Double,
    val bestDay: DayStat?,
    val goalDays: Int,
    val longestStreak: Int
)

/**
 * Builds a month's recap from the per-day records: totals, best day, goal days and the
 * longest streak within the month.
 */
fun monthRecap(
    days: Map<LocalDate, DayStat>,
    goal: Int,
    month: YearMonth,
    today: LocalDate,
): MonthRecap {
    /**
     * A zero or negative goal becomes 1; otherwise zero-step days would count as goal days.
     */
    val goalSteps = goal.coerceAtLeast(1)
    /**
     * Only days inside the month and not after today count toward the totals.
     */
    val daysIn = days.values.filter { YearMonth.from(it.date) == month && !it.date.isAfter(today) }

    // Streak relative to the month being reviewed: only days up to the month's end, and today
    // can only carry you "now" if it is today you are reviewing.
    val anchor = minOf(month.atEndOfMonth(), today)
    /**
     * Example: if records start 22 days before the month and today is the 15th, first is that
     * earlier day, the list below has 37 entries and offset is 22.
     */
    val first = minOf(days.keys.minOrNull() ?: month.atDay(1), month.atDay(1))
    /**
     * Days with no record count as 0 steps, so a gap counts as a missed goal.
     */
    val goalSince = (0..ChronoUnit.DAYS.between(first, anchor)).map { off ->
        (days[first.plusDays(off)]?.steps ?: 0L) >= goalSteps
    }
    val offset = ChronoUnit.DAYS.between(first, month.atDay(1)).toInt()
    /**
     * The second argument is true only when today is on or before the month's last day.
     */
    val streaks = streakWalk(goalSince, anchor == today, offset)

    /**
     * bestDay is null when the month has no days or its top day has 0 steps; on ties the earliest
     * day in iteration order wins.
     */
    return MonthRecap(
        month = month,
        steps = daysIn.sumOf { it.steps },
        km = daysIn.sumOf { it.km },
        bestDay = daysIn.maxByOrNull { it.steps }?.takeIf { it.steps > 0 },
        goalDays = daysIn.count { it.steps >= goalSteps },
        longestStreak = streaks.longestSince,
    )
}

/**
 * The locale is fixed to English, giving titles such as "March in the Vineyard".
 */
fun monthTitle(month: YearMonth) =
    month.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " in the Vineyard"

private const val W = 1080
private const val H = 1350

/** A shareable month recap image, drawn on a canvas: burgundy field,
 *  gold steps hero, a 2×2 stat board, wordmark. */
fun renderMonthRecap(context: Context, r: MonthRecap): Bitmap {
    // ARGB_8888 gives the cream overlays below their partial alpha.
    val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val burgundyArgb = burgundy.toArgb()
    val creamArgb = cream.toArgb()
    val goldArgb = gold.toArgb()
    c.drawColor(burgundyArgb)
    c.drawRect(0f, 0f, W.toFloat(), 14f, Paint().apply { color = goldArgb })

    // The logo is drawn as a 120 px square at the top left, and skipped if the drawable does not
    // resolve.
    ResourcesCompat.getDrawable(context.resources, R.drawable.logo, null)?.let { d ->
        d.setBounds(80, 80, 200, 200)
        d.draw(c)
    }

    val title = monthTitle(r.month)
    val tp = textPaint(80f, creamArgb, bold = true, serif = true)
    // Shrinks the title in 2 px steps until it fits the 920 px between the margins, stopping at 36
    // px.
    while (tp.measureText(title) > (W - 160) && tp.textSize > 36f) tp.textSize -= 2f
    c.drawText(title, 80f, 300f, tp)

    // Steps hero — the trophy number, in gold.
    c.drawText(fmt(r.steps), 80f, 540f,
        textPaint(190f, goldArgb, bold = true, serif = true))
    // ANDing with 0xD9FFFFFF keeps the RGB and lowers an opaque colour's alpha to 0xD9.
    c.drawText("steps", 80f, 610f, textPaint(46f, creamArgb and 0xD9FFFFFF.toInt()))

    // 2x2 stat board (cream cards at low alpha).
    data class Cell(val value: String, val unit: String, val label: String)
    val cells = listOf(
        Cell(fmtKm(r.km), "km", "Distance"),
        Cell(r.bestDay?.let { fmt(it.steps) } ?: "–", "steps", "Best day"),
        Cell(r.goalDays.toString(), "days", "Goal days"),
        Cell(r.longestStreak.toString(), "days", "Best streak"),
    )
    // colW = (1080 − 160 − 32) / 2 = 444, so cards sit at x 80 and 556 and rows at y 700 and 982.
    val colW = (W - 160 - 32) / 2f
    val top = 700f
    val cardH = 250f
    cells.forEachIndexed { i, cell ->
        val x = 80f + (i % 2) * (colW + 32f)
        val y = top + (i / 2) * (cardH + 32f)
        val card = RectF(x, y, x + colW, y + cardH)
        c.drawRoundRect(card, 36f, 36f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Keeps cream's RGB and sets the alpha to 0x24 for a faint card.
            color = (creamArgb and 0x00FFFFFF) or 0x24000000
        })
        val tx = x + 36f
        c.drawText(cell.label, tx, y + 70f, textPaint(38f, creamArgb and 0xD9FFFFFF.toInt()))
        val numPaint = textPaint(86f, creamArgb, bold = true, serif = true)
        // 262 px for the number, leaving the 36 px inner padding on both sides plus 110 px for the
        // unit.
        val maxW = colW - 72f - 110f
        while (numPaint.measureText(cell.value) > maxW && numPaint.textSize > 40f) {
            numPaint.textSize -= 4f
        }
        c.drawText(cell.value, tx, y + 180f, numPaint)
        // The unit follows 14 px after the measured width of the shrunk number.
        val nw = numPaint.measureText(cell.value)
        c.drawText(cell.unit, tx + nw + 14f, y + 180f, textPaint(36f, creamArgb and 0xD9FFFFFF.toInt()))
    }

    // Wordmark footer.
    c.drawText("Vine & Stride", W / 2f, H - 56f,
        textPaint(40f, goldArgb, bold = true, serif = true, align = Paint.Align.CENTER))
    return bmp
}

private fun textPaint(
    size: Float,
    color: Int,
    bold: Boolean = false,
    serif: Boolean = false,
    align: Paint.Align = Paint.Align.LEFT,
) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textSize = size
    this.color = color
    this.textAlign = align
    typeface = Typeface.create(
        if (serif) Typeface.SERIF else Typeface.DEFAULT,
        if (bold) Typeface.BOLD else Typeface.NORMAL,
    )
}

/** Render the image to the cache and open the system share sheet. */
fun shareMonthRecap(context: Context, r: MonthRecap) {
    // mkdirs makes the share folder on first use; if it already exists, nothing changes.
    val dir = File(context.cacheDir, "share").apply { mkdirs() }
    // The name uses the month's ISO text, so sharing the same month again overwrites one file.
    val file = File(dir, "vine-stride-${r.month}.png")
    val bmp = renderMonthRecap(context, r)
    try {
        // use closes the stream; the PNG quality value is ignored because PNG is lossless.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } finally {
        // The bitmap is recycled even if writing fails, and it must not be drawn after this.
        bmp.recycle()
    }
    // getUriForFile throws unless a FileProvider with authority "<package>.files" covers this
    // cache path.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Putting the uri in clipData lets the read-grant flag reach the chosen target.
    send.clipData = ClipData.newRawUri("", uri)
    context.startActivity(Intent.createChooser(send, "Share month"))
}
