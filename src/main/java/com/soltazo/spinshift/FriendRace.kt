/*
 * Runs a two-player duel on Firestore: send creates a paired duel and invite, decide and list
 * handle the invite, and load rebuilds a Match with each player's checked run. A run follows a
 * fixed order: reserve writes a nonce locally and then claims the player's remote result document,
 * finish stores the encoded inputs beside that nonce, and flush uploads them later. The in-memory
 * live set and the stored "nonce:inputs" strings are the state shared by those three steps. clean
 * deletes everything a player took part in, both remote and local.
 */
package com.soltazo.spinshift

import android.content.SharedPreferences
import android.util.Base64

import co.soltazo.id.SoltazoId

import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Friend duel: invites on a pinned course, reserved result slots, and
 * locally stored inputs that are uploaded once a run has finished.
 */
class FriendRace(
    private val prefs: SharedPreferences,
    private val courses: List<Course>,
    val id: SoltazoId
) {
    /**
     * Storage keys whose reservation is in flight or reserved but not yet finished. A key is added
     * by reserve and removed by a failed reserve or by finish, so a second reserve for the same
     * match fails its check meanwhile.
     */
    private val live = mutableSetOf<String>()
    /**
     * Makes flush calls run one at a time, so two passes never upload the same stored entry at
     * once.
     */
    private val sync = Mutex()

    private val db: FirebaseFirestore
        get() = FirebaseFirestore.getInstance(
            FirebaseApp.getInstance("soltazo-id")
        )

    private fun duel(key: String) = db.document("spinshiftDuels/$key")
    private fun invite(key: String) = db.document("spinshiftInvites/$key")

    private fun result(key: String, uid: String) =
        duel(key).collection("spinshiftResults").document(uid)

    /**
     * Guard used before and inside transactions, so work stops if the signed-in player changes to
     * a different uid.
     */
    fun current(uid: String) = id.player.value?.uid == uid

    private fun prefix(uid: String) =
        PendingRace.prefix(uid)

    private fun key(m: Match) = "${prefix(m.uid)}${m.id}"

    suspend fun send(uid: String, friend: String, c: Course): String {
        check(current(uid))
        // The id starts with a 13-digit constant minus the current millis, so a later send gives a
        // smaller number. While the digit count stays the same, ordering by document id in list
        // returns newer duels first. The UUID suffix keeps ids unique within the same millisecond.
        val race = duel("${9999999999999L - System.currentTimeMillis()}-${UUID.randomUUID()}")
        val pair = listOf(uid, friend)
        // The duel and its invite are written in one transaction and share pair and created. Only
        // the duel pins the course id, rev 1 and the course digest, and load checks those later.
        db.runTransaction {
            check(current(uid))
            val data = mapOf(
                "pair" to pair,
                "created" to FieldValue.serverTimestamp()
            )
            it.set(
                race,
                data + mapOf(
                    "course" to c.id,
                    "rev" to 1,
                    "digest" to Official.digest(c)
                )
            )
            it.set(invite(race.id), data + mapOf("state" to "pending"))
            true
        }.await()
        return race.id
    }

    suspend fun decide(m: Match, accept: Boolean) {
        db.runTransaction {
            check(current(m.uid)); it.update(
                invite(m.id), "state", if (accept) "accepted" else "declined"
            )
        }.await()
    }

    /**
     * Returns at most 30 invites naming uid, in document-id order. Passing the last snapshot of a
     * page as after continues past it, and Source.SERVER skips the local cache.
     */
    suspend fun list(
        uid: String,
        after: DocumentSnapshot? = null
    ): List<DocumentSnapshot> {
        check(current(uid))
        val query = db.collection("spinshiftInvites")
            .whereArrayContains("pair", uid)
            .orderBy(FieldPath.documentId())
            .limit(30)
        return (after?.let { query.startAfter(it) } ?: query)
            .get(Source.SERVER)
            .await()
            .documents
    }

    suspend fun load(uid: String, key: String): Match = coroutineScope {
        check(current(uid))
        // The duel document is fetched alongside the invite read to save one round trip.
        val metaJob = async { duel(key).get(Source.SERVER).await() }
        val inviteSnapshot = invite(key).get(Source.SERVER).await()
        val pair = inviteSnapshot.get("pair") as List<*>
        // single throws unless pair holds exactly one entry that is not uid.
        val friend = pair.single { it != uid } as String
        val metaSnapshot = metaJob.await()
        val course = courses.single { it.id == metaSnapshot.getString("course") }
        val rev = metaSnapshot.getLong("rev")!!
        val digest = metaSnapshot.getString("digest")!!
        // Rejects a duel whose pinned rev or digest does not match the locally built course.
        require(rev == 1L && digest == Official.digest(course))
        val state = inviteSnapshot.getString("state")!!
        val friendJob = async { read(state, key, friend) }
        val resultSnapshot = read(state, key, uid)
        Match(
            key, uid, friend, uid == pair[1], state,
            course,
            decode(course, rev, digest, resultSnapshot),
            decode(course, rev, digest, friendJob.await()),
            resultSnapshot?.exists() == true
        )
    }

    private suspend fun read(
        state: String,
        key: String,
        uid: String
    ): DocumentSnapshot? = if (state == "accepted")
        /**
         * Results are only read once the invite is accepted. Otherwise both runs decode to null.
         */
        result(key, uid).get(Source.SERVER).await()
    else null

    private suspend fun decode(
        c: Course,
        rev: Long,
        digest: String,
        doc: DocumentSnapshot?
    ): RaceRun? = doc?.getBlob("inputs")?.let {
        // Verification is CPU work, so it runs off the caller's dispatcher. A missing document or
        // a missing inputs blob gives null without verifying.
        withContext(Dispatchers.Default) {
            Official.verify(c, rev, digest, it.toBytes())
        }
    }

    suspend fun reserve(m: Match): Ticket {
        check(current(m.uid) && !m.reserved && m.state == "accepted")
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val k = key(m)
        // The local "nonce:" entry is committed before the remote claim. If the process stops
        // after the transaction, the nonce is therefore already stored. The transaction creates
        // the result only when no result document exists yet.
        check(live.add(k)) // Only one reservation per match may be in flight.
        try {
            check(
                !prefs.contains(k) &&
                    prefs.edit().putString(k, "$nonce:").commit()
            )
            db.runTransaction {
                val ref = result(m.id, m.uid)
                check(!it.get(ref).exists() && current(m.uid))
                it.set(ref, mapOf("started" to FieldValue.serverTimestamp(), "nonce" to nonce))
            }.await()
            return Ticket(m, nonce)
        } catch (error: Throwable) {
            // Any failure releases the in-flight key and rethrows.
            live.remove(k); throw error
        }
    }

    fun finish(t: Ticket, bytes: ByteArray) {
        val k = key(t.match)
        // The check passes without writing when the key was not live, or when the stored value is
        // no longer the bare "nonce:" this ticket reserved. The inputs are written at most once
        // per reservation, and a failed commit throws.
        check(
            !live.remove(k) ||
                prefs.getString(k, null) != "${t.nonce}:" ||
                prefs.edit().putString(
                    k,
                    "${t.nonce}:${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
                ).commit()
        )
    }

    suspend fun flush(uid: String): Boolean = sync.withLock {
        var stored = true
        prefs.all.forEach { (storageKey, value) ->
            if (value !is String || !PendingRace.ready(uid, storageKey, live)) {
                return@forEach
            }
            val ref = result(storageKey.removePrefix(prefix(uid)), uid)
            val nonce = value.substringBefore(':')
            val bytes = Blob.fromBytes(
                Base64.decode(value.substringAfter(':'), Base64.NO_WRAP)
            )
            try {
                db.runTransaction {
                    check(current(uid))
                    val current = it.get(ref)
                    if (
                        PendingRace.canSubmit(
                            nonce,
                            current.getString("nonce"),
                            current.contains("inputs")
                        )
                    ) it.update(
                        ref, "inputs", bytes,
                        "finished", FieldValue.serverTimestamp()
                    )
                    true
                }.await()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                stored = false
                return@forEach
            }
            try {
                // Preserve any replacement written while the transaction ran.
                if (prefs.getString(storageKey, null) == value) {
                    prefs.edit().remove(storageKey).commit()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                stored = false
            }
        }
        // True only when no attempted upload or removal failed.
        stored
    }

    suspend fun clean(uid: String) {
        while (true) {
            // Each pass refetches the first page, because the invites deleted below drop out of
            // the query. The loop ends on an empty page.
            val page = list(uid)
            if (page.isEmpty()) break
            page.forEach { doc ->
                check(current(uid))
                val batch = db.batch()
                (doc.get("pair") as List<*>).forEach {
                    // Both players' result documents, the duel and the invite go in one batch, so
                    // they are deleted together.
                    batch.delete(result(doc.id, it as String))
                }
                batch.delete(duel(doc.id)).delete(doc.reference).commit().await()
            }
        }
        with(prefs.edit()) {
            // Drops every local entry under this uid's prefix in a single commit.
            prefs.all.keys.filter { it.startsWith(prefix(uid)) }
                .forEach { remove(it) }
            commit()
        }
    }
}
