// Stand-in for Health Connect's aggregation types (see HealthConnectClient.kt).
package androidx.health.connect.client.aggregate

import java.time.LocalDateTime

class AggregateMetric<T : Any>(val name: String)

class AggregationResult(private val values: Map<AggregateMetric<*>, Any>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(metric: AggregateMetric<T>): T? = values[metric] as T?

    internal fun isEmpty() = values.isEmpty()
}

class AggregationResultGroupedByPeriod(
    val result: AggregationResult,
    val startTime: LocalDateTime,
    val endTime: LocalDateTime,
)
