/*
 * Wraps a Firestore REST backend for community courses: it signs the device in anonymously, lists,
 * looks up and publishes courses, and records leaderboard times, votes and reports. Every HTTP
 * call goes through req, which turns 404 into an empty object and other non-2xx codes into errors
 * with user-facing messages. identity caches the bearer token, uid and refresh token in shared
 * preferences, and each write method calls it first so that uid is set. Read paths parse documents
 * with parse, which rejects malformed grids, and then decorate adds rating counts and moderation
 * flags. Writes go through commit, and submit and vote wrap their read-then-write in a server
 * transaction.
 */
package com.soltazo.spinshift

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Online(private val ctx: Context) {
  private val prefs = ctx.getSharedPreferences("spinshift_native_online", Context.MODE_PRIVATE)
  private val key = ctx.assets.open("firebase-key.txt").bufferedReader().use { it.readText().trim() }
  /** The "server" setting points all three roots at another host (a local stand-in); unset, Google's stay. */
  private val server = prefs.getString("server", null)
  private val base = "${server ?: "https://firestore.googleapis.com"}/v1/projects/example-project/databases/(default)/documents"
  private val dbName = "projects/example-project/databases/(default)/documents"
  /**
   * Token, expiry and refresh token start from preferences so a restarted app reuses the previous
   * sign-in; an empty token makes identity fetch a new one.
   */
  private var token = prefs.getString("token", "").orEmpty()
  private var expires = prefs.getLong("expires", 0)
  var uid = prefs.getString("uid", "").orEmpty(); private set
  private var refresh = prefs.getString("refresh", "").orEmpty()
  private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
  /**
   * Returns a JSONArray when the body starts with '[' (runQuery responses), an empty JSONObject
   * for a blank body or a 404, and otherwise a JSONObject; callers cast the result to the shape
   * they expect.
   */
  private fun req(url: String, method: String = "GET", body: String? = null, auth: String? = null, content: String = "application/json"): Any {
    val c = URL(url).openConnection() as HttpURLConnection
    c.requestMethod = method; c.connectTimeout = 7000; c.readTimeout = 9000
    c.setRequestProperty("Accept", "application/json")
    if (auth != null) c.setRequestProperty("Authorization", "Bearer $auth")
    // The body must be written before responseCode is read, because reading the status sends the
    // request.
    if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", content); c.outputStream.use { it.write(body.toByteArray()) } }
    try {
      val status = c.responseCode
      // A missing document reads as an empty object.
      if (status == 404) return JSONObject()
      if (status !in 200..299) error(when(status){403->"Permission denied."; 409->"Another update arrived. Try again."; else->"Online request failed ($status)."})
      val text = c.inputStream.bufferedReader().use { it.readText() }
      return if (text.startsWith("[")) JSONArray(text) else if (text.isBlank()) JSONObject() else JSONObject(text)
    } finally { c.disconnect() }
  }
  @Synchronized private fun identity(): String {
    // The cached token is reused until one minute before expiry: if expires is 3,600,000 ms after
    // sign-in, renewal starts at 3,540,000.
    if (token.isNotEmpty() && System.currentTimeMillis() < expires - 60000) return token
    // With a refresh token it renews through the token endpoint using a form-encoded body; without
    // one it creates a new anonymous account, which yields a new uid. A failed refresh is rethrown
    // as a reconnect message rather than falling back to a new sign-up.
    val r = if (refresh.isNotEmpty()) try { req("${server ?: "https://securetoken.googleapis.com"}/v1/token?key=${enc(key)}","POST","grant_type=refresh_token&refresh_token=${enc(refresh)}",content="application/x-www-form-urlencoded") as JSONObject } catch (e: Exception) { throw IllegalStateException("Couldn't restore your online account. Reconnect and retry.", e) }
      else req("${server ?: "https://identitytoolkit.googleapis.com"}/v1/accounts:signUp?key=${enc(key)}","POST",JSONObject().put("returnSecureToken",true).toString()) as JSONObject
    // The two endpoints spell their fields differently (idToken, localId, refreshToken versus
    // id_token, user_id, refresh_token), so each read falls back to the other spelling.
    token = r.optString("idToken", r.optString("id_token")); uid = r.optString("localId", r.optString("user_id"))
    refresh = r.optString("refreshToken", r.optString("refresh_token"))
    // The lifetime arrives as a string of seconds and defaults to "3600", which gives now plus
    // 3,600,000 ms.
    expires = System.currentTimeMillis() + 1000 * r.optString("expiresIn", r.optString("expires_in", "3600")).toLong()
    check(token.isNotEmpty() && uid.isNotEmpty()) { "Sign-in response invalid" }
    // Saved only after the check passes, so an invalid response never overwrites the stored
    // sign-in.
    prefs.edit().putString("token", token).putString("uid", uid).putString("refresh", refresh).putLong("expires", expires).apply()
    return token
  }
  /**
   * Integers are sent as strings, as the REST value format requires.
   */
  private fun str(v: String) = JSONObject().put("stringValue", v); private fun num(v: Int) = JSONObject().put("integerValue", v.toString()); private fun bool(v: Boolean) = JSONObject().put("booleanValue", v)
  private fun arr(x: Int,y: Int) = JSONObject().put("arrayValue", JSONObject().put("values", JSONArray().put(num(x)).put(num(y))))
  /**
   * Missing fields read as an empty string, 0 or false instead of throwing.
   */
  private fun JSONObject.stringField(k: String) = optJSONObject(k)?.optString("stringValue").orEmpty(); private fun JSONObject.intField(k: String) = optJSONObject(k)?.optString("integerValue")?.toIntOrNull() ?: 0; private fun JSONObject.boolField(k: String) = optJSONObject(k)?.optBoolean("booleanValue") ?: false
  /**
   * Unlike the field readers, point throws when the array is missing or short; parse catches that
   * and returns null.
   */
  private fun JSONObject.point(k: String): Pair<Int,Int> { val a=getJSONObject(k).getJSONObject("arrayValue").getJSONArray("values"); return a.getJSONObject(0).getString("integerValue").toInt() to a.getJSONObject(1).getString("integerValue").toInt() }
  /**
   * Accepts only grids with each side in 4..20 whose cells string has exactly width*height digits
   * from 0 to 4, with start and goal inside the grid, on '0' cells and distinct. For example, a
   * 5x4 grid needs 20 characters, and start (2,1) checks cells[1*5+2], which is cells[7].
   */
  private fun parse(doc: JSONObject): Course? = try { val f=doc.getJSONObject("fields"); val s=f.point("start"); val g=f.point("goal"); val c=Course(doc.getString("name").substringAfterLast('/'),f.stringField("title"),f.intField("width"),f.intField("height"),f.stringField("cells"),s.first,s.second,g.first,g.second,0,f.stringField("owner")); if(c.width !in 4..20||c.height !in 4..20||c.cells.length!=c.width*c.height||!c.cells.all{it in '0'..'4'}||c.startX !in 0 until c.width||c.startY !in 0 until c.height||c.goalX !in 0 until c.width||c.goalY !in 0 until c.height||c.cells[c.startY*c.width+c.startX]!='0'||c.cells[c.goalY*c.width+c.goalX]!='0'||(c.startX==c.goalX&&c.startY==c.goalY)) null else c } catch (e: Exception) { null }
  private fun get(path: String, auth: String? = null, transaction: String? = null) = req("$base/$path${transaction?.let{"?transaction=${enc(it)}"}.orEmpty()}", auth=auth) as JSONObject
  private fun JSONObject.fields() = optJSONObject("fields") ?: JSONObject()
  /**
   * Makes two extra reads per course. A course counts as under review only when its rating flags
   * it and moderation hasn't approved it; a hidden or removed state hides it regardless of votes.
   */
  private fun decorate(c: Course): CommunityCourse { val r=get("ratings/${c.id}").fields(); val m=get("moderation/${c.id}").fields(); val s=m.stringField("state"); return CommunityCourse(c,r.intField("up"),r.intField("down"),r.boolField("review")&&s!="approved",s in listOf("hidden","removed")) }
  /**
   * IDs must be exactly 20 alphanumeric characters, which is the form publish generates.
   */
  fun lookup(id: String): CommunityCourse { require(Regex("[A-Za-z0-9]{20}").matches(id)) { "Invalid course ID" }; val course = parse(get("levels/${id}")) ?: error("Course not found"); return decorate(course).also { check(!it.hidden&&!it.review) { "Course is under review" } } }
  private fun query(parent: String, collection: String, sort: String, limit: Int = 20, after: String? = null): List<JSONObject> {
    // createdAt sorts newest first; any other field sorts ascending, so for ticks the fastest
    // times come first.
    val s=JSONObject().put("from",JSONArray().put(JSONObject().put("collectionId",collection))).put("orderBy",JSONArray().put(JSONObject().put("field",JSONObject().put("fieldPath",sort)).put("direction",if(sort=="createdAt")"DESCENDING" else "ASCENDING"))).put("limit",limit)
    // The cursor is the createdAt timestamp of the previous page's last document; before=false
    // starts just after it, so that document isn't repeated.
    after?.let { s.put("startAt", JSONObject().put("values", JSONArray().put(JSONObject().put("timestampValue", it))).put("before", false)) }
    return run(parent, JSONObject().put("structuredQuery", s))
  }
  private fun run(parent: String, q: JSONObject): List<JSONObject> {
    val r = req("$base${parent}:runQuery", "POST", q.toString()) as JSONArray
    // Result entries that carry no document are dropped.
    return (0 until r.length()).mapNotNull { r.optJSONObject(it)?.optJSONObject("document") }
  }
  data class Page(val courses: List<CommunityCourse>, val next: String?)
  /**
   * A next cursor is set only when a full page came back, so a short page ends paging. Filtering
   * runs after the limit, so a page can hold fewer than size courses and still have a next cursor.
   */
  fun browsePage(after: String? = null, size: Int = 20) = query("", "levels", "createdAt", size, after).let { d -> Page(d.mapNotNull(::parse).map(::decorate).filter { !it.review && !it.hidden }, d.takeIf { it.size>=size }?.last()?.optJSONObject("fields")?.optJSONObject("createdAt")?.optString("timestampValue")?.takeIf{it.isNotEmpty()}) }
  fun browse() = browsePage().courses
  /**
   * identity runs first so that uid is set for the owner filter. Up to 50 results are sorted
   * locally by their createdAt string, newest first, and documents that fail parse are dropped.
   */
  fun mine(): List<CommunityCourse> { identity(); return run("", JSONObject().put("structuredQuery",JSONObject().put("from",JSONArray().put(JSONObject().put("collectionId","levels"))).put("where",JSONObject().put("fieldFilter",JSONObject().put("field",JSONObject().put("fieldPath","owner")).put("op","EQUAL").put("value",str(uid)))).put("limit",50))).sortedByDescending { it.optJSONObject("fields")?.optJSONObject("createdAt")?.optString("timestampValue")?: "" }.mapNotNull(::parse).map(::decorate) }
  /**
   * Day keys are UTC ISO dates; an unknown kind or a blank levelId yields null.
   */
  fun daily(day: String = LocalDate.now(ZoneOffset.UTC).toString()): DailyCourse? { val f=get("daily/$day").fields(); val kind=f.stringField("kind"); val id=f.stringField("levelId"); return if(kind in listOf("campaign","community")&&id.isNotBlank()) DailyCourse(day,kind,id) else null }
  /**
   * Each label uses the first six characters of the score document's id, uppercased. Entries are
   * sorted by ticks and then by bumps, so among equal times the one with fewer bumps ranks higher.
   */
  fun scores(id: String): List<RankedTime> = query("/leaderboards/$id","scores","ticks",50).map { d -> val f=d.fields(); RankedTime("Rotor ${d.getString("name").substringAfterLast('/').take(6).uppercase()}",f.intField("ticks"),f.intField("bumps")) }.sortedWith(compareBy<RankedTime>{it.ticks}.thenBy{it.bumps})
  /**
   * Replaces the document's fields and sets the stamp field to server time. mustExist=false makes
   * the commit fail if the document already exists, true makes it fail if the document is absent,
   * and null skips the check.
   */
  private fun write(path: String, fields: JSONObject, stamp: String = "updatedAt", mustExist: Boolean? = null): JSONObject { val w=JSONObject().put("update",JSONObject().put("name","$dbName/$path").put("fields",fields)).put("updateTransforms",JSONArray().put(JSONObject().put("fieldPath",stamp).put("setToServerValue","REQUEST_TIME"))); mustExist?.let{w.put("currentDocument",JSONObject().put("exists",it))}; return w }
  private fun commit(writes: JSONArray, auth: String, transaction: String? = null) { req("$base:commit","POST",JSONObject().put("writes",writes).apply{transaction?.let{put("transaction",it)}}.toString(),auth) }
  fun publish(c: Course): String { val auth=identity(); val id=UUID.randomUUID().toString().replace("-","").take(20); val f=JSONObject().put("title",str(c.title.trim())).put("width",num(c.width)).put("height",num(c.height)).put("cells",str(c.cells)).put("start",arr(c.startX,c.startY)).put("goal",arr(c.goalX,c.goalY)).put("owner",str(uid)).put("schema",num(1)); commit(JSONArray().put(write("levels/$id",f,"createdAt",false)),auth); return id }
  /**
   * Keeps only a personal best: if the stored time is faster, or equal with no more bumps, the
   * transaction is rolled back. With 300 ticks and 2 bumps stored, a new 300/3 is rolled back,
   * while 300/1 replaces it.
   */
  fun submit(id: String, ticks: Int, bumps: Int) { require(ticks in 1..216000&&bumps in 0..99); val auth=identity(); val path="leaderboards/$id/scores/$uid"; val tx=(req("$base:beginTransaction","POST","{}",auth) as JSONObject).getString("transaction"); val old=get(path,auth,tx).fields(); if(old.has("ticks")&&(old.intField("ticks")<ticks||(old.intField("ticks")==ticks&&old.intField("bumps")<=bumps))){req("$base:rollback","POST",JSONObject().put("transaction",tx).toString(),auth);return}; commit(JSONArray().put(write(path,JSONObject().put("ticks",num(ticks)).put("bumps",num(bumps)))),auth,tx) }
  /**
   * Reads the tally and this user's previous vote in one transaction and adjusts the counts by the
   * difference, so switching from -1 to 1 adds one up and removes one down. A repeated vote is
   * rolled back. review is true when down is at least 5 and at least twice up: up 2 with down 5
   * flags the course, but up 3 with down 5 does not.
   */
  fun vote(id: String, value: Int) { require(value==1||value==-1); val auth=identity(); val rpath="ratings/$id"; val vpath="$rpath/votes/$uid"; val tx=(req("$base:beginTransaction","POST","{}",auth) as JSONObject).getString("transaction"); val rating=get(rpath,auth,tx).fields(); val old=get(vpath,auth,tx).fields().intField("value"); if(old==value){req("$base:rollback","POST",JSONObject().put("transaction",tx).toString(),auth);return}; val up=rating.intField("up")+(if(value==1)1 else 0)-(if(old==1)1 else 0); val down=rating.intField("down")+(if(value==-1)1 else 0)-(if(old==-1)1 else 0); commit(JSONArray().put(write(vpath,JSONObject().put("value",num(value)))).put(write(rpath,JSONObject().put("up",num(up)).put("down",num(down)).put("review", bool(down>=5&&down>=up*2)).put("lastVoter",str(uid)))),auth,tx) }
  /**
   * mustExist=false allows one report per user per course, so a second report from the same uid
   * fails.
   */
  fun report(id: String, reason: String) { val auth=identity(); commit(JSONArray().put(write("levels/$id/reports/$uid",JSONObject().put("reason",str(reason)),"createdAt",false)),auth) }
  /**
   * Only the level document is deleted; its ratings and moderation documents are left as they are.
   */
  fun remove(id: String) { val auth=identity(); commit(JSONArray().put(JSONObject().put("delete","$dbName/levels/$id")),auth) }
}
