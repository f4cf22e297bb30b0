/*
 * The walks server's state and work, for the stand-in in WalkServer.kt: accounts and tokens, profiles
 * and photos, groups and invites, daily and hourly entries as the phones post them, boards by range,
 * series and compare by unit, history and streaks, duels, discover by city, blocks and reports.
 * "Today" is the server's day in Asia/Kolkata.
 */
package walkboard

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.TreeMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * The zone of the default clock, so the server's day turns over at midnight in this zone rather
 * than the JVM's; reset puts a clock in this zone back.
 */
val KOLKATA: ZoneId = ZoneId.of("Asia/Kolkata")
/**
 * Invite code of the community group that reset creates; register joins a new walker to it when no
 * inviteCode is sent.
 */
const val COMMUNITY_CODE = "vineyard"
/**
 * groupJson builds inviteUrl by appending the group's code to this prefix.
 */
const val INVITE_BASE = "https://invites.example/join/"
/**
 * Walker colours given out by user id in turn: id 1 takes the first, id 8 the last, and id 9 wraps
 * back to the first.
 */
private val COLORS = listOf("#7B1E3A", "#C9A227", "#5B7F5A", "#C46A2B", "#3F6E8C", "#8C4F9E", "#2E7D6B", "#B2455E")
/**
 * Hour labels are a date, a T and a two-digit hour; ingest only checks that a label parses with
 * this and then stores the string as sent.
 */
private val HOUR: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH")
/**
 * Anything else is answered 400 by span; only "hour" reads the hourly map, the other units bucket
 * daily entries.
 */
private val UNITS = setOf("hour", "day", "week", "month", "year")
/**
 * Put where a value is absent so the key is still written as JSON null; putting a Kotlin null into
 * a JSONObject would drop the key.
 */
private val NULL: Any = JSONObject.NULL

/**
 * One posted day; posting the same date again replaces it whole rather than adding to it.
 */
class Day(val steps: Long, val km: Double)

/**
 * Salt and hash are set once by register and checked at login; everything else here changes
 * through profile, photo, ingest and block calls.
 */
class User(val id: Int, var name: String, val salt: ByteArray, val hash: ByteArray) {
    var bio = ""
    var status = ""
    var city = ""
    var discoverable = false
    /**
     * Kept within 1,000-100,000 by profile; streak counts a day only when its steps reach this
     * value.
     */
    var goalSteps = 10_000
    val color = COLORS[(id - 1) % COLORS.size]
    var photo: ByteArray? = null
    var photoType = "image/webp"
    /**
     * Incremented by setPhoto on each upload and part of photoUrl, so each upload gets a new URL;
     * removing the photo leaves the number as it is.
     */
    var photoVersion = 0
    var googlePhoto = false
    /**
     * The consent version accepted at register or through /api/me/community; null is sent as
     * communityAccepted false.
     */
    var community: String? = null
    /**
     * Sorted by date, so subMap gives any inclusive date range for sums, series and history.
     */
    val days = TreeMap<LocalDate, Day>()
    /**
     * Labels have a fixed width, so their string order is their time order, which the hourly
     * subMap in points depends on.
     */
    val hours = TreeMap<String, Long>()
    var lastSyncAt: Instant? = null
    /**
     * Walkers blocked here drop out of this walker's boards, compares, discover, photos and
     * profile views; a challenge fails when either side has blocked the other.
     */
    val blockedUsers = LinkedHashSet<Int>()
    val blockedGroups = LinkedHashSet<Int>()
    /**
     * The version segment only changes the URL: the photos route reads the id and ignores the last
     * segment.
     */
    val photoUrl: String? get() = photo?.let { "/api/photos/$id/$photoVersion" }
    /**
     * Earliest day with more than zero steps, so zero-step days posted before it are skipped by
     * streak; null when there is none.
     */
    val firstDay: LocalDate? get() = days.entries.firstOrNull { it.value.steps > 0 }?.key
}

/**
 * ownerId 0 marks the community group, which no user owns since user ids start at 1.
 */
class Group(val id: Int, var name: String, val ownerId: Int, val code: String) {
    /**
     * A set, so joining twice leaves one entry and memberCount unchanged.
     */
    val members = LinkedHashSet<Int>()
    /**
     * Lets join-open admit anyone by id, and with a matching city puts the group in discover.
     */
    var isOpen = false
    var city = ""
}

/**
 * starts is moved to the day of acceptance, so ends moves with it.
 */
class Duel(val id: Int, val challenger: Int, val opponent: Int, val days: Int, val taunt: String?, var starts: LocalDate) {
    /**
     * Goes from open to live or declined in answer; duelJson turns live into done once today is
     * past ends.
     */
    var status = "open"
    /**
     * Inclusive last day: a 3-day duel starting on day D ends on D+2.
     */
    val ends: LocalDate get() = starts.plusDays(days - 1L)
}

/**
 * Null for a missing key or JSON null; any other value comes back as its string form, so a number
 * sent as a name is read as text.
 */
