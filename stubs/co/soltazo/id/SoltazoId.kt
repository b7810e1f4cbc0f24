/*
 * Stand-in for the co.soltazo.id sign-in kit, a service that can't be had here: it signs in a
 * local guest (a uid kept on this device, and a tag made from it), keeps the age band chosen for
 * each player, and keeps friendships among the players known to this process, added by tag. A new
 * guest can be switched to, so two players can take turns on one device.
 */
package co.soltazo.id

import android.content.Context
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

enum class AgeBand { UNKNOWN, CHILD, TEEN, ADULT }

data class Player(val uid: String, val tag: String, val displayName: String = "", val isGuest: Boolean = true)

data class Friend(val uid: String, val tag: String, val displayName: String)

class SoltazoIdKit(context: Context) {
    val id = SoltazoId(context)
}

class SoltazoId(context: Context) {
    private val prefs = context.getSharedPreferences("soltazo-id", Context.MODE_PRIVATE)
    private val state = MutableStateFlow<Player?>(null)
    val player: StateFlow<Player?> = state

    init { signIn(prefs.getString("uid", null) ?: UUID.randomUUID().toString().replace("-", "").take(28)) }

    /** Signs in as a new guest. */
    fun switchPlayer() = signIn(UUID.randomUUID().toString().replace("-", "").take(28))

    private fun signIn(uid: String) {
        val player = known.getOrPut(uid) { Player(uid, "SZ-" + uid.take(6).uppercase()) }
        prefs.edit().putString("uid", uid).apply()
        state.value = player
    }

    suspend fun ready(): Player = player.filterNotNull().first()

    fun getAgeBand(): AgeBand = player.value?.let { AgeBand.valueOf(prefs.getString("age.${it.uid}", null) ?: "UNKNOWN") } ?: AgeBand.UNKNOWN

    fun setAgeBand(band: AgeBand) { player.value?.let { prefs.edit().putString("age.${it.uid}", band.name).apply() } }

    fun friends(): List<Friend> = player.value?.let { me ->
        friendships[me.uid].orEmpty().mapNotNull { known[it] }.map { Friend(it.uid, it.tag, it.displayName) }
    }.orEmpty()

    enum class Added { ADDED, ALREADY, NOT_FOUND, RESTRICTED }

    /** Adds the player with [tag] as a friend on both sides; children can't add friends. */
    fun addFriend(tag: String): Added {
        val me = player.value ?: return Added.NOT_FOUND
        if (getAgeBand() == AgeBand.CHILD) return Added.RESTRICTED
        val other = known.values.firstOrNull { it.tag.equals(tag.trim(), ignoreCase = true) && it.uid != me.uid } ?: return Added.NOT_FOUND
        if (!friendships.getOrPut(me.uid) { ConcurrentHashMap.newKeySet() }.add(other.uid)) return Added.ALREADY
        friendships.getOrPut(other.uid) { ConcurrentHashMap.newKeySet() }.add(me.uid)
        return Added.ADDED
    }

    private companion object {
        val known = ConcurrentHashMap<String, Player>()
        val friendships = ConcurrentHashMap<String, MutableSet<String>>()
    }
}
