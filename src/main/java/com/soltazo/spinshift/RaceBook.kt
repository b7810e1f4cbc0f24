/*
 * Keeps per-course race entries in a list ordered newest first, and every change returns a new
 * list. keep and receive decode or encode runs through GhostRace, then hand the changed entry to
 * front. front moves that entry to the head, removes any older entry with the same key and cuts
 * the list to MAX. outcome reads one entry back by decoding both of its stored codes.
 */
package com.soltazo.spinshift

/**
 * Race records per course, as pure functions over an ordered list: my own
 * best run and the latest run received from someone else, newest first.
 */
object RaceBook {

    /** How many course entries are kept at most. */
    const val MAX = 30

    /** The entry for [key], if there is one. */
    fun find(list: List<RaceEntry>, key: String): RaceEntry? = list.firstOrNull { it.key == key }

    /**
     * Keep a run I played.
     *
     * Only won runs count. A run that does not beat my stored best (by
     * [GhostRace.compare]) only moves the entry to the front with a new `at`.
     * The flag tells whether the run was stored.
     */
    fun keep(list: List<RaceEntry>, run: RaceRun, now: Long = System.currentTimeMillis()): Pair<List<RaceEntry>, Boolean> {
        if (!run.result.won) return list to false
        val key = GhostRace.key(run.course)
        val old = find(list, key)
        // An empty code, or one that GhostRace.decode cannot read, yields null, and the new run is
        // then stored as if no best existed.
        val record = old?.mine?.takeIf { it.isNotEmpty() }?.let(GhostRace::decode)?.result
        if (record != null && GhostRace.compare(run.result, record) <= 0) {
            // old is non-null here because record was read from it.
            return front(list, old!!.copy(at = now)) to false
        }
        val entry = (old ?: RaceEntry(key)).copy(mine = GhostRace.encode(run), at = now)
        return front(list, entry) to true
    }

    /**
     * A run scanned in from someone else. It is stored re-encoded as theirs
     * for its course.
     */
    fun receive(list: List<RaceEntry>, text: String, now: Long = System.currentTimeMillis()): Received {
        val run = GhostRace.decodeIn(text) ?: return Received.Unreadable
        // Re-encoding gives the same form that keep stores, so the string comparison with mine
        // below can match.
        val code = GhostRace.encode(run)
        val key = GhostRace.key(run.course)
        val old = find(list, key)
        // A code identical to my own stored run is not taken as theirs.
        if (old?.mine == code) return Received.Own
        val entry = (old ?: RaceEntry(key)).copy(theirs = code, at = now)
        return Received.Run(key, front(list, entry))
    }

    /** Where a course stands, from my run and theirs. */
    fun outcome(entry: RaceEntry): Outcome {
        val me = entry.mine.takeIf { it.isNotEmpty() }?.let(GhostRace::decode)?.result
        val them = entry.theirs.takeIf { it.isNotEmpty() }?.let(GhostRace::decode)?.result
        if (them == null) return if (me == null) Outcome.NO_RUN else Outcome.WAITING
        if (me == null) return Outcome.NO_RUN
        // A positive compare means my result ranks above theirs.
        return when (GhostRace.compare(me, them)) {
            in 1..Int.MAX_VALUE -> Outcome.WON
            in Int.MIN_VALUE..-1 -> Outcome.LOST
            else -> Outcome.TIE
        }
    }

    /** Forget one course's entry; the others stand. */
    fun remove(list: List<RaceEntry>, key: String): List<RaceEntry> = list.filter { it.key != key }

    /**
     * Puts [e] first, drops any other entry with its key, and keeps at most
     * [MAX] entries.
     */
    private fun front(list: List<RaceEntry>, e: RaceEntry): List<RaceEntry> =
        (listOf(e) + list.filter { it.key != e.key }).take(MAX)

    sealed interface Received {
        data object Own : Received

        data class Run(val key: String, val list: List<RaceEntry>) : Received

        data object Unreadable : Received
    }

    enum class Outcome {
        NO_RUN, WAITING, WON, LOST, TIE,
    }
}
