/*
 * Keeps the finishes the player has bought and the finish equipped in each part slot, all in one
 * SharedPreferences store. Each bought finish gets a "paid." key holding its price, which marks it
 * owned and is subtracted from the points. Each part gets a "slot." key naming its finish. style()
 * builds the look from the slots, and equip() buys a finish when needed and then fills its slot.
 */
package com.soltazo.spinshift

import android.content.Context
import android.content.SharedPreferences

/**
 * Rotor finishes bought with points earned from XP, and the finish equipped
 * in each part slot.
 */
class Garage(private val prefs: SharedPreferences) {
    constructor(context: Context) : this(context.getSharedPreferences("spinshift-garage", Context.MODE_PRIVATE))

    fun owned(item: Finish): Boolean = item.price == 0 || prefs.contains("paid." + item.name)

    fun style(): RotorStyle {
        var s = RotorStyle()
        Part.entries.forEach { part ->
            val id = prefs.getString("slot." + part.name, null)
            // A slot naming an unknown finish, a finish of another part or one not owned is
            // skipped, and that part keeps what RotorStyle() gives it.
            val finish = Finish.entries.firstOrNull { f -> f.name == id && f.part == part && owned(f) }
            if (finish != null) s = s.with(finish)
        }
        return s
    }

    /** Points not yet spent on finishes: 100 plus a fifth of earned XP, minus what was paid. */
    fun balance(xp: Int): Int = (xp.coerceAtLeast(0) / 5 + 100L - prefs.all.entries
        .filter { it.key.startsWith("paid.") }
        .sumOf { (it.value as Int).toLong() }).coerceAtLeast(0L).toInt()

    /**
     * Without confirmed, an unowned finish is never bought. The lock on prefs makes two equip
     * calls check the balance and store a price one at a time.
     */
    fun equip(item: Finish, xp: Int, confirmed: Boolean = false): Boolean = synchronized(prefs) {
        val e = prefs.edit()
        if (!owned(item)) {
            if (!confirmed || balance(xp) < item.price) return false
            // The stored price marks the finish as owned and is subtracted in balance().
            e.putInt("paid." + item.name, item.price)
        }
        e.putString("slot." + item.part.name, item.name).apply()
        true
    }
}
