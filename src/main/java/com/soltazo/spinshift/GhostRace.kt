/*
 * Turns a course and a winning run's inputs into one shareable text code and reads such codes
 * back. encode writes the course fields and the inputs as runs of equal bytes, raw-deflates the
 * bytes and Base64url-encodes them, then adds a prefix and a 4-hex check. decode undoes each step
 * under size limits and field checks, and returns a run only if replaying it through Engine wins.
 * decodeIn finds codes inside longer text, and compare ranks the results.
 */
package com.soltazo.spinshift

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Shareable ghost race codes: a course and the recorded inputs of a winning run,
 * packed into one text string and checked by replaying them.
 */
object GhostRace {
    /**
     * Longest player name kept, in chars, applied after cleaning.
     */
    const val MAX_NAME = 16
    const val REV = 1
    /**
     * Upper limit on input frames that decode accepts.
     */
    const val MAX_FRAMES = 18000
    const val STORE_URL = "https://play.google.com/store/apps/details?id=com.soltazo.spinshift"
    /**
     * Matched without regard to case in decode and decodeIn.
     */
    private const val PREFIX = "SR1-"

    fun key(c: Course): String = c.id + "#" + c.contentKey()

    /**
     * Feeds one input byte per Engine step and stops as soon as the race is no longer PLAYING, so
     * later bytes are ignored and frame can be below inputs.size.
     */
    fun replay(course: Course, inputs: ByteArray): RaceResult {
        val engine = Engine(course)
        for (byte in inputs) {
            if (engine.status != EngineStatus.PLAYING) break
            // Masks the signed byte to 0..255, so a stored -1 reads as 255.
            val code = byte.toInt() and 255
            engine.step(RaceInput.dx(code), RaceInput.dy(code), RaceInput.boost(code))
        }
        return RaceResult(engine.status == EngineStatus.WON, engine.ticks, engine.bumps, engine.frame)
    }

    /**
     * Returns positive when a is better. A win beats a loss or null. Two losses tie. Between wins,
     * fewer ticks is better, then fewer bumps.
     */
    fun compare(a: RaceResult?, b: RaceResult?): Int {
        val aw = a?.won == true
        val bw = b?.won == true
        if (aw != bw) return if (aw) 1 else -1
        if (!aw) return 0
        if (a!!.ticks != b!!.ticks) return if (a.ticks < b.ticks) 1 else -1
        return b.bumps.compareTo(a.bumps)
    }

    /**
     * Keeps letters, digits, spaces, apostrophes, hyphens and dots, merges whitespace runs, then
     * cuts to MAX_NAME. The second trim drops a space left at the cut. For example "  Ann!!   Lee
     * " becomes "Ann Lee".
     */
    fun cleanName(raw: String): String {
        val kept = buildString {
            raw.forEach { c -> if (c.isLetterOrDigit() || c == ' ' || c == '\'' || c == '-' || c == '.') append(c) }
        }
        return kept.replace(Regex("\\s+"), " ").trim().take(MAX_NAME).trim()
    }

    fun encode(run: RaceRun): String {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        val c = run.course
        data.writeByte(REV)
        data.writeUTF(cleanName(run.by))
        data.writeUTF(c.id)
        data.writeUTF(c.title)
        data.writeByte(c.width); data.writeByte(c.height); data.writeUTF(c.cells)
        data.writeByte(c.startX); data.writeByte(c.startY); data.writeByte(c.goalX); data.writeByte(c.goalY)
        data.writeByte(c.chapter)
        val inputs = run.inputs
        // Run-length coding: [3,3,3,7] becomes the pairs (3,3) and (7,1), so runs is 2 and the
        // length is 4.
        var runs = 0
        val runPart = ByteArrayOutputStream()
        var i = 0
        while (i < inputs.size) {
            val value = inputs[i]
            var j = i + 1
            while (j < inputs.size && inputs[j] == value) j++
            runPart.write(value.toInt() and 255)
            runPart.varint(j - i)
            runs++
            i = j
        }
        // The total length and run count go before the pairs, so runPart is buffered until runs is
        // known.
        out.varint(inputs.size)
        out.varint(runs)
        runPart.writeTo(out)
        val raw = out.toByteArray()
        // nowrap gives raw deflate with no zlib header, matching Inflater(true) in decode.
        val deflater = Deflater(Deflater.BEST_COMPRESSION, true)
        deflater.setInput(raw); deflater.finish()
        val compressed = ByteArray(raw.size + 64)
        val size = deflater.deflate(compressed); deflater.end()
        val body = Base64.getUrlEncoder().withoutPadding().encodeToString(compressed.copyOf(size))
        // Result looks like prefix, body, "-", four hex digits.
        return PREFIX + body + "-" + check(body)
    }

