/*
 * The launcher Activity. It builds every screen in code with the Design.kt helpers: the level map
 * with the three chapters and this week's flights, the race screen (RaceView) and its results, the
 * workshop shelf and editor, ghost races, the garage, friend duels and settings. Progress (medals,
 * kept runs and settings) lives in SharedPreferences; SpinAds follows the Activity's lifecycle and
 * is told about each screen.
 */
package com.soltazo.spinshift

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.compose.DrawerPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Activity that swaps whole screens: each screen function rebuilds the content view from scratch,
 * and coroutine results check the generation counter so they only touch the screen they were
 * started for.
 */
class MainActivity : Activity() {
    /**
     * Name of the screen being shown, set by page() and by workshop(), which skips page().
     */
    var screen = ""
    /**
     * Increases by one each time a screen is built. fetch() and OnlinePageLoad receive the value
     * current at launch, so a reply arriving after the user has moved on can be recognised as
     * stale.
     */
    var generation = 0
    var previousUid: String? = null
    var preview: Match? = null
    /**
     * race() reads whatever is stored here whenever any race starts. The ghost list sets it; the
     * workshop test and the community race set it to null before starting.
     */
    var raceGhost: RaceRun? = null
    /**
     * The reserved duel attempt. quit() and finished() copy it and clear it before reporting, so
     * an attempt is finished at most once.
     */
    var ticket: Ticket? = null
    /**
     * Receives the callback that panel() hands out on the home screen.
     */
    var drawer: ((DrawerPage) -> Unit)? = null
    lateinit var prefs: SharedPreferences
    lateinit var ads: SpinAds
    lateinit var kit: SoltazoIdKit
    lateinit var duels: FriendRace
    lateinit var drafts: DraftStore
    /**
     * Lazy, so the community client is only created on the first online request.
     */
    private val online by lazy { Online(this) }
    /**
     * MainScope runs on the main thread, so continuations may touch views directly; it is
     * cancelled in onDestroy together with every job launched on it.
     */
    private val scope = MainScope()
    /**
     * Course chosen for duels. Its chapter also selects the backdrop theme of every page, so
     * setting it before starting a race changes that race's backdrop.
     */
    private var hubCourse = Campaign.courses[0]
    /**
     * Kept so updateBadge() can rewrite the label later; it stays null until home() has built the
     * button.
     */
    private var duelButton: TextView? = null
    private var playerCard: TextView? = null

    /**
     * Order matters: prefs must exist before Motion and Sfx read settings, and kit must exist
     * before FriendRace takes kit.id. home() draws the first screen before the player observer
     * starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("spinshift-native", MODE_PRIVATE)
        Motion.frozen = prefs.getBoolean("reduceMotion", false)
        Sfx.init(this)
        // A lambda rather than a value, so each sound reads the current setting and a toggle in
        // settings() applies at once.
        Sfx.enabled = { prefs.getBoolean("sound", true) }
        ads = SpinAds(this)
        kit = SoltazoIdKit(this)
        duels = FriendRace(getSharedPreferences("spinshift-duels", MODE_PRIVATE), Campaign.courses, kit.id)
        drafts = DraftStore(this)
        home()
        // The observer is invoked inside the scope, so it is cancelled with the Activity.
        scope.launch { PlayerObserver(kit, this@MainActivity)() }
    }

    override fun onResume() { super.onResume(); ads.resume() }
    override fun onPause() { ads.pause(); super.onPause() }
    /**
     * The scope is cancelled after the ads, so no pending result lands on a destroyed Activity.
     */
    override fun onDestroy() { ads.destroy(); scope.cancel(); super.onDestroy() }

    /** Starts a screen: a new generation, a backdrop and a column; SpinAds gets its name. */
    private fun page(name: String, heading: String? = null, scroll: Boolean = true): LinearLayout {
        // Set before generation++ so both describe the new screen when any later check runs.
        screen = name
        generation++
        val list = vertical().apply { setPadding(dp(16), dp(12), dp(16), dp(24)) }
        val frame = FrameLayout(this)
        frame.addView(Backdrop(this, Themes.all[hubCourse.chapter].wall))
        // The race page passes scroll = false. A FrameLayout child with default parameters fills
        // the frame, which gives RaceView's weighted height room; inside a ScrollView the column
        // would be measured without a height limit.
        frame.addView(if (scroll) ScrollView(this).apply { addView(list) } else list)
        // Replaces the previous screen entirely, detaching its views.
        setContentView(frame)
        if (heading != null) {
            val top = horizontal()
            top.addView(roundButton("back", description = "Back") { home() }, LinearLayout.LayoutParams(dp(48), dp(48)))
            top.space(12)
            top.addView(title(heading, 26f))
            list.addView(top)
            list.space(12)
        }
        // Called after the heading is in place; the caller fills the returned column afterwards.
        ads.surface(name, list)
        return list
    }

