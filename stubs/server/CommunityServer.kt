/*
 * Stand-in for the community backend that Online.kt talks to (Firebase's anonymous sign-up and
 * token refresh, and the Firestore REST documents API), which no machine here reaches. A small
 * working server on a local port with an in-memory store: sign-up and refresh hand out uid, idToken
 * and refreshToken; writes need a valid bearer token; documents are read by path, queried with
 * :runQuery (from one collection under a parent, where EQUAL, orderBy, limit, startAt cursor),
 * and written by :commit (update with currentDocument exists or not, delete, REQUEST_TIME and
 * increment transforms), inside :beginTransaction / :rollback when asked. A transaction whose
 * documents changed since it read them is refused with 409 ABORTED.
 *
 * Run it alone with: mvn -q test-compile exec:java -Dexec.mainClass=server.CommunityServerKt
 *   -Dexec.classpathScope=test -Dport=8089 -Ddaily=campaign:spin-003
 * (-Ddaily, optional, seeds today's daily/<day> document as kind:levelId).
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

class CommunityServer(port: Int = 0) {
    /** Document path ("levels/abc") to its fields, and to its version for transactions. */
    val docs = sortedMapOf<String, JSONObject>()
    private val versions = HashMap<String, Long>()
    private var version = 0L
    private val tokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()
    private val transactions = HashMap<String, HashMap<String, Long>>()
    private var lastTime = 0L
    private val http = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val url get() = "http://localhost:${http.address.port}"

    init {
        http.createContext("/") { ex -> synchronized(this) { answer(ex) } }
        http.start()
    }

    fun stop() = http.stop(0)

    /** Puts [fields] at [path] as a server-side write (for seeding). */
    @Synchronized fun put(path: String, fields: JSONObject) { docs[path] = fields; versions[path] = ++version }

    private class Failure(val status: Int, message: String) : Exception(message)

    private fun answer(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex.requestMethod, ex.requestURI.rawPath, query(ex.requestURI.rawQuery), ex.requestBody.bufferedReader().readText(),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
        } catch (e: Failure) {
            // Firestore's error body also carries a text status such as ABORTED; this stub sends
            // only the code and message.
            e.status to JSONObject().put("error", JSONObject().put("code", e.status).put("message", e.message)).toString()
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?) = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun route(method: String, path: String, params: Map<String, String>, body: String, bearer: String?): String {
        if (path == "/v1/accounts:signUp") return signUp(params).toString()
        if (path == "/v1/token") {
            val form = query(body)
            val uid = refreshTokens[form["refresh_token"]]
            if (params["key"].isNullOrBlank() || form["grant_type"] != "refresh_token" || uid == null) throw Failure(400, "INVALID_REFRESH_TOKEN")
            val r = signUp(params, uid)
            return JSONObject().put("id_token", r["idToken"]).put("refresh_token", r["refreshToken"]).put("user_id", uid).put("expires_in", "3600").toString()
        }
        val root = Regex("^/v1/(projects/[^/]+/databases/[^/]+/documents)([/:].*)?$").matchEntire(URLDecoder.decode(path, "UTF-8")) ?: throw Failure(404, "NOT_FOUND")
        val db = root.groupValues[1]
        val rest = root.groupValues[2].removePrefix("/")
        return when {
            method == "GET" -> {
                params["transaction"]?.let { read(it, rest) }
                document(db, rest, docs[rest] ?: throw Failure(404, "Document not found")).toString()
            }
            rest.endsWith(":runQuery") -> runQuery(db, rest.removeSuffix(":runQuery"), JSONObject(body).getJSONObject("structuredQuery")).toString()
            rest == ":beginTransaction" -> {
                uid(bearer)
                val id = UUID.randomUUID().toString()
                transactions[id] = HashMap()
                JSONObject().put("transaction", id).toString()
            }
            rest == ":rollback" -> { uid(bearer); transactions.remove(JSONObject(body).optString("transaction")); "{}" }
            rest == ":commit" -> { uid(bearer); commit(db, JSONObject(body)).toString() }
            else -> throw Failure(404, "NOT_FOUND")
        }
    }

    private fun signUp(params: Map<String, String>, uid: String = UUID.randomUUID().toString().replace("-", "").take(28)): JSONObject {
        if (params["key"].isNullOrBlank()) throw Failure(400, "API key not valid")
        val token = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        tokens[token] = uid
        refreshTokens[refresh] = uid
        return JSONObject().put("idToken", token).put("refreshToken", refresh).put("localId", uid).put("expiresIn", "3600")
    }

    /**
     * Tokens never expire here, even though sign-up reports expiresIn 3600, whereas Firebase ID
     * tokens lapse after an hour.
     */
    private fun uid(bearer: String?) = tokens[bearer] ?: throw Failure(401, "UNAUTHENTICATED")

    private fun read(transaction: String, path: String) {
        val seen = transactions[transaction] ?: throw Failure(400, "Invalid transaction")
        seen.putIfAbsent(path, versions[path] ?: 0L)
    }

    private fun document(db: String, path: String, fields: JSONObject) = JSONObject().put("name", "$db/$path").put("fields", fields)

    private fun runQuery(db: String, parent: String, q: JSONObject): JSONArray {
        val collection = q.getJSONArray("from").getJSONObject(0).getString("collectionId")
        val prefix = (if (parent.isEmpty()) "" else "$parent/") + "$collection/"
        var found = docs.entries.filter { it.key.startsWith(prefix) && '/' !in it.key.removePrefix(prefix) }
        // Only a single fieldFilter with op EQUAL is read; composite filters and the other
        // operators Firestore accepts are not handled.
        q.optJSONObject("where")?.getJSONObject("fieldFilter")?.let { f ->
            require(f.getString("op") == "EQUAL")
            val field = f.getJSONObject("field").getString("fieldPath")
            found = found.filter { it.value.optJSONObject(field)?.let { v -> compare(v, f.getJSONObject("value")) == 0 } == true }
        }
        // Only the first orderBy entry and the first cursor value are used.
        q.optJSONArray("orderBy")?.optJSONObject(0)?.let { o ->
            val field = o.getJSONObject("field").getString("fieldPath")
            val sign = if (o.optString("direction") == "DESCENDING") -1 else 1
            found = found.filter { it.value.has(field) }.sortedWith { a, b -> sign * compare(a.value.getJSONObject(field), b.value.getJSONObject(field)) }
            q.optJSONObject("startAt")?.let { cursor ->
                val at = cursor.getJSONArray("values").getJSONObject(0)
                // A cursor with no before flag counts as true here, so values equal to the cursor
                // are kept; Firestore treats a missing before as false.
                val before = cursor.optBoolean("before", true)
                found = found.filter { val c = sign * compare(it.value.getJSONObject(field), at); c > 0 || (c == 0 && before) }
            }
        }
        if (q.has("limit")) found = found.take(q.getInt("limit"))
        // When nothing matches, this returns an empty array, whereas Firestore answers with one
        // element that holds only readTime; results here also carry no readTime.
        return JSONArray(found.map { JSONObject().put("document", document(db, it.key, it.value)) })
    }

    /** Integers compare as numbers, every other value by its text (timestamps are fixed-width). */
    private fun compare(a: JSONObject, b: JSONObject): Int {
        val x = a.optString("integerValue").toLongOrNull()
        val y = b.optString("integerValue").toLongOrNull()
        return if (x != null && y != null) x.compareTo(y) else value(a).compareTo(value(b))
    }

    private fun value(v: JSONObject) = v.keys().asSequence().firstOrNull()?.let { v.get(it).toString() }.orEmpty()

    private fun commit(db: String, body: JSONObject): JSONObject {
        val tx = body.optString("transaction").takeIf { it.isNotEmpty() }
        if (tx != null) {
            val seen = transactions.remove(tx) ?: throw Failure(400, "Invalid transaction")
            if (seen.any { (path, at) -> (versions[path] ?: 0L) != at }) throw Failure(409, "ABORTED")
        }
        val writes = body.getJSONArray("writes")
        val now = time()
        val staged = LinkedHashMap<String, JSONObject?>()
        for (i in 0 until writes.length()) {
            val w = writes.getJSONObject(i)
            val path = (w.optString("delete").ifEmpty { w.getJSONObject("update").getString("name") }).removePrefix("$db/")
            val current = if (path in staged) staged[path] else docs[path]
            w.optJSONObject("currentDocument")?.let {
                if (it.getBoolean("exists") && current == null) throw Failure(404, "No document to update")
                if (!it.getBoolean("exists") && current != null) throw Failure(409, "Document already exists")
            }
            if (w.has("delete")) { staged[path] = null; continue }
            // Any updateMask is ignored, so the write replaces the whole document, whereas
            // Firestore with a mask changes only the listed fields.
            val fields = JSONObject(w.getJSONObject("update").optJSONObject("fields")?.toString() ?: "{}")
            val transforms = w.optJSONArray("updateTransforms") ?: JSONArray()
            for (k in 0 until transforms.length()) {
                val t = transforms.getJSONObject(k)
                val field = t.getString("fieldPath")
                // Only REQUEST_TIME and integer increments are served here; other transforms
                // Firestore offers, such as array unions, get a 400.
                when {
                    t.optString("setToServerValue") == "REQUEST_TIME" -> fields.put(field, JSONObject().put("timestampValue", now))
                    t.has("increment") -> {
                        val old = current?.optJSONObject(field)?.optString("integerValue")?.toLongOrNull() ?: 0L
                        val by = t.getJSONObject("increment").getString("integerValue").toLong()
                        fields.put(field, JSONObject().put("integerValue", (old + by).toString()))
                    }
                    else -> throw Failure(400, "Unsupported transform")
                }
            }
            staged[path] = fields
        }
        staged.forEach { (path, fields) -> if (fields == null) { docs.remove(path); versions[path] = ++version } else put(path, fields) }
        // Each write result lacks the transformResults that Firestore returns for transformed
        // fields.
        return JSONObject().put("commitTime", now).put("writeResults", JSONArray(List(writes.length()) { JSONObject().put("updateTime", now) }))
    }

    /** A fixed-width UTC time that grows with every call, so createdAt orders and pages exactly. */
    private fun time(): String {
        lastTime = maxOf(lastTime + 1, Instant.now().let { it.epochSecond * 1_000_000 + it.nano / 1000 })
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC)
            .format(Instant.ofEpochSecond(lastTime / 1_000_000, lastTime % 1_000_000 * 1000))
    }
}

/** Starts the server on -Dport (default 8089); -Ddaily=kind:levelId seeds today's daily course. */
fun main() {
    val server = CommunityServer(System.getProperty("port")?.toInt() ?: 8089)
    System.getProperty("daily")?.let { daily ->
        server.put("daily/" + LocalDate.now(ZoneOffset.UTC), JSONObject()
            .put("kind", JSONObject().put("stringValue", daily.substringBefore(':')))
            .put("levelId", JSONObject().put("stringValue", daily.substringAfter(':'))))
    }
    println("Community stand-in on ${server.url}")
}
