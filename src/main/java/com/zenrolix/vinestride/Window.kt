/*
 * Groups buckets at one level under a title.
 */
package com.zenrolix.vinestride

data class Window(val level: Level, val buckets: List<Bucket>, val title: String) {
    /**
     * from and to come from the first and last bucket; buckets must be non-empty, since first()
     * and last() throw on an empty list.
     */
    val from get() = buckets.first().start
    val to get() = buckets.last().end
}
