/*
 * Lists the finishes, each tied to one Part with a display name, a price and two color values.
 * Every part has four finishes, and exactly one of them is priced at 0.
 */
package com.soltazo.spinshift

enum class Finish(val part: Part, val label: String, val price: Int, val color: Int, val accent: Int) {
    /**
     * These hex literals exceed the Int range, so Kotlin reads them as Long, and toInt keeps their
     * 32 bits as a negative Int.
     */
    CLASSIC(Part.BODY, "Classic", 0, 0xFFF0592F.toInt(), 0xFFFF9466.toInt()),
    TIDE(Part.BODY, "Riptide", 80, 0xFF009DCC.toInt(), 0xFF83F6FF.toInt()),
    WASP(Part.BODY, "Hornet", 160, 0xFFFFC531.toInt(), 0xFFFFF6E3.toInt()),
    VIOLET(Part.BODY, "Nebula", 260, 0xFF7545DF.toInt(), 0xFFFF92DB.toInt()),
    BRASS(Part.HUB, "Brass", 0, 0xFFF5CF72.toInt(), 0xFFB98431.toInt()),
    CHROME(Part.HUB, "Steel", 60, 0xFFE4F6FF.toInt(), 0xFF50748E.toInt()),
    STAR(Part.HUB, "Sunburst", 140, 0xFFFFC531.toInt(), 0xFFA54C15.toInt()),
    REACTOR(Part.HUB, "Reactor", 240, 0xFF51FFDA.toInt(), 0xFF075562.toInt()),
    SPARK(Part.TRAIL, "Sparks", 0, 0xFFFFC531.toInt(), 0xFFFFF6E3.toInt()),
    ICE(Part.TRAIL, "Frost", 80, 0xFF0095DC.toInt(), 0xFF92FAFF.toInt()),
    EMBER(Part.TRAIL, "Embers", 160, 0xFFF34419.toInt(), 0xFFFFC531.toInt()),
    AURORA(Part.TRAIL, "Aurora", 260, 0xFF9455FF.toInt(), 0xFFFF74BF.toInt());
}
