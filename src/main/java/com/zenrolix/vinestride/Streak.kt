package com.zenrolix.vinestride

// The streak walk's results. freezes is the freeze balance after the last day.
// longestSince is the longest streak counting only days at or after a caller-
// chosen index.
data class Streak(val current: Int, val freezes: Int, val longest: Int, val longestSince: Int = 0)

// The streak walk. Each met day extends the run and banks a freeze every 5th
// in-a-row (cap 2); a miss spends one freeze or resets the run to 0. The live
// last day, if it has not been met yet, is skipped (neither extend nor break).
// sinceIdx limits longestSince to days at or after that index.
fun streakWalk(
    met: List<Boolean>, lastIsLive: Boolean = false, sinceIdx: Int = Int.MAX_VALUE
): Streak {
    var current = 0
    var freezes = 0
    var longest = 0
    var since = 0
    var run = 0
    met.forEachIndexed { i, hit ->
        if (hit) {
            current += 1
            run += 1
            // run counts days toward the next freeze and restarts at 5; 10 straight met days bank
            // 2.
            if (run == 5) { freezes = minOf(2, freezes + 1); run = 0 }
            longest = maxOf(longest, current)
        } else if (!lastIsLive || i != met.lastIndex) {
            // A covered miss keeps current but does not add to it; run is kept too.
            if (freezes > 0) freezes -= 1 else { current = 0; run = 0 }
        }
        // Sampled after each day, so a run that began before sinceIdx still counts its full
        // length.
        if (i >= sinceIdx) since = maxOf(since, current)
    }
    return Streak(current, freezes, longest, since)
}