private fun str(o: JSONObject, key: String): String? = if (o.isNull(key)) null else o.optString(key)
/**
 * Two decimals, half up: 3.456 becomes 345.6, rounds to 346, giving 3.46.
 */
private fun round2(v: Double) = Math.round(v * 100) / 100.0
/**
 * Monday of d's week, d itself on a Monday; a Sunday maps back six days.
 */
private fun weekStart(d: LocalDate): LocalDate = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
private fun ok(o: JSONObject, status: Int = 200) = Reply(status, o.toString().toByteArray())
/**
 * Throws HttpError, which WalkServer's handle turns into that status with the message in an error
 * JSON body.
 */
private fun need(ok: Boolean, status: Int, message: String) { if (!ok) throw HttpError(status, message) }

/**
 * Holds no locks itself; WalkServer runs route and reset inside synchronized(walks), so the maps
 * and id counters serve one request at a time.
 */
class Walks {
    /** The server's clock; a test may set another. */
    var clock: Clock = Clock.system(KOLKATA)
    /**
     * Source of session tokens, passcode salts and group invite codes.
     */
    private val random = SecureRandom()
    val users = LinkedHashMap<Int, User>()
    val groups = LinkedHashMap<Int, Group>()
    /**
     * Every register and login adds a token here; none is removed except by reset.
     */
    val tokens = HashMap<String, Int>()
    val duels = LinkedHashMap<Int, Duel>()
    /**
     * Stored only; each report's id is its position in this list plus one.
     */
    val reports = ArrayList<JSONObject>()
    /**
     * Set back to 1 by reset, so ids start again and the community group takes id 1.
     */
    private var nextUser = 1
    private var nextGroup = 1
    private var nextDuel = 1

    /**
     * Runs reset so the community group exists before the first request.
     */
    init { reset() }

    /**
     * Also swaps the clock back to the system clock in Kolkata, undoing any fixed clock a test
     * set.
     */
    fun reset() {
        users.clear(); groups.clear(); tokens.clear(); duels.clear(); reports.clear()
        nextUser = 1; nextGroup = 1; nextDuel = 1
        clock = Clock.system(KOLKATA)
        // The community group everyone may join; it has no owner.
        groups[nextGroup] = Group(nextGroup++, "Vineyard walkers", 0, COMMUNITY_CODE)
    }

    /**
     * The server's today, read from clock, so a fixed clock moves every range, streak, duel and
     * future-day check with it.
     */
    fun today(): LocalDate = LocalDate.now(clock)

    /**
     * Routes that need no token, or check it in their own branch, are matched first; any other
     * path goes to signedIn, which calls auth first, so an unknown path without a valid token gets
     * 401 rather than 404.
     */
    fun route(r: Req): Reply {
        val s = r.segs
        return when {
            // A check that answers ok without a token.
            r.at("GET", "api", "v1", "data") -> ok(JSONObject().put("ok", true))
            r.at("POST", "api", "v1", "data") -> ingest(auth(r), r.json())
            // Looked up with no caller, so isAdmin is false in this reply.
            r.at("GET", "api", "invites", "*") -> ok(JSONObject().put("group", groupJson(byCode(s[2]), null)))
            r.at("POST", "api", "auth", "register") -> register(r.json())
            r.at("POST", "api", "auth", "login") -> login(r.json())
            r.at("GET", "api", "public", "summary") -> publicSummary()
            // Unlike the other routes here, fetching a photo needs a valid token.
            r.at("GET", "api", "photos", "*", "*") -> photo(auth(r), r.id(2))
            else -> signedIn(auth(r), r)
        }
    }

