// Stand-in for Health Connect's length unit (see HealthConnectClient.kt).
package androidx.health.connect.client.units

class Length private constructor(val inMeters: Double) {
    val inKilometers: Double get() = inMeters / 1000.0

    companion object {
        fun meters(value: Double) = Length(value)
        fun kilometers(value: Double) = Length(value * 1000.0)
    }
}
