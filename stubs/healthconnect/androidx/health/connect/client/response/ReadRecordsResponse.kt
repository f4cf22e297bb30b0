// Stand-in for Health Connect's read response (see HealthConnectClient.kt): one page and the next page's token.
package androidx.health.connect.client.response

class ReadRecordsResponse<T>(val records: List<T>, val pageToken: String?)
