package com.zenrolix.vinestride

/**
 * Resolves photo paths the server returns - absolute URLs or server-relative paths -
 * into something a client can actually fetch.
 */
object PhotoUrl {
    fun resolve(base: String, photoUrl: String?): String? {
        val u = photoUrl?.trim().orEmpty()
        if (u.isEmpty() || u == "null") return null
        return if (u.startsWith("https://") || u.startsWith("http://")) u
        else if (u.startsWith("/")) base.trimEnd('/') + u
        else base.trimEnd('/') + "/" + u
    }

    /**
     * Whether the resolved URL is on the base server, so the session token may be sent.
     */
    fun sendsToken(base: String, resolved: String): Boolean =
        resolved == base || resolved.startsWith(base.trimEnd('/') + "/")
}
