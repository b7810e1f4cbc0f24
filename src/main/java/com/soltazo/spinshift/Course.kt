/*
 * Holds a grid course: one character per cell in row-major order, start and goal cells, and a
 * pixel world built from CELL-sized cells inside a BORDER margin. cell() treats any coordinate
 * outside the grid as '1', so the grid edges act as walls for both valid() and the search. valid()
 * passes a course only if its basic checks hold and the goal can be reached from the start.
 */
package com.soltazo.spinshift

data class Course(
    val id: String,
    val title: String,
    val width: Int,
    val height: Int,
    val cells: String, // row-major, one of '0'..'4' per cell; '1' blocks movement
    val startX: Int,
    val startY: Int,
    val goalX: Int,
    val goalY: Int,
    val chapter: Int = 0,
    val owner: String = "",
) {
    /**
     * Example: width 10 gives 8*2 + 10*80 = 816.
     */
    val worldWidth get() = BORDER * 2 + width * CELL
    val worldHeight get() = BORDER * 2 + height * CELL

    fun cell(x: Int, y: Int): Char =
        if (x in 0 until width && y in 0 until height) cells[y * width + x] else '1'

    fun valid(): Boolean {
        if (width !in 4..20 || height !in 4..20) return false
        // The length is checked before any cell() lookup below, because cell() indexes straight
        // into cells.
        if (cells.length != width * height || cells.any { it !in '0'..'4' }) return false
        if (title.isBlank() || title.trim().length > Shelf.MAX_TITLE) return false
        // An out-of-range start or goal reads as '1' and fails here, which keeps the search's
        // starting index in range.
        if (cell(startX, startY) != '0' || cell(goalX, goalY) != '0') return false
        if (startX == goalX && startY == goalY) return false
        return canReach(startX, startY, goalX, goalY)
    }

    // Breadth-first search over every cell that is not a wall.
    private fun canReach(sx: Int, sy: Int, tx: Int, ty: Int): Boolean {
        val seen = BooleanArray(cells.length)
        val queue = ArrayDeque<Int>()
        queue.add(sy * width + sx); seen[sy * width + sx] = true
        while (queue.isNotEmpty()) {
            val p = queue.removeFirst()
            if (p == ty * width + tx) return true
            val px = p % width; val py = p / width
            for ((nx, ny) in listOf(px + 1 to py, px - 1 to py, px to py + 1, px to py - 1)) {
                // Neighbours outside the grid read as '1' and are skipped, so k is always a valid
                // index.
                if (cell(nx, ny) == '1') continue
                val k = ny * width + nx
                if (!seen[k]) { seen[k] = true; queue.add(k) }
            }
        }
        return false
    }

    companion object {
        const val CELL = 80
        const val BORDER = 8
        /**
         * Returns the pixel centre of cell i along either axis; center(2) = 8 + 80*2.5 = 208.
         */
        fun center(i: Int) = BORDER + CELL * (i + 0.5f)
    }
}