    /**
     * Each branch matches the method and the exact segment count, so /api/me/photo and
     * /api/me/photo/google are told apart by length.
     */
    private fun signedIn(me: User, r: Req): Reply {
        val s = r.segs
        return when {
            r.at("GET", "api", "me") -> ok(JSONObject().put("user", userJson(me)))
            r.at("POST", "api", "me", "profile") -> profile(me, r.json())
            r.at("POST", "api", "me", "community") -> community(me, r.json())
            r.at("GET", "api", "me", "safety") -> safety(me)
            r.at("POST", "api", "me", "blocks") -> block(me, r.json())
            // s[3] is the type; a target id that is not a number answers 404 through r.id.
            r.at("DELETE", "api", "me", "blocks", "*", "*") -> unblock(me, s[3], r.id(4))
            r.at("POST", "api", "reports") -> report(me, r.json())
            r.at("GET", "api", "me", "summary") -> summary(me)
            // The caller's groups in creation order, leaving out groups the caller has blocked.
            r.at("GET", "api", "me", "groups") -> ok(JSONObject().put("groups", JSONArray().also { a ->
                groups.values.filter { me.id in it.members && it.id !in me.blockedGroups }.forEach { a.put(groupJson(it, me)) }
            }))
            // The raw body is the image; its content type is kept without parameters after ';',
            // and is webp when no header is sent.
            r.at("PUT", "api", "me", "photo") -> setPhoto(me, r.body, r.type?.substringBefore(';') ?: "image/webp", false)
            // No image is sent: the stored photo is the placeholder disc in the walker's colour,
            // marked as coming from Google.
            r.at("POST", "api", "me", "photo", "google") -> setPhoto(me, placeholder(me.color), "image/png", true)
            // A null photo clears it; setPhoto keeps photoVersion unchanged in that case.
            r.at("DELETE", "api", "me", "photo") -> setPhoto(me, null, "image/webp", false)
            // visible decides access first, so a blocked or private walker answers 404 or 403
            // before any history is built.
            r.at("GET", "api", "users", "*", "history") -> history(visible(me, r.id(2)), r.query["days"])
            r.at("GET", "api", "users", "*", "series") -> {
                val u = visible(me, r.id(2))
                val (unit, from, to) = span(r)
                ok(JSONObject().put("unit", unit).put("goalSteps", u.goalSteps).put("coverage", coverage(u))
                    .put("points", points(u, unit, from, to)))
            }
            r.at("POST", "api", "groups") -> createGroup(me, r.json())
            // A missing inviteCode becomes an empty string, which byCode answers with 404.
            r.at("POST", "api", "groups", "join") -> join(me, byCode(str(r.json(), "inviteCode").orEmpty()))
            // Needs only that the group is open; no invite code is involved.
            r.at("POST", "api", "groups", "*", "join-open") -> {
                val g = groups[r.id(2)] ?: throw HttpError(404, "Group not found.")
                need(g.isOpen, 403, "This group is not open to everyone.")
                join(me, g)
            }
            // A missing range means today.
            r.at("GET", "api", "groups", "*") -> board(me, member(me, r.id(2)), r.query["range"] ?: "today")
            r.at("GET", "api", "groups", "*", "compare") -> compare(me, member(me, r.id(2)), r)
            r.at("POST", "api", "groups", "*", "settings") -> settings(me, member(me, r.id(2)), r.json())
            r.at("DELETE", "api", "groups", "*", "members", "*") -> removeMember(me, member(me, r.id(2)), r.id(4))
            r.at("GET", "api", "discover") -> discover(me)
            r.at("GET", "api", "duels") -> duelList(me)
            r.at("POST", "api", "duels") -> challenge(me, r.json())
            // A missing action becomes an empty string and answer refuses it with 400.
            r.at("POST", "api", "duels", "*") -> answer(me, r.id(2), str(r.json(), "action").orEmpty())
            else -> throw HttpError(404, "Not found.")
        }
    }

    // ---- Accounts

    private fun auth(r: Req): User = r.bearer?.let { tokens[it] }?.let { users[it] } ?: throw HttpError(401, "unauthorized")

    /**
     * SHA-256 over the 16-byte salt followed by the passcode's UTF-8 bytes.
     */
    private fun hash(salt: ByteArray, passcode: String): ByteArray =
        MessageDigest.getInstance("SHA-256").run { update(salt); digest(passcode.toByteArray()) }

