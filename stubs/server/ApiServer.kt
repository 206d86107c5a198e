/*
 * Stands in for the app's API server (the Retrofit interface app.api.RadioParadiseApi), its audio-block
 * host, its image host (covers, slideshow) and the song web pages FragInfo opens, none of which can be had.
 * A small working replacement on 127.0.0.1 for tests and local runs: it keeps accounts, ratings, comments,
 * play history, players and favourites cutoffs in memory and answers every request from that state, a small
 * song list and a clock. Audio blocks (WAV tones) and images (JPEG) are generated in code.
 * Independent of the client: it builds its JSON from maps, never from the app's model classes.
 */
package server

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

/**
 * Each channel plays its song list in a loop, [songSeconds] per song and three songs per audio block, on a
 * timeline that began an hour before the server was made. A song's event is `(chan + 1) * 1_000_000 + its
 * index on the timeline`. Start with [start], point the app at [baseUrl], end with [stop].
 */
class ApiServer(val songSeconds: Int = 20, private val clock: () -> Long = System::currentTimeMillis) {

    /**
     * Year is kept as a string and copied into every song's JSON unchanged.
     */
    class Song(val id: String, val title: String, val artist: String, val album: String, val year: String)
    class Channel(val chan: Int, val title: String, val streamName: String, val songIds: List<String>)
    class User(val id: String, val email: String, val password: String) {
        val token: String = UUID.randomUUID().toString()
        val refreshToken: String = UUID.randomUUID().toString()
        val displayName: String get() = email.substringBefore('@')
        var validated = false
        var validationMails = 1
    }
    /**
     * A player's channel and owner are rewritten by each /api/play call. /api/update_pause also
     * sets the pause, event and channel. The source is set only when the player is first created.
     */
    class Player(var chan: Int, var userId: String, var source: String, var pauseMillis: Long = 0L, var event: Long = 0L)
    class Play(val userId: String, val songId: String, val chan: Int, val event: Long, val playerId: String, val source: String, val timeRelative: Long)
    /**
     * An empty body makes handle send headers with length -1, which means no response body.
     */
    class Reply(val code: Int, val bytes: ByteArray, val type: String)

    /**
     * associateBy keeps the list order, so channel 0 and the all-songs fallback in playlist run
     * 101 to 106 in this order.
     */
    val songs: Map<String, Song> = listOf(
        Song("101", "Harbour Lights", "The Lanterns", "Night Ferries", "1998"),
        Song("102", "Copper Sky", "Mira Vale", "Dust and Rain", "2004"),
        Song("103", "Slow River", "Orchard Lane", "Low Water", "1979"),
        Song("104", "Paper Kites", "Juno Park", "Paper Kites", "2011"),
        Song("105", "Northern Line", "The Quiet Hours", "Commuter", "1987"),
        Song("106", "Glass Garden", "Ada Wren", "Greenhouse", "2016")
    ).associateBy { it.id }

    /** Channel 99 plays the listener's songs rated at or above the favourites cutoff (all songs when none). */
    val channels: Map<Int, Channel> = listOf(
        Channel(0, "Main Mix", "mix", songs.keys.toList()),
        Channel(1, "Mellow Mix", "mellow", listOf("103", "104", "106")),
        Channel(2, "Rock Mix", "rock", listOf("101", "102", "105")),
        Channel(99, "My Favorites", "favorites", emptyList())
    ).associateBy { it.chan }

    private val users = LinkedHashMap<String, User>() // by lower-case email
    private val ratings = HashMap<String, MutableMap<String, Int>>() // user id -> song id -> rating
    private val comments = HashMap<String, MutableList<String>>() // song id -> "name: text"
    private val cutoffs = HashMap<String, Int>() // user id -> favourites cutoff
    private val history = ArrayList<Play>()
    private val players = HashMap<String, Player>()
    /**
     * This set is concurrent because audio runs outside the monitor and loseBlock is not
     * synchronized.
     */
    private val lostBlocks: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * The first registered account gets id "1000", and ids count up from there.
     */
    private var nextUserId = 1000

