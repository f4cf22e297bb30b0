// Stand-in for Health Connect's permission names (see HealthConnectClient.kt).
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

object HealthPermission {
    /**
     * Every type other than DistanceRecord maps to READ_STEPS, unlike the library.
     */
    fun getReadPermission(recordType: KClass<out Record>): String =
        if (recordType == DistanceRecord::class) "android.permission.health.READ_DISTANCE"
        else "android.permission.health.READ_STEPS"
}
