// Stand-in for Health Connect's record metadata (see HealthConnectClient.kt): the writing app.
package androidx.health.connect.client.records.metadata

class DataOrigin(val packageName: String)

class Metadata(val dataOrigin: DataOrigin)