    /** Every request as "METHOD uri", in arrival order. */
    val requests = ConcurrentLinkedQueue<String>()

    private val perBlock = 3
    /**
     * These values are getters derived from songSeconds. With the default 20 s, a song is 20_000
     * ms and a block is 60_000 ms.
     */
    private val songMs get() = songSeconds * 1000L
    private val blockMs get() = songMs * perBlock
    /**
     * The epoch is one hour before construction, so the timeline already has history. With 20 s
     * songs, a new server is at timeline index 180, which is block 60.
     */
    private val epoch = clock() - 3_600_000L
    private val moshi = Moshi.Builder().build()
    /**
     * Moshi's adapter for Any serializes the nested maps, lists, strings and numbers built in
     * route. When reading, it turns a JSON object into a Map.
     */
    private val anyAdapter = moshi.adapter(Any::class.java)
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    /**
     * The `!!` makes this throw before start and after stop.
     */
    val port: Int get() = http!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /**
     * Port 0 lets the system choose a free port. The server binds only the loopback address. A
     * cached thread pool gives each concurrent request its own thread, so a slow audio download
     * does not hold up API calls.
     */
    fun start(port: Int = 0): ApiServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.start()
        http = s
        return this
    }

    /**
     * stop(0) closes at once without waiting for open exchanges. shutdownNow interrupts the
     * handler threads. Afterwards port and baseUrl throw until start is called again.
     */
    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
    }

    companion object {
        /** One server for a whole test JVM, with the app pointed at it (the app reads its API base once). */
        val shared: ApiServer by lazy {
            // lazy starts the server on first access. songSeconds = 2 makes each block 6 s long,
            // so tests move through songs quickly. The base URL is published as the system
            // property api.base.url.
            ApiServer(songSeconds = 2).start().also { System.setProperty("api.base.url", it.baseUrl) }
        }
    }

    // ---- state seen from tests ----

    /** Follows the link of the validation mail: the account gets the validated level. */
    @Synchronized fun validate(email: String): Boolean = users[email.lowercase()]?.also { it.validated = true } != null
    @Synchronized fun user(email: String): User? = users[email.lowercase()]
    /**
     * ratingsOf and commentsOf return copies, and historyOf returns a freshly filtered list, so
     * later requests do not change what a test holds. player returns the live object instead.
     */
    @Synchronized fun ratingsOf(userId: String): Map<String, Int> = HashMap(ratings[userId] ?: emptyMap<String, Int>())
    @Synchronized fun commentsOf(songId: String): List<String> = ArrayList(comments[songId] ?: emptyList<String>())
    @Synchronized fun historyOf(userId: String): List<Play> = history.filter { it.userId == userId }
    /**
     * The default of 7 matches the cutoff that route and /api/list_chan_favscount use when none is
     * stored.
     */
    @Synchronized fun cutoffOf(userId: String): Int = cutoffs[userId] ?: 7
    @Synchronized fun player(playerId: String): Player? = players[playerId]

    /** The audio of block [blockId] (as in its URL, "chan-index") is gone: it answers 404 from now on. */
    fun loseBlock(blockId: String) { lostBlocks.add(blockId) }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        // Each request is logged before it is parsed, so requests that fail still show up in
        // requests.
        try {
            requests.add(ex.requestMethod + " " + ex.requestURI)
            val path = ex.requestURI.path
            // Query values are URL-decoded here, and URLDecoder also turns '+' into a space.
            // Cookie values stay raw; route decodes C_passwd itself.
            val q = pairs(ex.requestURI.rawQuery, '&').mapValues { URLDecoder.decode(it.value, "UTF-8") }
            val cookies = pairs(ex.requestHeaders.getFirst("Cookie"), ';')
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val r = when {
                // Audio and image requests skip the monitor. They read only songSeconds, the fixed
                // songs and channels, and the concurrent lostBlocks set.
                path.startsWith("/audio/") -> audio(path.removePrefix("/audio/").removeSuffix(".wav"))
                path.startsWith("/img/") -> image(path.removePrefix("/img/"))
                else -> synchronized(this) { route(path, q, cookies, body) }
            }
            ex.responseHeaders.add("Content-Type", r.type)
            // A non-empty body is sent with a fixed length.
            ex.sendResponseHeaders(r.code, if (r.bytes.isEmpty()) -1L else r.bytes.size.toLong())
            if (r.bytes.isNotEmpty()) ex.responseBody.use { it.write(r.bytes) }
        } catch (e: Exception) {
            e.printStackTrace()
            // runCatching is needed because the headers may already have gone out when the failure
            // happened, and a second sendResponseHeaders call would throw.
            runCatching { ex.sendResponseHeaders(500, -1L) }
        } finally {
            // The exchange is closed on every path, including the error path.
            ex.close()
        }
    }

    /**
     * Each piece is split only at its first '=', so "b=x=y" gives b to "x=y". Pieces without '='
     * or with an empty name are dropped, a null input gives an empty map, and on a repeated name
     * the last value wins.
     */
    private fun pairs(s: String?, sep: Char): Map<String, String> = (s ?: "").split(sep).map { it.trim().split("=", limit = 2) }
        .filter { it.size == 2 && it[0].isNotEmpty() }.associate { it[0] to it[1] }

    private fun json(v: Any, code: Int = 200) = Reply(code, anyAdapter.toJson(v).toByteArray(), "application/json")
    private fun notFound(what: String) = Reply(404, "not found: $what".toByteArray(), "text/plain")
    private fun ok() = json(mapOf("status" to "ok"))

    /**
     * A caller is a known user only when C_user_id and the decoded C_passwd both match one
     * account. Everyone else uses uid "0", so all anonymous callers share one set of ratings and
     * one cutoff.
     */
    private fun route(path: String, q: Map<String, String>, c: Map<String, String>, body: String): Reply {
        // The session cookie names the account: its user id and token (C_passwd); anything else is anonymous.
        val user = c["C_user_id"]?.let { id -> users.values.find { it.id == id && it.token == URLDecoder.decode(c["C_passwd"] ?: "", "UTF-8") } }
        val uid = user?.id ?: "0"
        val playerId = q["player_id"] ?: c["player_id"] ?: ""
        // A cutoff in the query overrides the stored one for this request only, and without either
        // the cutoff is 7.
        val cutoff = q["option_99_cutoff"]?.toIntOrNull() ?: cutoffs[uid] ?: 7
        if (path.startsWith("/embedded/song/") || path.startsWith("/music/song/")) return page(path.substringAfterLast('/'))
        // siteapi.php requests are dispatched on their file parameter. For example,
        // ?file=auth::register becomes "site:auth::register". Without a file parameter the key is
        // "site:null", which falls to notFound.
        return when (if (path == "/siteapi.php") "site:" + q["file"] else path) {
            "/api/auth" -> auth(q, user)
            "site:auth::register" -> register(q["email"] ?: "", q["password"] ?: "")
            "site:account::resend-validation" -> json(resend(user))
            "/api/play" -> {
                // The channel comes from the query, else from this player's last channel, else 0.
                // An unknown channel is rejected before any player is created.
                val chan = q["chan"]?.toIntOrNull() ?: players[playerId]?.chan ?: 0
                val ch = channels[chan] ?: return notFound("channel $chan")
                val p = players.getOrPut(playerId) { Player(chan, uid, c["source"] ?: "") }
                p.chan = chan; p.userId = uid
                play(ch, q["event"]?.toLongOrNull(), q["elapsed"]?.toLongOrNull() ?: 0L, q["bitrate"] ?: "0", uid, cutoff)
            }
            "/api/cache" -> {
                val chan = q["chan"]?.toIntOrNull() ?: 0
                val ch = channels[chan] ?: return notFound("channel $chan")
                cache(ch, q["bitrate"] ?: "0", q["length"]?.toLongOrNull() ?: 0L, q["max"]?.toLongOrNull() ?: 0L, uid, cutoff)
            }
            "/api/nowplaying_list" -> {
                val chan = q["chan"]?.toIntOrNull() ?: 0
                val ch = channels[chan] ?: return notFound("channel $chan")
                val list = playlist(ch, uid, cutoff)
                // cur is the timeline index on air now, moved back by list_offset. The list runs
                // from cur down over at most 20 songs and stops at index 0. For example, with cur
                // = 180 the keys "0" to "19" hold indices 180 to 161. If list_offset pushes cur
                // below 0, the range and the song map are empty.
                val cur = (clock() - epoch) / songMs - (q["list_offset"]?.toLongOrNull() ?: 0L)
                val idx = (cur downTo maxOf(0L, cur - 19)).toList()
                val songMap = idx.withIndex().associate { (n, i) ->
                    n.toString() to songJson(list[(i % list.size).toInt()], eventBase(chan) + i, (i % perBlock) * songMs, uid)
                }
                json(mapOf("user_id" to uid, "player_id" to playerId, "hist_num" to songMap.size.toString(), "song" to songMap))
            }
            "/api/sync" -> {
                // This matches the caller's own player and, for a logged-in user, every player
                // owned by the same account.
                val mine = players.filter { (id, p) -> id == playerId || (uid != "0" && p.userId == uid) }
                json(mapOf("sync_id" to uid, "sync_name" to (user?.displayName ?: "anonymous"), "num_players" to mine.size,
                    "player" to mine.map { (id, p) -> mapOf("source" to p.source, "player_id" to id, "chan" to p.chan) }))
            }
            "/api/list_chan_favscount" -> {
                // The account comes from the user_id parameter, not from the cookie.
                val forUser = q["user_id"] ?: "0"
                val rated = ratings[forUser]?.values ?: emptyList<Int>()
                // For each r from 1 to 10, rN counts the songs rated at or above N. With ratings 8
                // and 5, r1 to r5 are 2, r6 to r8 are 1, and r9 and r10 are 0.
                json(mapOf(
                    "channels" to channels.values.map { mapOf("chan" to it.chan.toString(), "title" to it.title, "stream_name" to it.streamName) },
                    "favsCount" to (1..10).associate { r -> "r$r" to rated.count { it >= r } },
                    "chan_99_cutoff" to (cutoffs[forUser] ?: 7)))
            }
            "/api/update_chan_99_cutoff" -> {
                // A missing or non-numeric cutoff returns 400 and leaves the stored cutoff
                // unchanged.
                cutoffs[uid] = q["chan_99_cutoff"]?.toIntOrNull() ?: return json(mapOf("status" to "error"), 400)
                ok()
            }
            "/api/papi_rating" -> {
                val id = q["song_id"] ?: ""
                if (songs[id] == null) return notFound("song $id")
                // getOrPut is evaluated before the rating is parsed. A bad rating therefore still
                // leaves an empty rating map for the user before the 400 is returned.
                ratings.getOrPut(uid) { HashMap() }[id] = q["rating"]?.toIntOrNull() ?: return json(mapOf("status" to "error"), 400)
                ok()
            }
            "/api/papi_info" -> {
                val id = q["song_id"] ?: ""
                if (songs[id] == null) return notFound("song $id")
                // The reply holds the last n comments, newest first. With [a, b, c] and n = 2 it
                // sends [c, b], and with no comments_num it sends none.
                val n = q["comments_num"]?.toIntOrNull() ?: 0
                json(mapOf("song_id" to id, "large_cover" to "${baseUrl}img/large/$id.jpg", "stub" to false,
                    "user_rating" to (ratings[uid]?.get(id)?.toString() ?: ""), "comments" to (comments[id] ?: emptyList<String>()).takeLast(n).reversed()))
            }
            "site:comments::post" -> {
                val id = q["song_id"] ?: ""
                if (songs[id] == null) return notFound("song $id")
                // The body must be a JSON object with a string "comment", or the reply is 400.
                // Text that is not JSON makes fromJson throw, and handle answers that with 500.
                val text = (anyAdapter.fromJson(body) as? Map<*, *>)?.get("comment") as? String ?: return json(mapOf("status" to "error"), 400)
                val list = comments.getOrPut(id) { ArrayList() }
                list.add((user?.displayName ?: "anonymous") + ": " + text)
                // comment_id is the comment's 1-based position in the song's list.
                json(mapOf("status" to "ok", "comment_id" to list.size))
            }
            "/api/update_pause" -> {
                // An unknown player is created on channel 0. A missing event or chan keeps the
                // previous value, but a missing pause resets the pause to 0.
                val p = players.getOrPut(playerId) { Player(0, uid, c["source"] ?: "") }
                p.pauseMillis = q["pause"]?.toLongOrNull() ?: 0L
                p.event = q["event"]?.toLongOrNull() ?: p.event
                p.chan = q["chan"]?.toIntOrNull() ?: p.chan
                ok()
            }
            "/api/update_history" -> {
                // Entries are stored exactly as sent; the song id and channel are not checked.
                history.add(Play(uid, q["song_id"] ?: "", q["chan"]?.toIntOrNull() ?: 0, q["event"]?.toLongOrNull() ?: 0L, playerId,
                    q["source"] ?: "", q["time_relative"]?.toLongOrNull() ?: 0L))
                ok()
            }
            "/api/generic_images" -> json(mapOf("generic_images" to mapOf(
                "slideshow_url_lg" to "${baseUrl}img/lg/", "slideshow_url_med" to "${baseUrl}img/med/", "slideshow_url_sm" to "${baseUrl}img/sm/",
                "images" to songs.keys.joinToString(",") { "s$it" })))
            else -> notFound(path)
        }
    }

    // ---- accounts ----

    private fun level(u: User?) = when { u == null -> 0; u.validated -> 3; else -> 2 }

    /**
     * level is sent as a string: "0" for anonymous, "2" for registered and "3" for validated.
     */
    private fun authJson(u: User?, status: String) = mapOf("status" to status, "user_id" to (u?.id ?: "0"), "email" to (u?.email ?: ""),
        "displayName" to (u?.displayName ?: ""), "token" to (u?.token ?: ""), "level" to level(u).toString(), "refreshToken" to (u?.refreshToken ?: ""))

    /** With username/passwd: a login. Without: the account of the session cookie, else an anonymous session. */
    private fun auth(q: Map<String, String>, cookieUser: User?): Reply {
        // Without a username this answers "success" with the cookie's account, or with the
        // anonymous values. An unknown user and a wrong password get the same message.
        val name = q["username"] ?: return json(authJson(cookieUser, "success"))
        val u = users.values.find { it.email.equals(name, true) || it.displayName.equals(name, true) }
        if (u != null && u.password == q["passwd"]) return json(authJson(u, "success"))
        val message = "Wrong username or password"
        return json(mapOf("status" to "error", "message" to message, "formError" to mapOf("field" to "passwd", "message" to message)))
    }

    private fun register(email: String, password: String): Reply {
        // The checks run in order and only the first failure is reported. "a@b" fails the pattern
        // because it needs a dot after '@'. The duplicate check uses the lower-cased key, so case
        // does not matter.
        val err = when {
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> "email" to "Enter a valid email address"
            users.containsKey(email.lowercase()) -> "email" to "This email is already registered"
            password.length < 6 -> "password" to "Use at least 6 characters"
            else -> null
        }
        if (err != null) return json(mapOf("status" to "error", "formError" to mapOf("field" to err.first, "message" to err.second)))
        // A new account is not validated, so it starts at level 2.
        val u = User((nextUserId++).toString(), email, password)
        users[email.lowercase()] = u
        return json(authJson(u, "ok"))
    }

    /**
     * The caller's account comes only from the session cookie. A resend for an account that is not
     * yet validated increments validationMails.
     */
    private fun resend(u: User?): Map<String, String> = when {
        u == null -> mapOf("status" to "login", "message" to "Log in first")
        u.validated -> mapOf("status" to "complete", "message" to "${u.email} is validated")
        else -> { u.validationMails++; mapOf("status" to "sent", "message" to "Validation mail sent to ${u.email}") }
    }

    // ---- timeline, blocks ----

    private fun eventBase(chan: Int) = (chan + 1) * 1_000_000L

    /** Index on the channel's timeline of the first song whose event is at or after [event]. */
    private fun indexOf(chan: Int, event: Long) = (event - eventBase(chan)).coerceIn(0L, 999_999L)

    /**
     * Channel 99 takes the user's songs rated at or above the cutoff, sorted by id. For example,
     * ratings {105: 9, 102: 7, 103: 4} with cutoff 7 give [102, 105]. An empty result falls back
     * to all songs, so the list is never empty and the `%` by list.size in callers cannot divide
     * by zero.
     */
    private fun playlist(ch: Channel, uid: String, cutoff: Int): List<Song> {
        val ids = if (ch.chan == 99) ratings[uid]?.filter { it.value >= cutoff }?.keys?.sorted().orEmpty() else ch.songIds
        return ids.map { songs.getValue(it) }.ifEmpty { songs.values.toList() }
    }

    /**
     * The average covers every user's rating of the song, formatted with a dot decimal. Ratings 8
     * and 5 give "6.5", and a song with no ratings gives "".
     */
    private fun average(id: String): String =
        ratings.values.mapNotNull { it[id] }.let { if (it.isEmpty()) "" else String.format(Locale.US, "%.1f", it.average()) }

    /**
     * The cover path is relative. Joined to image_base it names /img/covers/<id>.jpg, which image
     * serves.
     */
    private fun songJson(s: Song, event: Long, elapsed: Long, uid: String) = mapOf("song_id" to s.id, "event" to event, "elapsed" to elapsed,
        "title" to s.title, "artist" to s.artist, "album" to s.album, "year" to s.year, "cover" to "covers/${s.id}.jpg",
        "rating" to average(s.id), "user_rating" to (ratings[uid]?.get(s.id)?.toString() ?: ""))

    /** Block [k] of [ch]: songs 3k..3k+2 of its timeline, their start ([elapsed][songJson]) in ms within the block. */
    private fun blockJson(ch: Channel, k: Long, uid: String, cutoff: Int): Map<String, Any> {
        // Song j of block k sits at timeline index 3k+j and is picked from the playlist by that
        // index modulo its size. For example, channel 1 at k = 60 gives indices 180 to 182, which
        // are songs 103, 104 and 106, with events 2_000_180 to 2_000_182 and elapsed 0, 20_000 and
        // 40_000.
        val list = playlist(ch, uid, cutoff)
        val first = k * perBlock
        val songMap = (0 until perBlock).associate { j ->
            j.toString() to songJson(list[((first + j) % list.size).toInt()], eventBase(ch.chan) + first + j, j * songMs, uid)
        }
        return mapOf("type" to "music", "length" to (blockMs / 1000).toString(), "url" to "${baseUrl}audio/${ch.chan}-$k.wav",
            "song" to songMap, "sched_time_millis" to epoch + k * blockMs,
            "event" to (eventBase(ch.chan) + first).toString(), "end_event" to (eventBase(ch.chan) + first + perBlock - 1).toString())
    }

    /**
     * The image base has no scheme, so it takes the scheme of whatever it is resolved against.
     */
    private val imageBase get() = "//127.0.0.1:$port/img/"

    /** Without [event]: the block on air now, cue = ms into it. With: the block holding that song, cue at its start + [elapsed] s. */
    private fun play(ch: Channel, event: Long?, elapsed: Long, bitrate: String, uid: String, cutoff: Int): Reply {
        val now = clock()
        // indexOf clamps an event from another channel's range into this channel's range 0 to
        // 999_999.
        val index = if (event != null) indexOf(ch.chan, event) else (now - epoch) / songMs
        val k = index / perBlock
        // With 20 s songs: at 3_630_000 ms after the epoch, the index is 181, the block k is 60
        // and the cue is 30_000. With event 2_000_184 on channel 1 and elapsed 5, the index is
        // 184, k is 61 and the cue is 1 × 20_000 + 5_000 = 25_000.
        val cue = if (event != null) (index % perBlock) * songMs + elapsed * 1000 else now - epoch - k * blockMs
        val end = epoch + (k + 1) * blockMs
        // The requested bitrate comes first, followed by "0" to "4" without duplicates. Each of
        // them is given a filename for this block.
        val bitrates = (listOf(bitrate) + (0..4).map { it.toString() }).distinct()
        return json(blockJson(ch, k, uid, cutoff) + mapOf("chan" to ch.chan, "bitrate" to bitrate, "cue" to cue, "expiration" to end,
            "filename" to bitrates.associateWith { "${ch.chan}-${k}_$it.wav" }, "image_base" to imageBase,
            "timeout_millis" to (end - now).coerceAtLeast(0L),
            "cache_ahead_timeout" to mapOf("0" to mapOf("timeout_millis" to blockMs, "cache_length_millis_max" to 1_800_000L * (level(users.values.find { it.id == uid }) + 1)))))
    }

    /** [length] minutes of blocks after the block holding event [max] (a song of this channel), else from the block on air. */
    private fun cache(ch: Channel, bitrate: String, length: Long, max: Long, uid: String, cutoff: Int): Reply {
        // If max/1_000_000 equals chan+1, max is this channel's event, and the cache starts at the
        // block after the one holding it. For example, channel 0 with max 1_000_184 gives index
        // 184, block 61, first block 62. Otherwise the cache starts from the block on air.
        val first = if (max / 1_000_000L == ch.chan + 1L) indexOf(ch.chan, max) / perBlock + 1 else (clock() - epoch) / blockMs
        // The block count is length minutes rounded up to whole blocks, with at least 1. With 60 s
        // blocks, length 5 gives 5 blocks and length 0 gives 1.
        val n = maxOf(1L, (length * 60_000L + blockMs - 1) / blockMs)
        val blocks = (0 until n).associate { it.toString() to blockJson(ch, first + it, uid, cutoff) }
        return json(mapOf("chan" to ch.chan, "bitrate" to bitrate, "start_event" to (eventBase(ch.chan) + first * perBlock).toString(),
            "end_event" to (eventBase(ch.chan) + (first + n) * perBlock - 1).toString(), "image_base" to imageBase,
            "length" to (n * blockMs / 1000).toInt(), "block" to blocks))
    }

    // ---- generated media ----

    /** A WAV (8 kHz mono 16-bit) of block "chan-k": one tone per song, its pitch set by the song's timeline index. */
    private fun audio(id: String): Reply {
        val parts = id.split('-')
        val chan = parts.getOrNull(0)?.toIntOrNull()
        val k = parts.getOrNull(1)?.toLongOrNull()
        // This rejects ids that are not exactly "chan-k", a negative k, an unknown channel and any
        // block marked lost by loseBlock.
        if (chan == null || k == null || k < 0 || parts.size != 2 || channels[chan] == null || id in lostBlocks) return notFound("block $id")
        val rate = 8000
        val perSong = songSeconds * rate
        val n = perSong * perBlock
        // The buffer holds a 44-byte header followed by 2 bytes per sample. At 20 s per song that
        // is 480_000 samples.
        val buf = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
        // The fmt chunk declares PCM (format 1), one channel, the sample rate, a byte rate of rate
        // × 2, a block align of 2 and 16 bits per sample.
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) {
            // The pitch is 220 + 55 × ((3k + song in block + chan) mod 8), which gives one of
            // eight tones from 220 to 605 Hz. For example, channel 1, k = 60, first song gives 181
            // mod 8 = 5, so 495 Hz. The pitch depends on position only, not on which song plays
            // there.
            val hz = 220.0 + 55.0 * ((k * perBlock + i / perSong + chan) % 8)
            buf.putShort((3000 * sin(2 * PI * hz * i / rate)).toInt().toShort())
        }
        return Reply(200, buf.array(), "audio/wav")
    }

    /**
     * These are widths in pixels. Covers are square, and slides are 9/16 as tall: lg is 640×360,
     * med 320×180 and sm 160×90.
     */
    private val imageSizes = mapOf("covers" to 200, "large" to 500, "lg" to 640, "med" to 320, "sm" to 160)

    /** covers|large/<song id>.jpg: a square cover; lg|med|sm/s<song id>.jpg: a 16:9 slide. Colours follow the song id. */
    private fun image(path: String): Reply {
        val parts = path.split('/')
        val w = imageSizes[parts[0]]
        val cover = parts[0] == "covers" || parts[0] == "large"
        // Cover ids are used as they stand, while slide ids lose a leading "s". So "med/s104.jpg"
        // is song 104, and "covers/s101.jpg" answers 404.
        val id = parts.getOrNull(1)?.removeSuffix(".jpg")?.let { if (cover) it else it.removePrefix("s") }
        if (w == null || parts.size != 2 || songs[id] == null) return notFound("image $path")
        val h = if (cover) w else w * 9 / 16
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        // The hue comes from the low byte of the id's hash, so each song keeps the same colours.
        // The oval's hue + 0.5 wraps around to the opposite side of the colour wheel.
        val hue = (id.hashCode() and 0xff) / 255f
        g.color = Color.getHSBColor(hue, 0.5f, 0.85f)
        g.fillRect(0, 0, w, h)
        g.color = Color.getHSBColor(hue + 0.5f, 0.6f, 0.45f)
        g.fillOval(w / 4, h / 4, w / 2, h / 2)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "jpg", out)
        return Reply(200, out.toByteArray(), "image/jpeg")
    }

    /** The song page (/embedded/song/<id>, /music/song/<id>): title, artist, album, rating and comments. */
    private fun page(id: String): Reply {
        // '&' is replaced first so that the entities added for '<' and '>' are not escaped again.
        // Quotes are left as they are, since the text goes only into element content.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val s = songs[id] ?: return Reply(404, "<html><body><h1>No song $id</h1></body></html>".toByteArray(), "text/html; charset=utf-8")
        val rows = comments[id].orEmpty().joinToString("") { "<li>${esc(it)}</li>" }
        val html = "<html><head><title>${esc(s.title)} - ${esc(s.artist)}</title></head><body><h1>${esc(s.title)}</h1>" +
            "<h2>${esc(s.artist)}</h2><p>${esc(s.album)} (${s.year})</p><p>Rating: ${average(id).ifEmpty { "none" }}</p><ul>$rows</ul></body></html>"
        return Reply(200, html.toByteArray(), "text/html; charset=utf-8")
    }
}

/** Runs the server alone: `[port]` (0 or none = any free port); prints its base URL. */
fun main(args: Array<String>) {
    // The server runs with the default 20 s songs. The port comes from the first argument, and a
    // missing or non-numeric argument means any free port.
    val s = ApiServer().start(args.firstOrNull()?.toIntOrNull() ?: 0)
    println(s.baseUrl)
    // Joining the current thread never returns, so the process keeps serving until it is killed.
    Thread.currentThread().join()
}
