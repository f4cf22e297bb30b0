/*
 * Holds a server build's version code, name and download URL.
 */
package com.zenrolix.vinestride

data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String)