    fun decode(code: String): RaceRun? {
        return runCatching {
            // Whitespace is dropped, so a code broken across lines still reads.
            val clean = code.filterNot(Char::isWhitespace)
            if (!clean.startsWith(PREFIX, ignoreCase = true)) return null
            val rest = clean.substring(PREFIX.length)
            val dash = rest.lastIndexOf('-')
            // The last dash is used because the URL-safe Base64 body may contain '-' itself.
            if (dash <= 0) return null
            val body = rest.substring(0, dash)
            if (body.length > 40_000) return null
            if (!rest.substring(dash + 1).equals(check(body), ignoreCase = true)) return null
            val source = Base64.getUrlDecoder().decode(body)
            val inflater = Inflater(true).also { it.setInput(source) }
            val rawOut = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            try {
                while (!inflater.finished()) {
                    val read = inflater.inflate(buffer)
                    // Stops on truncated input instead of looping with no progress.
                    if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    rawOut.write(buffer, 0, read)
                    // Caps the inflated size so a small code cannot expand without bound.
                    if (rawOut.size() > 200_000) return null
                }
            } finally {
                inflater.end()
            }
            val input = DataInputStream(ByteArrayInputStream(rawOut.toByteArray()))
            if (input.readUnsignedByte() != REV) return null
            val name = input.readUTF()
            // A stored name must already be in cleaned form.
            if (name != cleanName(name)) return null
            val id = input.readUTF()
            val title = input.readUTF()
            val width = input.readUnsignedByte()
            val height = input.readUnsignedByte()
            val cells = input.readUTF()
            val startX = input.readUnsignedByte(); val startY = input.readUnsignedByte()
            val goalX = input.readUnsignedByte(); val goalY = input.readUnsignedByte()
            val chapter = input.readUnsignedByte()
            val course = Course(id, title, width, height, cells, startX, startY, goalX, goalY, chapter)
            if (course.id.isBlank() || course.id.length > 40 || course.chapter > 5 || !course.valid()) return null
            val length = input.varint(); val runs = input.varint()
            // At least one frame and one run, and no more runs than frames.
            if (length !in 1..MAX_FRAMES || runs !in 1..length) return null
            val inputs = ByteArray(length)
            var filled = 0
            repeat(runs) {
                val value = input.readUnsignedByte()
                val count = input.varint()
                // Each run needs a valid input byte and a positive count that stays within length.
                if (!RaceInput.valid(value) || count < 1 || filled + count > length) return null
                java.util.Arrays.fill(inputs, filled, filled + count, value.toByte()); filled += count
            }
            // The runs must fill every frame exactly, with no bytes left over.
            if (filled != length || input.available() != 0) return null
            val run = RaceRun(course, name, inputs)
            // Only accept codes whose replay actually wins and uses every recorded frame.
            if (!run.result.won || run.result.frames != length) null else run
        }.getOrNull()
    }

    /**
     * From each prefix found, collects the code characters while skipping whitespace, stopping at
     * the first other character. It then tries each cut that ends at a dash and four hex digits,
     * earliest first, because the body may itself contain such a pattern.
     */
    fun decodeIn(text: String): RaceRun? {
        var offset = text.indexOf(PREFIX, ignoreCase = true)
        while (offset >= 0) {
            val candidate = buildString {
                for (c in text.substring(offset)) {
                    when {
                        c.isWhitespace() -> Unit
                        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '-' || c == '_' -> append(c)
                        else -> break
                    }
                }
            }
            Regex("-[0-9a-fA-F]{4}").findAll(candidate).forEach { match ->
                decode(candidate.substring(0, match.range.last + 1))?.let { return it }
            }
            // Moves on to the next prefix when no cut from this one decodes.
            offset = text.indexOf(PREFIX, offset + PREFIX.length, ignoreCase = true)
        }
        return null
    }

    /**
     * The low 16 bits of the body's CRC32 as four lowercase hex digits. decode compares it
     * ignoring case.
     */
    private fun check(body: String): String {
        val crc = CRC32(); crc.update(body.toByteArray(Charsets.UTF_8))
        return "%04x".format(crc.value and 65535L)
    }

    /**
     * Writes 7 bits per byte, low bits first, with the high bit set on every byte but the last.
     * For example 300 is written as 0xAC, 0x02.
     */
    private fun OutputStream.varint(value: Int) {
        var n = value
        while (n >= 128) { write(128 or (n and 127)); n = n ushr 7 }
        write(n)
    }

    /**
     * Reads at most five bytes. A longer value throws, and decode's runCatching turns that into
     * null.
     */
    private fun DataInputStream.varint(): Int {
        var shift = 0; var result = 0
        while (true) {
            val b = readUnsignedByte(); result = result or ((b and 127) shl shift)
            if (b < 128) return result
            shift += 7; if (shift > 28) error("varint")
        }
    }
}