    /**
     * The plain form forwards to the extension. The JvmName is needed because both compile to a
     * method taking (LinearLayout, String) on this class.
     */
    fun note(v: LinearLayout, text: String) = v.note(text)
    @JvmName("noteIn") fun LinearLayout.note(text: String) {
        addView(label(text, 15f, 0xFFFFF6E3.toInt()).apply { setPadding(0, dp(6), 0, dp(6)) })
    }

    /**
     * Same pairing as note(); the JvmName keeps the two JVM signatures apart.
     */
    fun control(v: LinearLayout, label: String, primary: Boolean = false, click: () -> Unit) = v.control(label, primary, click)
    @JvmName("controlIn") fun LinearLayout.control(label: String, primary: Boolean = false, click: () -> Unit) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height, followed by an
        // 8 dp gap.
        addView(action(label, primary, click), LinearLayout.LayoutParams(-1, -2))
        space(8)
    }

    fun LinearLayout.coursePanel(course: Course) {
        val panel = darkCard()
        panel.addView(kicker(Themes.of(course).name.uppercase()))
        panel.addView(title(course.title, 20f))
        panel.addView(CoursePreview(this@MainActivity, course, true), LinearLayout.LayoutParams(-1, dp(150)))
        addView(panel)
        space(10)
    }

    fun darkCard() = card(0xFF0E5049.toInt(), 0xFF112826.toInt())

    /**
     * Minutes, seconds and hundredths from engine ticks. At a rate of 60 ticks a second, 3725
     * ticks gives 3725/60/60 = 1, 62 % 60 = 2, and 5 * 100 / 60 = 8, so "1:02.08".
     */
    fun clock(ticks: Int) = "%d:%02d.%02d".format(ticks / Engine.HZ / 60, ticks / Engine.HZ % 60, ticks % Engine.HZ * 100 / Engine.HZ)

    /**
     * Uses the absolute difference, so argument order does not matter and the sign is always "+".
     */
    fun gap(a: RaceResult, b: RaceResult) = "+" + clock(abs(a.ticks - b.ticks))

    /**
     * 0 when the course has never been won in campaign mode.
     */
    private fun medal(c: Course) = prefs.getInt("medal:${c.id}", 0)

    /**
     * Combines every campaign medal with every stored weekly medal, whatever its week. Each value
     * under the weekly prefix is read as an Int.
     */
    private fun xp() = FlightProgress.xp(Campaign.courses.map(::medal), prefs.all.filterKeys { it.startsWith("weekly-medal:") }.values.map { it as Int })

    fun home() {
        val v = page("home")
        val top = horizontal()
        top.addView(title("SpinShift", 30f), LinearLayout.LayoutParams(0, -2, 1f))
        // The panel's first callback stores the drawer opener; the second opens the duel hub.
        top.addView(panel(kit, { drawer = it }, { raceHub() }))
        v.addView(top)
        playerCard = label("", 14f, 0xFFFFF6E3.toInt()).also { v.addView(it) }
        // Must follow creation of playerCard, since publishCard() writes through that field.
        publishCard()
        v.addView(HeroDiorama(this, Themes.all[0]), LinearLayout.LayoutParams(-1, dp(120)))
        val medals = Campaign.courses.map(::medal)
        val xp = xp()
        val stats = horizontal()
        stats.addView(ProgressRing(this, medals.sum(), 108, "stars"), LinearLayout.LayoutParams(dp(110), dp(110)))
        stats.addView(vertical().apply {
            addView(title("Level ${FlightProgress.level(xp)}", 24f))
            addView(label("$xp XP", 15f, 0xFFFFF6E3.toInt()))
            // Chapters are fixed blocks of 12 medals, for example chapter 2 sums medals[12..23],
            // so Campaign.courses needs at least 36 entries.
            addView(ChapterBars(this@MainActivity, (0..2).map { ch -> medals.subList(ch * 12, ch * 12 + 12).sum() }, 36, listOf("1", "2", "3")), LinearLayout.LayoutParams(-1, dp(90)))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        v.addView(stats)
        v.addView(kicker("THIS WEEK'S FLIGHTS"))
        // Read once, so the course picks and the weekly keys below use the same instant.
        val now = System.currentTimeMillis()
        val flights = card()
        FlightProgress.courseIndices(now).forEach { i ->
            val c = Campaign.courses[i]
            val stars = prefs.getInt(FlightProgress.weeklyKey(now, c.id), 0)
            flights.addView(rowAction(c.title, "$stars of 3 stars this week", "${i + 1}") { start(c, "weekly") })
        }
        v.addView(flights)
        // Index of the first course without a medal, or -1 when all have one; then no node gets
        // the highlight.
        val next = medals.indexOfFirst { it == 0 }
        for (ch in 0..2) {
            v.space(12)
            v.addView(kicker("CHAPTER ${ch + 1} · ${Themes.all[ch].name.uppercase()}"))
            for (row in 0..1) {
                val line = horizontal()
                for (k in 0..5) {
                    // Six nodes a row, two rows a chapter. For chapter index 1, row 1, k 3: 12 + 6
                    // + 3 = 15, shown as level 16.
                    val i = ch * 12 + row * 6 + k
                    val c = Campaign.courses[i]
                    line.addView(LevelNode(this, i + 1, medals[i], medals[i] > 0, i == next, Themes.of(c)).apply {
                        // hubCourse is set first so the race page's backdrop and any later duel
                        // use this course.
                        setOnClickListener { hubCourse = c; start(c, "campaign") }
                    }, LinearLayout.LayoutParams(0, dp(76), 1f))
                }
                v.addView(line)
            }
        }
        v.space(12)
        v.control("Workshop") { shelf() }
        v.control("Community") { community() }
        v.control("Garage") { garage() }
        v.control("Ghost races") { races() }
        // Built with action() rather than control() so the view can be kept for the badge.
        v.addView(action("Friend duels") { inbox(false) }.also { duelButton = it }, LinearLayout.LayoutParams(-1, -2))
        v.space(8)
        v.control("Settings") { settings() }
        // Runs after duelButton is set; otherwise it would return early.
        updateBadge()
    }

    fun start(course: Course, mode: String) = race(course, mode, false)

    /**
     * shield is true only on the rewarded retry, which calls practiceShield() on the fresh engine.
     */
    private fun race(course: Course, mode: String, shield: Boolean) {
        val v = page("race", scroll = false)
        val ghost = raceGhost
        val engine = Engine(course)
        if (shield) engine.practiceShield()
        val top = horizontal()
        val meter = HealthMeter(this)
        val time = title(clock(0), 20f)
        top.addView(roundButton("back", description = "Quit race") { quit(course, mode) }, LinearLayout.LayoutParams(dp(48), dp(48)))
        top.addView(meter, LinearLayout.LayoutParams(dp(120), dp(40)))
        top.addView(time)
        v.addView(top)
        // The per-frame callback refreshes health and clock; the end callback receives the engine
        // and the recorded input bytes.
        v.addView(RaceView(this, engine, ghost, { meter.update(it.health); time.text = clock(it.ticks) }) { e, bytes -> finished(course, mode, e, bytes) },
            LinearLayout.LayoutParams(-1, 0, 1f))
        // Duels get no restart button, so the reserved attempt cannot be replayed.
        if (mode != "duel") v.control("Restart") { race(course, mode, shield) }
        Sfx.play(Sfx.GO)
    }

    /** Leaving a duel forfeits the reserved attempt; any other race just goes back. */
    private fun quit(course: Course, mode: String) {
        // Cleared before use so a second quit or end event finds no ticket.
        val t = ticket
        ticket = null
        when {
            // Quitting a duel reports an empty input record, then shows the saving page for that
            // match.
            mode == "duel" && t != null -> { duels.finish(t, byteArrayOf()); finishSync(t.match) }
            mode == "workshop" -> workshop(course)
            else -> home()
        }
    }

    private fun finished(course: Course, mode: String, e: Engine, bytes: ByteArray) {
        // Reported before the duel check, so ads hear of every finished race in every mode.
        ads.completed()
        val t = ticket
        ticket = null
        if (mode == "duel" && t != null) {
            duels.finish(t, bytes)
            ads.interstitialThen { finishSync(t.match) }
            return
        }
        // Uses the player's tag, or "Rotor" before sign-in, passed through GhostRace.cleanName.
        val run = RaceRun(course, GhostRace.cleanName(kit.id.player.value?.tag ?: "Rotor"), bytes)
        ads.interstitialThen { results(course, mode, e, run) }
    }

    private fun results(course: Course, mode: String, e: Engine, run: RaceRun) {
        val v = page("result")
        // A loss always yields 0 stars; only a win computes stars from the bump count.
        val won = e.status == EngineStatus.WON
        val stars = if (won) FlightProgress.medal(e.bumps) else 0
        // Campaign medals are saved only for a campaign win, passing the stored value and the new
        // stars to FlightProgress.improve.
        if (won && mode == "campaign") prefs.edit().putInt("medal:${course.id}", FlightProgress.improve(medal(course), stars)).apply()
        // The week key uses the time the results show, not the time the race started.
        val week = FlightProgress.weeklyKey(System.currentTimeMillis(), course.id)
        if (won && mode == "weekly") prefs.edit().putInt(week, FlightProgress.improve(prefs.getInt(week, 0), stars)).apply()
        // keep() returns the updated list and whether this run set a record; the list is saved in
        // full.
        val (kept, record) = RaceBook.keep(book(), run)
        saveBook(kept)
        if (record) Sfx.play(Sfx.RECORD)
        v.addView(ResultsHero(this, won, stars, if (won) "Course clear!" else "Rotor down"), LinearLayout.LayoutParams(-1, dp(240)))
        v.addView(title(if (won) "${clock(e.ticks)} · ${e.bumps} bumps" + (if (record) " · new record" else "") else "Out of health", 20f).apply { gravity = Gravity.CENTER })
        // Only won community and daily races post a time, through fetch, so the note appears only
        // if this page is still current.
        if (won && (mode == "community" || mode == "daily")) fetch(v, { submit(course.id, e.ticks, e.bumps) }) { v.note("Time posted to the leaderboard.") }
        if (mode == "ghost") RaceBook.find(kept, GhostRace.key(course))?.let { v.note("Against the ghost: " + RaceBook.outcome(it).name.lowercase()) }
        v.space(10)
        // indexOf gives -1 for a course outside the campaign, making next 0, but the button also
        // needs a campaign win, and after the last course next is out of range.
        val next = Campaign.courses.indexOf(course) + 1
        if (won && mode == "campaign" && next in Campaign.courses.indices) v.control("Next course", true) { start(Campaign.courses[next], mode) }
        v.control("Retry") { start(course, mode) }
        // Hidden until the availability callback reports that an ad is ready.
        val reward = action("Retry with a shield (ad)") {
            // A completed ad restarts the same course with the shield; a failure adds a note
            // instead.
            ads.reward({ race(course, mode, true) }, { v.note("No ad is ready right now.") })
        }.apply { visibility = View.GONE }
        v.addView(reward, LinearLayout.LayoutParams(-1, -2))
        ads.rewardAvailability { reward.visibility = if (it) View.VISIBLE else View.GONE }
        v.space(8)
        if (won) v.control("Share run") { share(GhostRace.encode(run)) }
        if (mode == "workshop") v.control("Back to editor") { workshop(course) }
        else if (course.id.startsWith("spin-")) v.control("Challenge a friend") { hubCourse = course; raceHub() }
        v.control("Home") { home() }
    }

    private fun share(code: String) = startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "Race my ghost in SpinShift: $code\n${GhostRace.STORE_URL}"), "Share run"))

    /**
     * A missing key parses as "[]" and gives an empty list; a stored entry lacking a field makes
     * getString or getLong throw.
     */
    private fun book(): List<RaceEntry> = JSONArray(prefs.getString("races", "[]")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.map { RaceEntry(it.getString("key"), it.getString("mine"), it.getString("theirs"), it.getLong("at")) }
    }

    /**
     * Rewrites the whole list under "races" each time.
     */
    private fun saveBook(list: List<RaceEntry>) = prefs.edit().putString("races", JSONArray(list.map {
        JSONObject().put("key", it.key).put("mine", it.mine).put("theirs", it.theirs).put("at", it.at)
    }).toString()).apply()

    fun races() {
        val v = page("races", "Ghost races")
        val code = EditText(this).apply { hint = "Paste an SR1- code" }
        v.addView(code, LinearLayout.LayoutParams(-1, -2))
        v.control("Add code", true) {
            when (val got = RaceBook.receive(book(), code.text.toString())) {
                is RaceBook.Received.Run -> { saveBook(got.list); races() }
                RaceBook.Received.Own -> v.note("That is your own run.")
                RaceBook.Received.Unreadable -> v.note("That code can't be read.")
            }
        }
        val list = book()
        if (list.isEmpty()) v.note("Share a run from the results, or paste a friend's code.")
        for (entry in list) {
            // An empty theirs field means no opponent; otherwise it is decoded.
            val theirs = entry.theirs.takeIf { it.isNotEmpty() }?.let(GhostRace::decode)
            // Falls back to the player's own run; an entry where neither decodes is skipped.
            val run = theirs ?: GhostRace.decode(entry.mine) ?: continue
            val row = darkCard()
            row.addView(title(run.course.title + (theirs?.let { " vs ${it.by}" } ?: ""), 18f))
            row.note(RaceBook.outcome(entry).name.lowercase().replace('_', ' '))
            if (theirs != null) row.control("Race the ghost", true) { raceGhost = theirs; start(theirs.course, "ghost") }
            if (entry.mine.isNotEmpty()) row.control("Share my run") { share(entry.mine) }
            // Re-reads the book so the removal applies to the latest stored list, then rebuilds.
            row.control("Remove") { saveBook(RaceBook.remove(book(), entry.key)); races() }
            v.addView(row)
            v.space(10)
        }
    }

    private fun shelf() {
        val v = page("workshop", "Workshop")
        // A full shelf only adds a note; otherwise create() returns the new course for the editor.
        v.control("New maze", true) { if (drafts.full()) v.note("Your shelf is full. Delete a maze first.") else workshop(drafts.create()) }
        for (d in drafts.all().sortedByDescending { it.updatedAt }) {
            val row = card()
            // upToDate wins over published, so "changed since" means published but edited
            // afterwards.
            row.addView(rowAction(d.course.title, if (d.upToDate) "Published" else if (d.published) "Published · changed since" else "Draft") { workshop(d.course) })
            row.addView(horizontal().apply {
                addView(action("Duplicate") { drafts.duplicate(d.id); shelf() }, LinearLayout.LayoutParams(0, -2, 1f))
                space(8)
                addView(action("Delete") { drafts.delete(d.id); shelf() }, LinearLayout.LayoutParams(0, -2, 1f))
            })
            v.addView(row)
            v.space(10)
        }
    }

    /**
     * Does not use page(), so it updates screen and generation itself, which makes pending fetches
     * from the shelf discard their results.
     */
    private fun workshop(course: Course) {
        screen = "editor"
        generation++
        val editor = Workshop(this, drafts, course, { shelf() }, { raceGhost = null; start(it, "workshop") }) { publish(it) }
        setContentView(editor)
        ads.surface("editor", editor)
    }

    /**
     * The upload runs on the IO dispatcher; marking the draft and redrawing happen back on the
     * main thread.
     */
    private fun publish(course: Course) = scope.launch {
        try {
            val id = withContext(Dispatchers.IO) { online.publish(course) }
            drafts.markPublished(course, id)
            shelf()
        } catch (e: Exception) {
            val v = page("workshop", "Workshop")
            v.note(failure(e, "Publishing failed. Check your connection."))
            v.control("Back to editor") { workshop(course) }
        }
    }

    /** Online's own refusals (require / check / error) carry their message; anything else is a connection problem. */
    private fun failure(e: Throwable, otherwise: String) =
        if (e is IllegalArgumentException || e is IllegalStateException) e.message.orEmpty() else otherwise

    /** Runs [work] against the community backend off the main thread; [done] or the error note lands on [v] if it still shows. */
    private fun <T> fetch(v: LinearLayout, work: Online.() -> T, done: (T) -> Unit) {
        // Captured before launch; a changed generation later means the user left this screen.
        val stamp = generation
        scope.launch {
            val got = runCatching { withContext(Dispatchers.IO) { online.work() } }
            // Drops the result silently, since v may no longer be on screen.
            if (stamp != generation) return@launch
            got.onSuccess(done).onFailure { v.note(failure(it, "Community unavailable. Check your connection.")) }
        }
    }

    /** Community courses: find one by id, the course of the day, my courses, and a page of the newest. */
    private fun community(after: String? = null) {
        // after is the paging cursor; null loads the first page.
        val v = page("community", "Community")
        val id = EditText(this).apply { hint = "Course ID" }
        v.addView(id, LinearLayout.LayoutParams(-1, -2))
        v.control("Find course", true) { fetch(v, { lookup(id.text.toString().trim()) }) { communityCourse(it) } }
        v.control("Course of the day") {
            // A campaign daily must match a local course or first() throws, which runCatching
            // turns into the generic note; a null daily yields null and the "no course" note.
            fetch(v, { daily()?.let { d -> if (d.kind == "campaign") Campaign.courses.first { it.id == d.id } else lookup(d.id).course } }) {
                if (it == null) v.note("No course of the day yet.") else start(it, "daily")
            }
        }
        v.control("My courses") { myCourses() }
        v.addView(kicker("NEWEST"))
        fetch(v, { browsePage(after) }) { page ->
            if (page.courses.isEmpty()) v.note("No courses here yet.")
            page.courses.forEach { c -> v.addView(rowAction(c.course.title, "${c.up} up · ${c.down} down") { communityCourse(c) }) }
            // More rebuilds the whole screen from the returned cursor.
            page.next?.let { next -> v.control("More") { community(next) } }
        }
    }

    private fun communityCourse(c: CommunityCourse) {
        val v = page("course", "Community")
        v.coursePanel(c.course)
        v.note("Course ID ${c.course.id} · ${c.up} up · ${c.down} down")
        v.control("Race", true) { raceGhost = null; start(c.course, "community") }
        v.control("Vote up") { fetch(v, { vote(c.course.id, 1) }) { v.note("Thanks for voting.") } }
        v.control("Vote down") { fetch(v, { vote(c.course.id, -1) }) { v.note("Thanks for voting.") } }
        // Opens the editor on a draft copy of the course.
        v.control("Copy to my drafts") { workshop(drafts.copyOfPublished(c.course)) }
        v.control("Report") {
            // Each tap appends one button per reason to the end of the column.
            for (reason in listOf("Offensive", "Impossible", "Spam")) v.control("Report: $reason") {
                fetch(v, { report(c.course.id, reason.lowercase()) }) { v.note("Reported. Thank you.") }
            }
        }
        v.addView(kicker("LEADERBOARD"))
        fetch(v, { scores(c.course.id) }) { times ->
            if (times.isEmpty()) v.note("No times yet.")
            times.forEachIndexed { i, t -> v.note("${i + 1}. ${t.alias} · ${clock(t.ticks)} · ${t.bumps} bumps") }
        }
    }

    private fun myCourses() {
        val v = page("mine", "My courses")
        fetch(v, { mine() }) { list ->
            if (list.isEmpty()) v.note("Publish a maze from the workshop.")
            for (c in list) {
                val row = card()
                row.addView(rowAction(c.course.title, "Course ID ${c.course.id}") { communityCourse(c) })
                // After the server removal succeeds, the local draft forgets its publication and
                // the list reloads.
                row.control("Remove") { fetch(v, { remove(c.course.id) }) { drafts.forgetPublication(c.course.id); myCourses() } }
                v.addView(row)
                v.space(10)
            }
        }
    }

    private fun garage() {
        val v = page("garage", "Garage")
        val amount = chip("bolt", "0")
        v.addView(amount, LinearLayout.LayoutParams(-2, -2))
        v.space(10)
        // The shop fills the column and updates the amount chip, given the current XP.
        RotorShop(this, v, amount, xp())
    }

    private fun settings() {
        val v = page("settings", "Settings")
        // Flips the stored flag and rebuilds the page so the label shows the new state.
        v.control("Sound: " + if (prefs.getBoolean("sound", true)) "on" else "off") {
            prefs.edit().putBoolean("sound", !prefs.getBoolean("sound", true)).apply(); settings()
        }
        v.control("Reduced motion: " + if (Motion.frozen) "on" else "off") {
            // The in-memory flag changes first and the stored value copies it.
            Motion.frozen = !Motion.frozen
            prefs.edit().putBoolean("reduceMotion", Motion.frozen).apply(); settings()
        }
        v.control("Privacy options") { ads.privacy() }
    }

    /** An online page: a heading and a list that OnlinePageLoad fills from the friend-duel backend. */
    fun onlinePage(title: String, reconcile: Boolean = false, name: String = "duel", action: suspend (FriendRace, String, LinearLayout) -> Unit) {
        val v = page(name, title)
        val list = vertical()
        list.addView(label("Loading…", 15f, 0xFFFFF6E3.toInt()))
        v.addView(list)
        // Passes the generation of the page just built so the loader can tell if it is still
        // current.
        scope.launch { OnlinePageLoad(generation, this@MainActivity, reconcile, list, action, duels)() }
    }

    fun raceHub(): Unit = onlinePage("Friend duels", name = "friends") { api, uid, v ->
        v.coursePanel(hubCourse)
        RaceHubFriends(this, hubCourse)(api, uid, v)
        v.control("Duel inbox") { inbox(false) }
    }

    fun sendChallenge(uid: String, target: String, course: Course): Unit = onlinePage("Sending invitation") { api, who, v ->
        ChallengeSender(uid, target, course, this)(api, who, v)
    }

    fun matchPage(key: String, uid: String): Unit = onlinePage("Duel") { api, user, v -> matchPageBody(api, user, v, uid, key) }

    fun inbox(reconcile: Boolean): Unit = onlinePage("Duel inbox", reconcile) { api, uid, v ->
        val friends = api.id.friends().associateBy { it.uid }
        v.control("New duel", true) { raceHub() }
        val list = api.list(uid).sortedWith(InboxDescendingComparator())
        if (list.isEmpty()) v.note("No duels yet.")
        for (doc in list) {
            // pair holds two uids; single() throws unless exactly one differs from the player.
            val pair = doc.get("pair") as List<*>
            val other = pair.single { it != uid }
            val name = friends[other]?.let { it.displayName.ifBlank { it.tag } } ?: "Former friend"
            // The second uid is the invited player, so a match is incoming when that is us;
            // updateBadge uses the same rule.
            val incoming = pair[1] == uid
            v.addView(card().apply { addView(rowAction(name, (if (incoming) "From them · " else "Sent · ") + doc.getString("state")) { matchPage(doc.id, uid) }) })
            v.space(8)
        }
        // Returns to the inbox only if the clearing page's list is still attached.
        v.control("Clear duels") { onlinePage("Clearing duels") { api, user, list -> RaceCleaner(api)(user); if (list.isAttachedToWindow) inbox(false) } }
    }

    fun retryResults(uid: String) {
        // Failures are dropped; nothing is shown.
        scope.launch { runCatching { duels.flush(uid) } }
    }

    /**
     * Wraps the match in a Ticket with an empty second field for the finishing page.
     */
    fun finishSync(match: Match): Unit = onlinePage("Saving duel", true) { api, uid, v -> finishOfficialBody(api, uid, v, Ticket(match, "")) }

    fun updateBadge() {
        val button = duelButton ?: return
        // Read before launching; with no signed-in player the count is 0.
        val uid = kit.id.player.value?.uid
        scope.launch {
            val waiting = if (uid == null) 0 else runCatching {
                // Counts pending duels sent to this player; any failure counts as 0.
                duels.list(uid).count { it.getString("state") == "pending" && (it.get("pair") as List<*>)[1] == uid }
            }.getOrDefault(0)
            button.text = if (waiting > 0) "Friend duels ($waiting)" else "Friend duels"
        }
    }

    fun publishCard() {
        val player = kit.id.player.value
        // Shows the display name, or the tag when the name is blank, with the age band in
        // lowercase.
        playerCard?.text = if (player == null) "Signing in…" else "${player.displayName.ifBlank { player.tag }} · age ${kit.id.getAgeBand().name.lowercase()}"
    }
}
