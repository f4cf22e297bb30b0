/*
 * Wraps a JSON-over-HTTP backend for walking groups. Each public suspend method builds a path and
 * an optional body, then sends it through request or straight through call. Most of them map the
 * returned JSONObject into the app's model types with small parsing helpers. request turns an
 * optional JSONObject into bytes and picks the HTTP method. call does the blocking OkHttp exchange
 * on the IO dispatcher, adds a bearer token from Prefs when authenticated, and turns non-success
 * statuses into ApiError. signIn stores the token those authenticated calls read, and journeyCache
 * is the object's only mutable field.
 */
package com.zenrolix.vinestride

import android.content.Context
import java.io.IOException
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object GroupApi {

    /**
     * Records acceptance of the current COMMUNITY_VERSION for the signed-in user; the reply is
     * ignored and any failure surfaces as the exception thrown by call.
     */
    suspend fun acceptCommunity(context: Context) {
        request(context, "/api/me/community", JSONObject().put("version", COMMUNITY_VERSION))
    }

    /**
     * Accepts either a bare code or a full joining link and returns just the code, throwing
     * IllegalArgumentException from require when a check fails. Blank input falls back to the
     * fixed default code. For example, a link with path /join/abc123/ passes the scheme and host
     * checks, removePrefix leaves abc123/, trimEnd drops the slash, and abc123 matches the
     * pattern.
     */
    fun inviteCode(value: String): String {
        val trimmed = value.trim().ifBlank { "vineyard" }
        // Only text containing a scheme separator is parsed as a URI, and URI throws on malformed
        // text before any require runs.
        val code = if ("://" in trimmed) {
            val url = URI(trimmed)
            require(url.scheme == "https" && url.host == "invites.example") {
                "Use a Vine & Stride joining link."
            }
            require(url.path.startsWith("/join/")) { "Use a group joining link." }
            url.path.removePrefix("/join/").trimEnd('/')
        } else {
            trimmed
        }
        // Both branches end here, so a bare code and a code cut from a link face the same rule: 6
        // to 64 lowercase letters, digits or hyphens. Uppercase input is not lowered, so it fails.
        require(Regex("[a-z0-9-]{6,64}").matches(code)) { "Enter a valid joining link." }
        return code
    }

    /**
     * Used by every call with a JSON body or none. Without an explicit method, a null body means
     * GET and a non-null body means POST; unblock overrides this with DELETE and no body.
     */
    private suspend fun request(
        context: Context,
        path: String,
        body: JSONObject? = null,
        authenticated: Boolean = true,
        method: String? = null
    ): JSONObject {
        return call(
            context,
            path,
            body?.toString()?.toByteArray(),
            "application/json",
            authenticated,
            method ?: if (body == null) "GET" else "POST"
        )
    }

    /**
     * Performs one blocking exchange on the IO dispatcher, so suspend callers may invoke it from
     * the main thread.
     */
    private suspend fun call(
        context: Context,
        path: String,
        bytes: ByteArray?,
        contentType: String,
        authenticated: Boolean,
        method: String
    ): JSONObject = withContext(Dispatchers.IO) {
        // Trailing slashes are cut from the base URL because every path here starts with a slash,
        // which would otherwise double it.
        val baseUrl = BuildConfig.WALK_BASE_URL.trimEnd('/')
        val requestBuilder = Request.Builder()
            .url("$baseUrl$path")
            .method(method, bytes?.toRequestBody(contentType.toMediaType()))
        // The token is read from Prefs on every call, so a token saved by signIn is used by the
        // very next authenticated request.
        if (authenticated) requestBuilder.header("Authorization", "Bearer ${Prefs(context).token}")
        // use closes the response and its body stream once the block returns or throws.
        OkHttpClient().newCall(requestBuilder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A blank body becomes an empty object, so replies without content still work for
            // callers that ignore the result. The body is parsed before the status is checked, so
            // error replies are expected to be JSON or blank as well.
            val value = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (!response.isSuccessful) {
                // The server's error field becomes the message, so a 401 reply carrying an error
                // text gives ApiError(401, that text); without the field the generic message is
                // used.
                throw ApiError(response.code, value.optString("error", "Request failed"))
            }
            value
        }
    }

    /**
     * Returns null instead of throwing when the key is missing, blank, JSON null or not an
     * ISO-8601 instant. optString renders a JSON null as the text null, hence the extra
     * comparison.
     */
    private fun instant(value: JSONObject, key: String): Instant? =
        value.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let {
            runCatching { Instant.parse(it) }.getOrNull()
        }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so either gives null,
     * as does a blank string.
     */
    private fun text(value: JSONObject, key: String): String? =
        when {
            !value.isNull(key) -> value.optString(key).takeIf { it.isNotBlank() }
            else -> null
        }

    /**
     * id and name are required, and getInt or getString throws JSONException without them; every
     * other field has a default. The second-to-last argument records whether the reply included
     * discoverable at all, separately from its value.
     */
    private fun profile(value: JSONObject) = WalkProfile(
        value.getInt("id"),
        value.getString("name"),
        text(value, "bio").orEmpty(),
        value.optString("color"),
        value.optInt("goalSteps", 0),
        text(value, "status").orEmpty(),
        text(value, "city").orEmpty(),
        value.optBoolean("discoverable", false),
        text(value, "photoUrl"),
        value.optBoolean("hasGooglePhoto", false),
        value.has("discoverable"),
        value.optBoolean("communityAccepted", false)
    )

    /**
     * id, name, inviteUrl and memberCount are required. When inviteCode is absent or blank it is
     * cut from inviteUrl, so a URL ending in /join/abc123 gives abc123; a URL without /join/ comes
     * back whole from substringAfterLast.
     */
    private fun group(value: JSONObject) = WalkGroup(
        value.getInt("id"),
        value.getString("name"),
        value.getString("inviteUrl"),
        value.getInt("memberCount"),
        value.optInt("ownerId"),
        value.optString("inviteCode").ifBlank { value.getString("inviteUrl").substringAfterLast("/join/") },
        value.optBoolean("isOpen", false),
        text(value, "city").orEmpty()
    )

    /**
     * date must be ISO yyyy-MM-dd and steps is required; a missing distance counts as zero.
     */
    private fun day(value: JSONObject) = DayStat(
        LocalDate.parse(value.getString("date")),
        value.getLong("steps"),
        value.optDouble("distanceKm", 0.0)
    )

    /**
     * Validates locally, checks the invite, then registers or logs in and stores the token and
     * user name in Prefs. A plain login then joins the linked group. Any failing step throws and
     * leaves pendingInvite untouched.
     */
    suspend fun signIn(
        context: Context,
        name: String,
        passcode: String,
        joiningLink: String,
        register: Boolean,
        communityAccepted: Boolean = false
    ): WalkProfile {
        // The name is measured after trimming and the passcode as given, so spaces count toward
        // the passcode length.
        require(name.trim().length in 2..30) { "Enter a name of 2-30 characters." }
        require(passcode.length in 4..128) { "Use a passcode of 4-128 characters." }
        // Computed even when no link was given, which yields the default code. A malformed link
        // fails here, before any network call.
        val code = inviteCode(joiningLink)
        // An unauthenticated look-up of the invite, so a bad or unknown code fails with ApiError
        // before credentials are sent. Registration always checks, using the default code when the
        // link is blank.
        if (register || joiningLink.isNotBlank()) {
            request(context, "/api/invites/$code", authenticated = false)
        }
        val body = JSONObject()
            .put("name", name.trim())
            .put("passcode", passcode)
        if (register) {
            // The acceptance check runs only after the invite check, so an invalid invite is
            // reported first.
            require(communityAccepted) { "Read and accept the community rules." }
            body.put("inviteCode", code).put("communityVersion", COMMUNITY_VERSION)
        }
        val path = if (register) "/api/auth/register" else "/api/auth/login"
        val response = request(context, path, body, authenticated = false)
        val prefs = Prefs(context)
        // getString throws if the reply lacks a token, in which case nothing is written to Prefs.
        prefs.token = response.getString("token")
        val user = profile(response.getJSONObject("user"))
        prefs.userName = user.name
        // Registration already sends the invite code; a plain sign-in joins through the link afterwards.
        if (!register && joiningLink.isNotBlank()) join(context, joiningLink)
        // Cleared only after login and any join succeed, so a failed attempt keeps the pending
        // invite.
        prefs.pendingInvite = ""
        return user
    }

    /**
     * Unauthenticated, so it works before sign-in; the nested group must carry both name and
     * memberCount.
     */
    suspend fun invitePreview(context: Context, link: String): InvitePreview {
        val response = request(context, "/api/invites/${inviteCode(link)}", authenticated = false)
        val group = response.getJSONObject("group")
        return InvitePreview(group.getString("name"), group.getInt("memberCount"))
    }

    suspend fun me(context: Context): WalkProfile =
        profile(request(context, "/api/me").getJSONObject("user"))

    /**
     * The accepted flag and both blocked arrays are required; getBoolean and getJSONArray throw
     * JSONException when one is missing.
     */
    suspend fun safety(context: Context): SafetyState {
        val response = request(context, "/api/me/safety")
        // A local helper that shares the response and maps each entry of the named array to a
        // SafetyTarget by id and name.
        fun targets(key: String) = response.getJSONArray(key).let { array ->
            (0 until array.length()).map {
                val item = array.getJSONObject(it)
                SafetyTarget(item.getInt("id"), item.getString("name"))
            }
        }
        return SafetyState(
            response.getBoolean("accepted"),
            targets("blockedUsers"),
            targets("blockedGroups")
        )
    }

    /**
     * type and reason are passed through as given; the reply is ignored.
     */
    suspend fun report(context: Context, type: String, id: Int, reason: String, details: String) {
        request(
            context,
            "/api/reports",
            JSONObject()
                .put("targetType", type)
                .put("targetId", id)
                .put("reason", reason)
                .put("details", details)
        )
    }

    suspend fun block(context: Context, type: String, id: Int) {
        request(
            context,
            "/api/me/blocks",
            JSONObject().put("targetType", type).put("targetId", id)
        )
    }

    suspend fun unblock(context: Context, type: String, id: Int) {
        // The type and id form the path, so unblocking needs the same type string that block sent.
        request(context, "/api/me/blocks/$type/$id", method = "DELETE")
    }

    /**
     * Sends only goalSteps and returns the updated profile from the reply's user object.
     */
    suspend fun saveGoal(context: Context, goal: Int): WalkProfile =
        profile(request(context, "/api/me/profile", JSONObject().put("goalSteps", goal)).getJSONObject("user"))

    /**
     * user.id and the today object are required; a missing week array gives an empty list and
     * missing totals give zero kilometres.
     */
    suspend fun summary(context: Context): TodaySummary =
        request(context, "/api/me/summary").let {
            val today = it.getJSONObject("today")
            TodaySummary(
                it.getJSONObject("user").getInt("id"),
                today.optLong("steps"),
                today.optDouble("distanceKm", 0.0),
                it.optJSONArray("week")?.let { array ->
                    (0 until array.length()).map { index ->
                        day(array.getJSONObject(index))
                    }
                } ?: emptyList(),
                it.optJSONObject("totals")?.optDouble("totalKm", 0.0) ?: 0.0
            )
        }

    /**
     * Requests a one-day history only to read its goalSteps, falling back to 10000 when the reply
     * has none.
     */
    suspend fun goalSteps(context: Context, userId: Int): Int = request(
        context,
        "/api/users/$userId/history?days=1"
    ).optInt("goalSteps", 10000)

    suspend fun saveProfile(
        context: Context,
        name: String,
        bio: String,
        goalSteps: Int? = null
    ): WalkProfile {
        val body = JSONObject()
            .put("name", name.trim())
            .put("bio", bio)
        // A null goal leaves the key out of the body rather than sending JSON null.
        goalSteps?.let { body.put("goalSteps", it) }
        return profile(request(context, "/api/me/profile", body).getJSONObject("user"))
    }

    suspend fun groups(context: Context): List<WalkGroup> {
        val array = request(context, "/api/me/groups").getJSONArray("groups")
        // Each element must have group's required keys, or the whole call throws.
        return (0 until array.length()).map { group(array.getJSONObject(it)) }
    }

    /**
     * The name is trimmed before sending, and the new group is read from the reply's group object.
     */
    suspend fun create(context: Context, name: String): WalkGroup =
        group(request(context, "/api/groups", JSONObject().put("name", name.trim())).getJSONObject("group"))

    /**
     * The link goes through inviteCode, so bare codes and full links both work and invalid ones
     * throw before any request.
     */
    suspend fun join(context: Context, link: String): WalkGroup =
        group(
            request(
                context,
                "/api/groups/join",
                JSONObject().put("inviteCode", inviteCode(link))
            ).getJSONObject("group")
        )

    /**
     * Fetches the full board and keeps only its rows.
     */
    suspend fun walkers(context: Context, id: Int, range: String): List<GroupWalker> =
        board(context, id, range).rows

    suspend fun board(context: Context, id: Int, range: String): GroupBoard {
        val response = request(context, "/api/groups/$id?range=$range")
        val array = response.getJSONArray("rows")
        val rows = (0 until array.length()).map {
            val value = array.getJSONObject(it)
            GroupWalker(
                value.getInt("userId"),
                value.getString("name"),
                value.getLong("steps"),
                value.optDouble("distanceKm", 0.0),
                value.optString("color"),
                instant(value, "lastSyncAt"),
                value.optInt("goalSteps", 0),
                text(value, "photoUrl")
            )
        }
        val detail = response.optJSONObject("group")
        // A nested group that lacks a required key becomes null rather than failing the whole
        // board.
        val parsed = detail?.let { runCatching { group(it) }.getOrNull() }
        // The user counts as admin if either the top level or the nested group says so.
        val admin = response.optBoolean("isAdmin", false) ||
            (detail?.optBoolean("isAdmin", false) ?: false)
        // Without a top-level ownerId, fall back to the nested group's owner.
        val owner = response.optInt("ownerId", parsed?.ownerId ?: 0)
        return GroupBoard(rows, admin, owner, parsed)
    }

    /**
     * A null array gives an empty list. In each point t and steps are required, while km and days
     * default to zero.
     */
    private fun points(array: JSONArray?): List<SeriesPoint> = array?.let {
        (0 until it.length()).map { index ->
            val value = it.getJSONObject(index)
            SeriesPoint(
                value.getString("t"),
                value.getLong("steps"),
                value.optDouble("km", 0.0),
                value.optInt("days", 0)
            )
        }
    } ?: emptyList()

    /**
     * Returns null when the object has no coverage. Inside it, a missing or unparsable first day
     * or sync time becomes null rather than an error.
     */
    private fun coverage(o: JSONObject): Coverage? = o.optJSONObject("coverage")?.let { c ->
        Coverage(
            c.optString("firstDay").takeIf { it.isNotBlank() && it != "null" }
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
            instant(c, "lastSyncAt")
        )
    }

    /**
     * Dates enter the query in ISO form from LocalDate.toString, and a missing goal falls back to
     * 10000.
     */
    suspend fun series(context: Context, userId: Int, unit: String, from: LocalDate, to: LocalDate): SeriesData {
        val value = request(context, "/api/users/$userId/series?unit=$unit&from=$from&to=$to")
        return SeriesData(
            unit,
            value.optInt("goalSteps", 10000),
            coverage(value),
            points(value.optJSONArray("points"))
        )
    }

    suspend fun compare(
        context: Context, groupId: Int, unit: String, from: LocalDate, to: LocalDate,
        users: List<Int>? = null
    ): CompareData {
        // Users [3, 7] add &users=3,7 to the query; null adds nothing and leaves the member choice
        // to the server.
        val pick = users?.let { "&users=" + it.joinToString(",") }.orEmpty()
        val value = request(context, "/api/groups/$groupId/compare?unit=$unit&from=$from&to=$to$pick")
        val series = value.getJSONArray("series")
        val groupGoal = value.optInt("goalSteps", 10000)
        return CompareData(
            unit,
            (0 until series.length()).map {
                val member = series.getJSONObject(it)
                // A member without a positive goal of their own takes the group goal, so own 0
                // with a group goal of 8000 gives 8000.
                val own = member.optInt("goalSteps", 0)
                MemberSeries(
                    member.getInt("userId"),
                    member.getString("name"),
                    member.optString("color"),
                    if (own > 0) own else groupGoal,
                    coverage(member),
                    points(member.optJSONArray("points")),
                    text(member, "photoUrl")
                )
            }
        )
    }

    /**
     * Daily step lines for up to 12 members over the last 60 days, fetched with
     * a single comparison call.
     */
    suspend fun dayLines(
        context: Context,
        groupId: Int,
        ids: List<Int>,
        today: LocalDate
    ): Map<Int, DayLine> {
        // Failures yield an empty map; only cancellation and 401 propagate.
        return try {
            // Duplicates are removed before the cap, so [5, 5, 9] sends 5,9 and no slot goes to
            // the repeat. An empty list returns without any request.
            val picked = ids.distinct().take(12)
            if (picked.isEmpty()) return emptyMap()
            // The window is LINE_DAYS (60) days including today, e.g. for 10 March it runs from
            // 10 January.
            compare(context, groupId, "day", from = today.minusDays(LINE_DAYS - 1L), to = today, users = picked)
                .series.associate { it.userId to it.toDayLine() }
        } catch (cancelled: CancellationException) {
            // Caught first so the catch-all below cannot swallow coroutine cancellation.
            throw cancelled
        } catch (error: ApiError) {
            // A 401 must reach the caller, while other API errors only mean there are no lines.
            if (error.status == 401) throw error
            emptyMap()
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Days are keyed by date, so a repeated date keeps the last row. Missing goal, goal distance
     * and freeze count fall back to defaults.
     */
    suspend fun history(context: Context, id: Int, days: Int = 84): WalkerHistory {
        val response = request(context, "/api/users/$id/history?days=$days")
        val rows = response.getJSONArray("days")
        val parsed = (0 until rows.length()).map { day(rows.getJSONObject(it)) }
        return WalkerHistory(
            profile(response.getJSONObject("user")),
            response.optInt("goalSteps", 10000),
            parsed.associateBy { it.date },
            response.optInt("streakDays"),
            instant(response, "lastSyncAt"),
            response.optDouble("goalKm", 10.0),
            response.optInt("longestStreakDays"),
            response.optLong("bestWeekSteps"),
            response.optInt("streakFreezes", 0)
        )
    }

    /**
     * Works like saveProfile but adds optional status, city and discoverable, and each null one is
     * left out of the body.
     */
    suspend fun saveProfileExtras(
        context: Context,
        name: String,
        bio: String,
        status: String?,
        city: String?,
        discoverable: Boolean?
    ): WalkProfile {
        val body = JSONObject().put("name", name.trim()).put("bio", bio)
        status?.let { body.put("status", it) }
        city?.let { body.put("city", it) }
        discoverable?.let { body.put("discoverable", it) }
        return profile(request(context, "/api/me/profile", body).getJSONObject("user"))
    }

    /**
     * Sends the raw bytes as image/webp, which is why it calls call directly instead of the
     * JSON-only request. Returns null when the reply has no usable photoUrl.
     */
    suspend fun uploadPhoto(context: Context, webp: ByteArray): String? =
        text(call(context, "/api/me/photo", webp, "image/webp", true, "PUT"), "photoUrl")

    /**
     * The empty JSON object makes request choose POST.
     */
    suspend fun useGooglePhoto(context: Context): String? =
        text(request(context, "/api/me/photo/google", JSONObject()), "photoUrl")

    suspend fun removePhoto(context: Context) {
        // No body is sent, so the content type argument has no effect.
        call(context, "/api/me/photo", null, "application/json", true, "DELETE")
    }

    suspend fun removeMember(context: Context, groupId: Int, userId: Int) {
        // Same body-less DELETE as removePhoto; the reply is ignored and failures throw.
        call(context, "/api/groups/$groupId/members/$userId", null, "application/json", true, "DELETE")
    }

    suspend fun groupSettings(context: Context, groupId: Int, isOpen: Boolean, city: String): WalkGroup {
        val value = request(
            context,
            "/api/groups/$groupId/settings",
            JSONObject().put("isOpen", isOpen).put("city", city.trim())
        )
        // Accepts the group either wrapped in a group object or as the top-level reply.
        return group(value.optJSONObject("group") ?: value)
    }

    suspend fun discover(context: Context): Nearby {
        val response = request(context, "/api/discover")
        // Missing walkers or groups arrays give empty lists, but each element present needs id and
        // name.
        val walkers = response.optJSONArray("walkers")
            ?.let { array ->
                (0 until array.length()).map {
                    val value = array.getJSONObject(it)
                    NearWalker(
                        value.getInt("id"),
                        value.getString("name"),
                        text(value, "photoUrl"),
                        text(value, "status").orEmpty(),
                        value.optLong("todaySteps"),
                        value.optString("color")
                    )
                }
            } ?: emptyList()
        val groups = response.optJSONArray("groups")
            ?.let { array ->
                (0 until array.length()).map {
                    val value = array.getJSONObject(it)
                    NearGroup(
                        value.getInt("id"),
                        value.getString("name"),
                        text(value, "city").orEmpty(),
                        value.optInt("memberCount")
                    )
                }
            } ?: emptyList()
        return Nearby(text(response, "city"), walkers, groups)
    }

    /**
     * Only the first ten characters are parsed, so a full timestamp yields its date part; anything
     * unparsable yields null.
     */
    private fun date(value: JSONObject, key: String): LocalDate? =
        text(value, key)?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

    suspend fun duels(context: Context): DuelList {
        val response = request(context, "/api/duels")
        val array = response.optJSONArray("duels")
        // Each row is parsed inside runCatching, so a malformed row is dropped instead of failing
        // the whole list.
        val parsed = array?.let { rows ->
            (0 until rows.length()).mapNotNull { index ->
                runCatching {
                    val item = rows.getJSONObject(index)
                    val foe = item.getJSONObject("opponent")
                    val opponent = DuelFoe(foe.getInt("id"), foe.optString("name"), foe.optString("color"))
                    // An unknown status ends the row early through return@mapNotNull null, which
                    // drops it, and a missing id drops it as well.
                    Duel(
                        id = item.getInt("id"),
                        foe = opponent,
                        iAmChallenger = item.optString("role") == "challenger",
                        starts = date(item, "starts"),
                        ends = date(item, "ends"),
                        status = DuelStatus.of(item.optString("status")) ?: return@mapNotNull null,
                        taunt = text(item, "taunt"),
                        mySteps = item.optLong("mySteps"),
                        theirSteps = item.optLong("theirSteps"),
                        winner = if (item.isNull("winner")) null else item.getInt("winner")
                    )
                }.getOrNull()
            }
        } ?: emptyList()
        val record = response.optJSONObject("record")
        // A missing record gives zero wins and losses.
        return DuelList(parsed, record?.optInt("w") ?: 0, record?.optInt("l") ?: 0)
    }

    /**
     * The opponent is given by name, not id, and a null taunt is left out of the body.
     */
    suspend fun challenge(context: Context, opponentName: String, days: Int, taunt: String?) {
        val body = JSONObject().put("opponentName", opponentName).put("days", days)
        taunt?.let { body.put("taunt", it) }
        request(context, "/api/duels", body)
    }

    suspend fun answerDuel(context: Context, id: Int, action: String) {
        request(context, "/api/duels/$id", JSONObject().put("action", action))
    }

    // Kept for the life of the process after the first successful fetch.
    private var journeyCache: Journey? = null

    /**
     * Returns the cached route once one has loaded. Otherwise it fetches the route file
     * unauthenticated, from outside the /api paths.
     */
    suspend fun journey(context: Context): Journey {
        journeyCache?.let { return it }
        val response = request(context, "/journey.json", authenticated = false)
        val stops = response.optJSONArray("stops")
            ?.let { rows ->
                (0 until rows.length()).mapNotNull { index ->
                    runCatching {
                        val stop = rows.getJSONObject(index)
                        JourneyStop(
                            km = stop.getDouble("km"),
                            title = stop.getString("title"),
                            note = stop.optString("note"),
                            coach = stop.optString("coach")
                        )
                    }.getOrNull()
                }
            }.orEmpty()
            .sortedBy { it.km }
        // An empty route throws before anything is cached, so the next call tries again.
        if (stops.isEmpty()) throw IOException("Route unavailable")
        // A missing or non-positive total falls back to a fixed 460 km and a blank name to a fixed
        // title.
        return Journey(
            name = response.optString("name").ifBlank { "The Estate Route" },
            totalKm = response.optDouble("totalKm", 0.0).takeIf { it > 0 } ?: 460.0,
            stops = stops
        ).also { journeyCache = it }
    }

    /**
     * Unauthenticated; missing community data gives zero.
     */
    suspend fun communityKm(context: Context): Double =
        request(context, "/api/public/summary", authenticated = false)
            .optJSONObject("community")?.optDouble("totalKm", 0.0) ?: 0.0

    /** Joins a group that is open to everyone; null when the response holds no readable group. */
    suspend fun joinOpen(context: Context, groupId: Int): WalkGroup? =
        request(context, "/api/groups/$groupId/join-open", JSONObject())
            .optJSONObject("group")?.let { runCatching { group(it) }.getOrNull() }
}