    /**
     * Case-insensitive on the trimmed input; stored names are already trimmed by checkName, so
     * "walker " finds "Walker".
     */
    private fun byName(name: String) = users.values.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }

    /**
     * A null name becomes empty and fails the 2-30 length check with 400.
     */
    private fun checkName(name: String?): String {
        val n = name.orEmpty().trim()
        need(n.length in 2..30, 400, "Enter a name of 2-30 characters.")
        return n
    }

    private fun session(u: User, status: Int): Reply {
        // 24 random bytes written as 48 hex characters; earlier tokens of the same walker stay
        // valid.
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = u.id
        return ok(JSONObject().put("token", token).put("user", userJson(u)), status)
    }

    /**
     * Checks run name, passcode, consent, invite group, then duplicate name, so a bad invite code
     * answers 404 before a taken name's 409; nothing is stored until all pass.
     */
    private fun register(b: JSONObject): Reply {
        val name = checkName(str(b, "name"))
        val passcode = str(b, "passcode").orEmpty()
        need(passcode.length in 4..128, 400, "Use a passcode of 4-128 characters.")
        val version = str(b, "communityVersion")
        need(!version.isNullOrBlank(), 400, "consent_required")
        val group = byCode(str(b, "inviteCode") ?: COMMUNITY_CODE)
        need(byName(name) == null, 409, "user_exists")
        val salt = ByteArray(16).also(random::nextBytes)
        // The id comes from nextUser, which only grows until reset.
        val u = User(nextUser++, name, salt, hash(salt, passcode)).also { users[it.id] = it }
        u.community = version
        group.members += u.id
        return session(u, 201)
    }

    private fun login(b: JSONObject): Reply {
        val u = byName(str(b, "name").orEmpty()) ?: throw HttpError(404, "No walker with that name. Create a profile instead.")
        // MessageDigest.isEqual compares the stored and recomputed hashes; a wrong passcode
        // answers 401, an unknown name 404.
        need(MessageDigest.isEqual(u.hash, hash(u.salt, str(b, "passcode").orEmpty())), 401, "bad_passcode")
        return session(u, 200)
    }

    private fun userJson(u: User) = JSONObject()
        .put("id", u.id).put("name", u.name).put("bio", u.bio).put("color", u.color).put("goalSteps", u.goalSteps)
        .put("status", u.status).put("city", u.city).put("discoverable", u.discoverable)
        .put("photoUrl", u.photoUrl ?: NULL).put("hasGooglePhoto", u.googlePhoto).put("communityAccepted", u.community != null)

    /**
     * Each field changes only when its key is present in the body.
     */
    private fun profile(me: User, b: JSONObject): Reply {
        if (b.has("name")) {
            val name = checkName(str(b, "name"))
            // Keeping one's own name, or changing only its case, is allowed; another walker's name
            // answers 409.
            need(byName(name).let { it == null || it === me }, 409, "user_exists")
            me.name = name
        }
        // Values are trimmed and a JSON null clears the field to an empty string.
        fun text(key: String, max: Int, set: (String) -> Unit) {
            if (!b.has(key)) return
            val v = str(b, key).orEmpty().trim()
            need(v.length <= max, 400, "Keep the $key to $max characters.")
            set(v)
        }
        text("bio", 160) { me.bio = it }
        text("status", 60) { me.status = it }
        text("city", 60) { me.city = it }
        // getBoolean also takes the strings "true" and "false"; any other value raises
        // JSONException, which WalkServer answers with 400.
        if (b.has("discoverable")) me.discoverable = b.getBoolean("discoverable")
        if (b.has("goalSteps")) {
            val goal = b.getInt("goalSteps")
            need(goal in 1_000..100_000, 400, "Choose a goal of 1,000-100,000 steps.")
            me.goalSteps = goal
        }
        return ok(JSONObject().put("user", userJson(me)))
    }

    private fun community(me: User, b: JSONObject): Reply {
        val version = str(b, "version")
        need(!version.isNullOrBlank(), 400, "consent_required")
        me.community = version
        return ok(JSONObject().put("accepted", true).put("version", version).put("user", userJson(me)))
    }

    /** Another walker as [me] may see them: not blocked, and in a shared group, a duel, or discoverable. */
    private fun visible(me: User, id: Int): User {
        // A blocked walker answers 404, the same as one that doesn't exist.
        val u = users[id]?.takeIf { it.id !in me.blockedUsers } ?: throw HttpError(404, "Walker not found.")
        // Any duel between the two counts, whatever its status, including declined ones.
        need(
            u === me || u.discoverable || groups.values.any { me.id in it.members && u.id in it.members } ||
                duels.values.any { setOf(it.challenger, it.opponent) == setOf(me.id, u.id) },
            403, "This walker's profile is private.",
        )
        return u
    }

    // ---- Photos

    private fun setPhoto(me: User, bytes: ByteArray?, type: String, google: Boolean): Reply {
        // Only an upload is checked and counted; the limit is 1,048,576 bytes, answered with 413
        // above it.
        if (bytes != null) {
            need(bytes.isNotEmpty(), 400, "No photo was sent.")
            need(bytes.size <= 1024 * 1024, 413, "That photo is too large.")
            me.photoVersion++
        }
        me.photo = bytes
        me.photoType = type
        me.googlePhoto = google
        return ok(JSONObject().put("photoUrl", me.photoUrl ?: NULL).put("user", userJson(me)))
    }

    private fun photo(me: User, id: Int): Reply {
        // Blocked walkers look missing here too.
        val u = users[id]?.takeIf { it.id !in me.blockedUsers } ?: throw HttpError(404, "Not found.")
        return Reply(200, u.photo ?: throw HttpError(404, "Not found."), u.photoType)
    }

    /** Google sign-in is not rebuilt here: the account photo it would give is a plain disc in the walker's colour. */
    private fun placeholder(color: String): ByteArray {
        // A 96 by 96 PNG whose corners outside the disc stay transparent.
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB)
        img.createGraphics().apply { this.color = Color.decode(color); fillOval(0, 0, 96, 96); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---- Entries

    private fun ingest(me: User, b: JSONObject): Reply {
        // Every entry and hour is parsed and checked before anything is stored, so one bad item
        // answers 400 and leaves the walker's data as it was.
        val entries = b.getJSONArray("entries")
        val days = (0 until entries.length()).map { i ->
            val e = entries.getJSONObject(i)
            val date = LocalDate.parse(e.getString("date"))
            val steps = e.getLong("steps")
            // A missing or null distanceKm counts as 0 km.
            val km = if (e.isNull("distanceKm")) 0.0 else e.getDouble("distanceKm")
            // With the server's today as day T, entries up to T+1 pass and T+2 is refused.
            need(!date.isAfter(today().plusDays(1)), 400, "Entry for a future day: $date")
            need(steps in 0..200_000 && km in 0.0..300.0, 400, "Entry out of range: $date")
            date to Day(steps, km)
        }
        val hourArray = b.optJSONArray("hours") ?: JSONArray()
        val hours = (0 until hourArray.length()).map { i ->
            val h = hourArray.getJSONObject(i)
            val label = h.getString("hour")
            // The parse result is dropped: it only rejects a malformed label, whose
            // DateTimeException WalkServer answers with 400.
            LocalDateTime.parse(label, HOUR)
            val steps = h.getLong("steps")
            need(steps in 0..50_000, 400, "Hour out of range: $label")
            label to steps
        }
        days.forEach { (d, day) -> me.days[d] = day }
        hours.forEach { (h, steps) -> me.hours[h] = steps }
        // Set even when both arrays are empty, so a post with no entries still moves lastSyncAt.
        me.lastSyncAt = clock.instant()
        // steps_ingested is the number of days posted, not a step total; the step sum is in
        // data.steps.
        return ok(JSONObject().put("steps_ingested", days.size).put("hours_ingested", hours.size)
            .put("data", JSONObject().put("days", days.size).put("hours", hours.size).put("steps", days.sumOf { it.second.steps })))
    }

    /**
     * A day with no entry is sent as 0 steps and 0.0 km.
     */
    private fun dayJson(d: LocalDate, day: Day?) =
        JSONObject().put("date", d.toString()).put("steps", day?.steps ?: 0L).put("distanceKm", round2(day?.km ?: 0.0))

    private fun coverage(u: User) = JSONObject()
        .put("firstDay", u.firstDay?.toString() ?: NULL).put("lastSyncAt", u.lastSyncAt?.toString() ?: NULL)

    /**
     * Both ends inclusive; from after to gives zero steps and zero km instead of an error.
     */
    private fun sum(u: User, from: LocalDate, to: LocalDate): Pair<Long, Double> =
        if (from.isAfter(to)) 0L to 0.0
        else u.days.subMap(from, true, to, true).values.let { v -> v.sumOf { it.steps } to v.sumOf { it.km } }

    private fun summary(me: User): Reply {
        val today = today()
        // Totals run from the first entry to today, so an entry posted for tomorrow is left out
        // until that day arrives.
        val (steps, km) = sum(me, LocalDate.MIN, today)
        return ok(JSONObject().put("user", userJson(me))
            .put("today", dayJson(today, me.days[today]))
            .put("week", JSONArray().also { a -> (6L downTo 0L).map(today::minusDays).forEach { a.put(dayJson(it, me.days[it])) } })
            .put("totals", JSONObject().put("steps", steps).put("totalKm", round2(km))))
    }

    /**
     * Needs no token; walkers counts accounts with any steps up to today.
     */
    private fun publicSummary(): Reply {
        val all = users.values.map { sum(it, LocalDate.MIN, today()) }
        return ok(JSONObject().put("community", JSONObject()
            .put("totalKm", round2(all.sumOf { it.second })).put("steps", all.sumOf { it.first })
            .put("walkers", all.count { it.first > 0 })))
    }

    /** Streak.kt's rule over every day from the first one walked to today: current, freezes, longest. */
    private fun streak(u: User, today: LocalDate): Triple<Int, Int, Int> {
        var (current, freezes, longest) = Triple(0, 0, 0)
        var run = 0
        // No day with steps gives all zeros without walking the calendar.
        var d = u.firstDay ?: return Triple(0, 0, 0)
        while (!d.isAfter(today)) {
            if ((u.days[d]?.steps ?: 0L) >= u.goalSteps) {
                current++; run++
                if (run == 5) { freezes = minOf(2, freezes + 1); run = 0 }
                longest = maxOf(longest, current)
            } else if (d != today) {
                // Today still counts, so an unmet today neither extends nor breaks the streak.
                if (freezes > 0) freezes-- else { current = 0; run = 0 }
            }
            d = d.plusDays(1)
        }
        return Triple(current, freezes, longest)
    }

    private fun history(u: User, days: String?): Reply {
        val today = today()
        // Defaults to 84 days and is clamped to 1-3660; a non-number counts as missing.
        val n = (days?.toIntOrNull() ?: 84).coerceIn(1, 3660)
        val (current, freezes, longest) = streak(u, today)
        // Best total over Monday-start weeks of all posted days; 0 when nothing is posted.
        val bestWeek = u.days.entries.groupBy { weekStart(it.key) }.values.maxOfOrNull { w -> w.sumOf { it.value.steps } } ?: 0L
        return ok(JSONObject().put("user", userJson(u)).put("goalSteps", u.goalSteps).put("goalKm", u.goalSteps / 1000.0)
            .put("days", JSONArray().also { a ->
                u.days.subMap(today.minusDays(n - 1L), true, today, true).forEach { (d, day) -> a.put(dayJson(d, day)) }
            })
            .put("streakDays", current).put("streakFreezes", freezes).put("longestStreakDays", longest)
            .put("bestWeekSteps", bestWeek).put("lastSyncAt", u.lastSyncAt?.toString() ?: NULL))
    }

    // ---- Series

    private fun span(r: Req): Triple<String, LocalDate, LocalDate> {
        val unit = r.query["unit"].orEmpty()
        need(unit in UNITS, 400, "Unknown unit: $unit")
        // A missing or malformed date answers 400 naming the parameter.
        val (from, to) = listOf("from", "to").map {
            runCatching { LocalDate.parse(r.query[it]) }.getOrNull() ?: throw HttpError(400, "Give '$it' as yyyy-MM-dd.")
        }
        need(!from.isAfter(to), 400, "'from' is after 'to'.")
        return Triple(unit, from, to)
    }

    /** A bucket's key: its first day (week from Monday), or the hour label for hours. */
    private fun bucket(unit: String, d: LocalDate): LocalDate = when (unit) {
        "week" -> weekStart(d)
        "month" -> d.withDayOfMonth(1)
        "year" -> d.withDayOfYear(1)
        else -> d
    }

    /**
     * Hours run from the label "from" up to but not including the next day after "to": labels of
     * day D sort after the string D and before D+1, so from = to = D gives D's 24 hours at most.
     */
    private fun points(u: User, unit: String, from: LocalDate, to: LocalDate) = JSONArray().also { a ->
        if (unit == "hour") {
            u.hours.subMap(from.toString(), true, to.plusDays(1).toString(), false).forEach { (h, steps) ->
                a.put(JSONObject().put("t", h).put("steps", steps).put("km", 0.0).put("days", 1))
            }
        } else {
            // Buckets come out oldest first and only where a posted day falls; a week starting
            // before from keeps its Monday as t but sums only days from from on, and days counts
            // only days with steps.
            u.days.subMap(from, true, to, true).entries.groupBy { bucket(unit, it.key) }.forEach { (t, days) ->
                a.put(JSONObject().put("t", t.toString()).put("steps", days.sumOf { it.value.steps })
                    .put("km", round2(days.sumOf { it.value.km })).put("days", days.count { it.value.steps > 0 }))
            }
        }
    }

    // ---- Groups

    private fun byCode(code: String): Group =
        groups.values.firstOrNull { it.code == code.trim() } ?: throw HttpError(404, "That joining link was not found.")

    private fun member(me: User, id: Int): Group {
        // A blocked group answers 404 like a missing one; a group the caller isn't in answers 403.
        val g = groups[id]?.takeIf { it.id !in me.blockedGroups } ?: throw HttpError(404, "Group not found.")
        need(me.id in g.members, 403, "You are not in this group.")
        return g
    }

    private fun groupJson(g: Group, me: User?) = JSONObject()
        .put("id", g.id).put("name", g.name).put("inviteUrl", INVITE_BASE + g.code).put("inviteCode", g.code)
        .put("memberCount", g.members.size).put("ownerId", g.ownerId).put("isOpen", g.isOpen).put("city", g.city)
        .put("isAdmin", me != null && me.id == g.ownerId)

    private fun createGroup(me: User, b: JSONObject): Reply {
        val name = str(b, "name").orEmpty().trim()
        need(name.length in 2..40, 400, "Enter a group name of 2-40 characters.")
        // Ten characters, each picked by random.nextInt(32) from the 32-character alphabet.
        val code = (1..10).map { "abcdefghijkmnpqrstuvwxyz23456789"[random.nextInt(32)] }.joinToString("")
        val g = Group(nextGroup++, name, me.id, code).also { groups[it.id] = it }
        // The creator becomes the owner and the first member.
        g.members += me.id
        return ok(JSONObject().put("group", groupJson(g, me)), 201)
    }

    private fun join(me: User, g: Group): Reply {
        // Already being a member is not an error: the reply is the same 200.
        g.members += me.id
        return ok(JSONObject().put("group", groupJson(g, me)))
    }

    private fun settings(me: User, g: Group, b: JSONObject): Reply {
        need(me.id == g.ownerId, 403, "Only the group's owner can change its settings.")
        if (b.has("isOpen")) g.isOpen = b.getBoolean("isOpen")
        // The length check runs before the assignment, so a city over 60 characters is not stored.
        if (b.has("city")) g.city = str(b, "city").orEmpty().trim().also { need(it.length <= 60, 400, "Keep the city to 60 characters.") }
        return ok(JSONObject().put("group", groupJson(g, me)))
    }

    /**
     * The owner can't remove themselves, and no one passes the owner check on the community group,
     * whose owner is 0.
     */
    private fun removeMember(me: User, g: Group, id: Int): Reply {
        need(me.id == g.ownerId, 403, "Only the group's owner can remove walkers.")
        need(id != g.ownerId, 400, "The owner can't be removed.")
        need(g.members.remove(id), 404, "That walker is not in this group.")
        return ok(JSONObject().put("ok", true).put("group", groupJson(g, me)))
    }

    /** The group's walkers with their steps and km over [range], most steps first. */
    private fun board(me: User, g: Group, range: String): Reply {
        val today = today()
        // week is today and the 6 days before it, month starts on the 1st, all starts at
        // LocalDate.MIN; all end at today.
        val from = when (range) {
            "today" -> today
            "week" -> today.minusDays(6)
            "month" -> today.withDayOfMonth(1)
            "year" -> today.withDayOfYear(1)
            "all" -> LocalDate.MIN
            else -> throw HttpError(400, "Unknown range: $range")
        }
        // Blocked walkers are left out of the rows but still counted in memberCount; members with
        // no steps appear with 0.
        val rows = g.members.mapNotNull(users::get).filter { it.id !in me.blockedUsers }
            .map { it to sum(it, from, today) }
            .sortedWith(compareByDescending<Pair<User, Pair<Long, Double>>> { it.second.first }.thenBy { it.first.name })
        return ok(JSONObject().put("range", range).put("isAdmin", me.id == g.ownerId).put("ownerId", g.ownerId)
            .put("group", groupJson(g, me))
            .put("rows", JSONArray().also { a ->
                rows.forEach { (u, total) ->
                    a.put(JSONObject().put("userId", u.id).put("name", u.name).put("steps", total.first)
                        .put("distanceKm", round2(total.second)).put("color", u.color)
                        .put("lastSyncAt", u.lastSyncAt?.toString() ?: NULL).put("goalSteps", u.goalSteps)
                        .put("photoUrl", u.photoUrl ?: NULL))
                }
            }))
    }

    private fun compare(me: User, g: Group, r: Req): Reply {
        val (unit, from, to) = span(r)
        // Comma-separated ids, with non-numbers and duplicates dropped; an empty users parameter
        // gives no ids and so no series, while a missing one means every member.
        val picked = r.query["users"]?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.distinct()
        // Ids of walkers not in the group are dropped.
        val ids = picked?.filter { it in g.members } ?: g.members.toList()
        // goalSteps at the top is the caller's; each series carries its walker's own.
        return ok(JSONObject().put("unit", unit).put("goalSteps", me.goalSteps).put("series", JSONArray().also { a ->
            ids.mapNotNull(users::get).filter { it.id !in me.blockedUsers }.forEach { u ->
                a.put(JSONObject().put("userId", u.id).put("name", u.name).put("color", u.color).put("goalSteps", u.goalSteps)
                    .put("photoUrl", u.photoUrl ?: NULL).put("coverage", coverage(u)).put("points", points(u, unit, from, to)))
            }
        }))
    }

    /** Discoverable walkers and open groups in the walker's own city. */
    private fun discover(me: User): Reply {
        // An empty city matches nothing, so both lists come back empty and city is JSON null.
        val city = me.city.trim()
        fun here(c: String) = city.isNotEmpty() && c.trim().equals(city, ignoreCase = true)
        val today = today()
        return ok(JSONObject().put("city", city.ifEmpty { null } ?: NULL)
            .put("walkers", JSONArray().also { a ->
                users.values.filter { it !== me && it.discoverable && here(it.city) && it.id !in me.blockedUsers }
                    .sortedByDescending { it.days[today]?.steps ?: 0L }
                    .forEach {
                        a.put(JSONObject().put("id", it.id).put("name", it.name).put("photoUrl", it.photoUrl ?: NULL)
                            .put("status", it.status).put("todaySteps", it.days[today]?.steps ?: 0L).put("color", it.color))
                    }
            })
            .put("groups", JSONArray().also { a ->
                groups.values.filter { it.isOpen && here(it.city) && it.id !in me.blockedGroups && me.id !in it.members }
                    .forEach { a.put(JSONObject().put("id", it.id).put("name", it.name).put("city", it.city).put("memberCount", it.members.size)) }
            }))
    }

    // ---- Safety

    private fun target(b: JSONObject): Pair<String, Int> {
        // The id must exist for the type given; a missing targetId raises JSONException, answered
        // 400.
        val type = str(b, "targetType").orEmpty()
        val id = b.getInt("targetId")
        need(type == "user" && id in users || type == "group" && id in groups, 404, "Nothing to report or block there.")
        return type to id
    }

    private fun safety(me: User): Reply {
        // Ids whose user or group no longer exists are skipped.
        fun list(ids: Set<Int>, name: (Int) -> String?) =
            JSONArray().also { a -> ids.forEach { id -> name(id)?.let { a.put(JSONObject().put("id", id).put("name", it)) } } }
        return ok(JSONObject().put("accepted", me.community != null).put("version", me.community ?: NULL)
            .put("blockedUsers", list(me.blockedUsers) { users[it]?.name })
            .put("blockedGroups", list(me.blockedGroups) { groups[it]?.name }))
    }

    /**
     * Blocking again is not an error; a blocked group drops out of the groups list and member
     * answers 404 for it.
     */
    private fun block(me: User, b: JSONObject): Reply {
        val (type, id) = target(b)
        need(!(type == "user" && id == me.id), 400, "You can't block yourself.")
        (if (type == "user") me.blockedUsers else me.blockedGroups) += id
        return ok(JSONObject().put("ok", true))
    }

    /**
     * Removing an id that isn't blocked still answers ok.
     */
    private fun unblock(me: User, type: String, id: Int): Reply {
        when (type) {
            "user" -> me.blockedUsers -= id
            "group" -> me.blockedGroups -= id
            else -> throw HttpError(400, "Unknown type: $type")
        }
        return ok(JSONObject().put("ok", true))
    }

    private fun report(me: User, b: JSONObject): Reply {
        val (type, id) = target(b)
        val reason = str(b, "reason").orEmpty().trim()
        need(reason.isNotEmpty(), 400, "Choose a reason.")
        val details = str(b, "details").orEmpty().trim()
        need(details.length <= 1000, 400, "Keep the details to 1000 characters.")
        // The id is the list position after the add, matching the id returned below.
        reports += JSONObject().put("id", reports.size + 1).put("by", me.id).put("targetType", type).put("targetId", id)
            .put("reason", reason).put("details", details).put("at", clock.instant().toString())
        return ok(JSONObject().put("ok", true).put("id", reports.size), 201)
    }

    // ---- Duels

    private fun challenge(me: User, b: JSONObject): Reply {
        val name = str(b, "opponentName").orEmpty().trim()
        // A block on either side answers the same 404 as an unknown name.
        val foe = byName(name)?.takeIf { it.id !in me.blockedUsers && me.id !in it.blockedUsers }
            ?: throw HttpError(404, "No walker called \"$name\".")
        need(foe !== me, 400, "You can't duel yourself.")
        val days = b.getInt("days")
        need(days in 1..30, 400, "Choose 1-30 days.")
        val taunt = str(b, "taunt")?.trim()?.takeIf { it.isNotEmpty() }
        need((taunt?.length ?: 0) <= 140, 400, "Keep the taunt to 140 characters.")
        // Starts today as open; duelSteps counts nothing until it is accepted.
        val duel = Duel(nextDuel++, me.id, foe.id, days, taunt, today()).also { duels[it.id] = it }
        return ok(JSONObject().put("duel", duelJson(me, duel)), 201)
    }

    private fun answer(me: User, id: Int, action: String): Reply {
        // Someone outside the duel gets 404, as if it didn't exist.
        val duel = duels[id]?.takeIf { me.id == it.challenger || me.id == it.opponent } ?: throw HttpError(404, "Duel not found.")
        need(action == "accept" || action == "decline", 400, "Unknown action: $action")
        // Only the opponent may answer, and only once while open; the challenger gets 409.
        need(me.id == duel.opponent && duel.status == "open", 409, "This duel can't be answered now.")
        if (action == "accept") {
            // Live from acceptance for the chosen days.
            duel.status = "live"
            // The duel runs from acceptance: a 3-day duel accepted on day A ends on A+2.
            duel.starts = today()
        } else {
            duel.status = "declined"
        }
        return ok(JSONObject().put("duel", duelJson(me, duel)))
    }

    /** Steps in the duel's days so far; nothing before it is live. */
    private fun duelSteps(duel: Duel, id: Int): Long =
        if (duel.status == "live" || duel.status == "done") users[id]?.let { sum(it, duel.starts, minOf(duel.ends, today())).first } ?: 0L
        else 0L

    /**
     * Only done duels have a winner; equal steps give null.
     */
    private fun winner(duel: Duel): Int? {
        if (duel.status != "done") return null
        val a = duelSteps(duel, duel.challenger)
        val b = duelSteps(duel, duel.opponent)
        return if (a > b) duel.challenger else if (b > a) duel.opponent else null
    }

    private fun duelJson(me: User, duel: Duel): JSONObject {
        // Done is set lazily here, on the first read after the last day.
        if (duel.status == "live" && today().isAfter(duel.ends)) duel.status = "done"
        val foe = users[if (me.id == duel.challenger) duel.opponent else duel.challenger]!!
        return JSONObject().put("id", duel.id)
            .put("opponent", JSONObject().put("id", foe.id).put("name", foe.name).put("color", foe.color))
            .put("role", if (me.id == duel.challenger) "challenger" else "opponent")
            .put("days", duel.days).put("starts", duel.starts.toString()).put("ends", duel.ends.toString())
            .put("status", duel.status).put("taunt", duel.taunt ?: NULL)
            .put("mySteps", duelSteps(duel, me.id)).put("theirSteps", duelSteps(duel, foe.id))
            .put("winner", winner(duel) ?: NULL)
    }

    private fun duelList(me: User): Reply {
        // Newest first; mapping through duelJson also marks finished duels done before the record
        // is counted.
        val mine = duels.values.filter { me.id == it.challenger || me.id == it.opponent }.sortedByDescending { it.id }.map { duelJson(me, it) }
        val done = mine.filter { it.getString("status") == "done" }
        // The record uses done duels only: a win names the caller, a loss names the other walker,
        // and a null winner is a draw.
        fun count(test: (JSONObject) -> Boolean) = done.count(test)
        return ok(JSONObject().put("duels", JSONArray().also { a -> mine.forEach { a.put(it) } }).put("record", JSONObject()
            .put("w", count { !it.isNull("winner") && it.getInt("winner") == me.id })
            .put("l", count { !it.isNull("winner") && it.getInt("winner") != me.id })
            .put("d", count { it.isNull("winner") })))
    }
}
