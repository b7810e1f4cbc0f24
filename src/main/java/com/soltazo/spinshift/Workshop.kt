/*
 * Builds an Android maze-editing screen around one mutable `draft` Course: a name field, a size
 * row with a resize dialog, a paintable grid, a tool palette, undo/redo/clear, a status line and
 * Playtest/Publish buttons. Each edit replaces `draft` with a copied Course, passes the previous
 * value to `record` for undo, then calls `refresh` or `refreshStatus`, which restyle the views and
 * write the draft through `store`. The inner `GridView` reads `draft` directly on every draw and
 * turns touches or D-pad keys into `paint` calls. A whole drag is recorded as one undo step.
 * Playtest and Publish hand a trimmed copy to the callbacks only when `issue` finds nothing wrong.
 */
package com.soltazo.spinshift

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.ArrayDeque
import kotlin.math.abs

class Workshop(
    context: Context,
    private val store: DraftStore,
    initial: Course,
    private val onBack: () -> Unit,
    private val onTest: (Course) -> Unit,
    private val onPublish: (Course) -> Unit
) : LinearLayout(context) {
    /**
     * Falls back to a blank course when `Shelf.usable` rejects `initial`. The `refresh` call at
     * the end of init then saves that replacement right away.
     */
    private var draft = if (Shelf.usable(initial)) initial else Shelf.blank()
    /**
     * Undo and redo stacks hold whole Course snapshots, with the newest at the tail. `record` caps
     * undo at 80 entries and empties redo on every new edit.
     */
    private val undo = ArrayDeque<Course>()
    private val redo = ArrayDeque<Course>()
    private var selected = Tool.WALL
    /**
     * While true, the name field's TextWatcher ignores changes. `refresh` sets it around its own
     * `setText`, so that writing the title back does not trigger a save loop.
     */
    private var syncing = false
    /**
     * Filled while `editor()` builds the palette. The linked map keeps palette order for
     * `refreshTools`.
     */
    private val toolViews = linkedMapOf<Tool, TextView>()
    private val name = EditText(context)
    private val sizeText = context.label("", 16f, 0xFF1D3532.toInt(), true)
    private val status = context.label("", 15f, 0xFF667A74.toInt())
    private val grid = GridView(context)
    /**
     * Kotlin runs property initializers and the init block in source order, so these buttons and
     * `grid` already exist when init places them and calls `refresh`.
     */
    private val undoButton = control("Undo") { undoEdit() }
    private val redoButton = control("Redo") { redoEdit() }
    private val testButton = control("Playtest", true) { launch(onTest) }
    private val publishButton = control("Publish") { launch(onPublish) }

    init {
        orientation = VERTICAL
        setBackgroundColor(0xFFF7EBCF.toInt())
        setPadding(context.dp(16), context.dp(8), context.dp(16), context.dp(12))

        addView(header(), LinearLayout.LayoutParams(-1, -2))
        space(6)
        addView(context.rule())

        val scroll = ScrollView(context).apply {
            isFillViewport = true
            clipToPadding = false
            isVerticalScrollBarEnabled = false
        }
        scroll.addView(editor(), FrameLayout.LayoutParams(-1, -2))
        addView(scroll, LayoutParams(-1, 0, 1f))

        addView(context.rule())
        space(8)
        status.minHeight = context.dp(34)
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        addView(status, LayoutParams(-1, -2))
        addView(context.horizontal().apply {
            addView(testButton, LayoutParams(0, context.dp(54), 1f))
            space(8)
            addView(publishButton, LayoutParams(0, context.dp(54), 1f))
        }, LayoutParams(-1, -2))

        // Runs only after every view is attached. It fills the title, size text, tool styles and
        // status, and it saves the draft.
        refresh()
    }

    private fun header(): LinearLayout {
        return context.horizontal().apply {
            // Saves and hides the keyboard before `onBack`, so the store holds the latest draft
            // when the screen is left.
            val back = context.roundButton("back", description = "Back to my mazes") {
                save()
                hideKeyboard()
                onBack()
            }
            addView(back, LayoutParams(context.dp(52), context.dp(52)))
            space(12)
            addView(context.vertical().apply {
                addView(context.title("WORKSHOP", 28f, 0xFF1D3532.toInt(), false))
                addView(context.label("Your maze, your rules", 14f, 0xFF667A74.toInt()))
            }, LayoutParams(0, -2, 1f))
        }
    }

    private fun editor(): LinearLayout {
        return context.vertical().apply {
            setPadding(0, context.dp(12), 0, context.dp(10))
            addView(context.label("Maze name", 18f, 0xFF1D3532.toInt(), true))
            name.apply {
                isSingleLine = true
                setTextColor(0xFF1D3532.toInt())
                setHintTextColor(0xFF667A74.toInt())
                hint = "Enter a name"
                textSize = 20f
                setPadding(context.dp(8), 0, context.dp(8), 0)
                background = shape(0xFFFFF6E0.toInt(), context.dp(12).toFloat(), 0xFFE0CFA6.toInt())
                filters = arrayOf(InputFilter.LengthFilter(Shelf.MAX_TITLE))
                // The text is set before the TextWatcher is added further down, so this initial
                // fill does not count as an edit.
                setText(draft.title)
                imeOptions = EditorInfo.IME_ACTION_DONE
                // Handles the Done action by closing the keyboard and dropping focus. Returning
                // true consumes the action.
                setOnEditorActionListener { _, _, _ ->
                    hideKeyboard()
                    clearFocus()
                    true
                }
            }
            space(5)
            addView(name, LayoutParams(-1, context.dp(48)))
            name.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (!syncing) {
                        // Title changes go straight into `draft` without `record`, so titles never
                        // enter the undo history. This is why undo and redo keep the current
                        // title.
                        draft = draft.copy(title = s?.toString().orEmpty())
                        save()
                        refreshStatus()
                    }
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
            addView(context.horizontal().apply {
                addView(sizeText, LayoutParams(0, -2, 1f))
                addView(control("Resize") { chooseSize() }, LayoutParams(context.dp(90), context.dp(44)))
            }, LayoutParams(-1, -2))

            space(8)
            addView(grid, LayoutParams(-1, -2))
            space(9)
            addView(context.label("Maze pieces", 20f, 0xFF1D3532.toInt(), true))
            addView(context.rule())
            space(8)
            // Palette rows are four tools on the first row and three on the second. A row of three
            // gets an empty weighted filler, so its buttons stay close to the width of the
            // four-button row.
            listOf(
                listOf(Tool.WALL, Tool.ERASE, Tool.START, Tool.GOAL),
                listOf(Tool.HEAL, Tool.SPRING, Tool.HAZARD)
            ).forEach { row ->
                addView(context.horizontal().apply {
                    row.forEach { tool ->
                        val button = control(tool.label) {
                            selected = tool
                            refreshTools()
                        }.apply {
                            textSize = 15f
                            contentDescription = "Paint ${tool.label.lowercase()}"
                            toolViews[tool] = this
                        }
                        // Adds spacing only between buttons, never before the first one in a row.
                        if (childCount > 0) space(5)
                        addView(button, LayoutParams(0, context.dp(68), 1f))
                    }
                    if (row.size == 3) addView(View(context), LayoutParams(0, 1, 1f))
                }, LayoutParams(-1, -2))
                space(6)
            }

            space(8)
            addView(context.label("Drag to paint · Tap to place markers", 14f, 0xFF667A74.toInt()))
            addView(context.horizontal().apply {
                addView(undoButton, LayoutParams(0, context.dp(44), 1f))
                addView(redoButton, LayoutParams(0, context.dp(44), 1f))
                addView(control("Clear") { clearGrid() }, LayoutParams(0, context.dp(44), 1f))
            })
            // The container takes focus, so the first focus lands here rather than on the name
            // field.
            isFocusableInTouchMode = true
            requestFocus()
        }
    }

    /**
     * Builds one Candy button. `primary` swaps in the accent face, slab and text colours. Each
     * click plays tap feedback and a sound, then runs `action`.
     */
    private fun control(
        text: String,
        primary: Boolean = false,
        action: () -> Unit
    ) = Candy(
        context,
        if (primary) 0xFFF0592F.toInt() else 0xFFFFF6E0.toInt(),
        if (primary) 0xFFA8331C.toInt() else 0xFFE2CD9F.toInt(),
        if (primary) 0xFFFFF6E3.toInt() else 0xFF1D3532.toInt(),
        depth = 14f
    ).apply {
        this.text = text
        textSize = 16f
        minHeight = context.dp(44)
        setPadding(context.dp(6), 0, context.dp(6), context.dp(5))
        setOnClickListener {
            this.tapFeedback()
            Sfx.play(Sfx.TAP)
            action()
        }
    }

    /**
     * Trims only the copy handed out. `draft` keeps the raw text, so the field is never rewritten
     * while the user is typing spaces.
     */
    fun currentCourse() = draft.copy(title = draft.title.trim())

    private fun save() = store.save(draft)

    /**
     * Saves on detach, which catches edits made just before the screen goes away by any route.
     */
    override fun onDetachedFromWindow() {
        save()
        super.onDetachedFromWindow()
    }

    private fun hideKeyboard() = (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(name.windowToken, 0)

    /**
     * Blocks both callbacks while `issue()` reports a problem. Publish is also blocked when the
     * stored record already matches this content. `===` on the callback is what tells the Publish
     * button from Playtest. Saving first means the store holds exactly what is sent.
     */
    private fun launch(callback: (Course) -> Unit) {
        if (issue() != null || (callback === onPublish && upToDate())) return
        save()
        hideKeyboard()
        name.clearFocus()
        callback(currentCourse())
    }

    /**
     * Row-major bounds test used by markers, painting and `cellAt`. For example, on a 10×8 course
     * (9,7) passes and (10,0) fails.
     */
    private fun point(x: Int, y: Int) = x in 0 until draft.width && y in 0 until draft.height

    /**
     * Checks in a fixed order and returns the first failing message, or null when the course can
     * be played. Marker indexes are row-major: on a course 8 wide, start (2,3) is cell 26. Both
     * marker cells must hold '0', so a wall or item under a marker fails. The last check defers to
     * `Course.valid()`, and any failure there is shown as a missing path.
     */
    private fun issue(): String? {
        val course = draft
        // The trimmed length is what counts, so a name of only spaces is rejected even though the
        // field accepts it.
        if (course.title.trim().isEmpty() || course.title.trim().length > Shelf.MAX_TITLE) {
            return "Give your maze a name of 1–60 characters."
        }
        if (!point(course.startX, course.startY)) return "Place a start marker."
        if (!point(course.goalX, course.goalY)) return "Place a goal marker."
        val start = course.startY * course.width + course.startX
        val goal = course.goalY * course.width + course.goalX
        if (start == goal) return "Start and goal must be different."
        if (course.cells[start] != '0' || course.cells[goal] != '0') return "Keep both markers on clear cells."
        return if (course.valid()) null else "Open a path from start to goal."
    }

    /**
     * True only when the stored copy is published and its `publishedKey` equals `contentKey` of
     * the current draft. A missing record counts as not up to date.
     */
    private fun upToDate(): Boolean {
        val published = store.get(draft.id) ?: return false
        return published.published && published.publishedKey == draft.contentKey()
    }

    /**
     * Priority is: a validation message first, then "published and unchanged", then "published but
     * edited", then plain saved. Disabled buttons are dimmed to 0.42 alpha. Undo and redo follow
     * whether their stacks hold anything.
     */
    private fun refreshStatus() {
        val invalid = issue()
        val published = store.get(draft.id)
        val current = published?.published == true && published.publishedKey == draft.contentKey()
        val message = when {
            invalid != null -> invalid
            // The `!!` cannot fail here, because `current` is true only when `published` is
            // non-null.
            current -> "Published · Course ID ${published!!.publishedId}. Edit to publish a new version."
            published?.published == true -> "Changed since publishing · Playtest, then publish as a new course"
            else -> "Saved on this device · Playtest before publishing"
        }
        status.text = message
        status.setTextColor(if (invalid == null) 0xFF667A74.toInt() else 0xFFE5384A.toInt())
        testButton.isEnabled = invalid == null
        publishButton.isEnabled = invalid == null && !current
        publishButton.text = if (current) "Published" else "Publish"
        testButton.alpha = if (testButton.isEnabled) 1f else 0.42f
        publishButton.alpha = if (publishButton.isEnabled) 1f else 0.42f
        undoButton.isEnabled = undo.isNotEmpty()
        redoButton.isEnabled = redo.isNotEmpty()
        undoButton.alpha = if (undoButton.isEnabled) 1f else 0.42f
        redoButton.alpha = if (redoButton.isEnabled) 1f else 0.42f
    }

    /**
     * Restyles every palette button from `selected`: the active tool gets the teal face and slab
     * and light text. The grid is then redrawn.
     */
    private fun refreshTools() {
        toolViews.forEach { (tool, view) ->
            val active = tool === selected
            view.setTextColor(if (active) 0xFFFFF6E3.toInt() else 0xFF1D3532.toInt())
            (view as? Candy)?.apply {
                face = if (active) 0xFF1F8A7F.toInt() else 0xFFFFF6E0.toInt()
                slab = if (active) 0xFF0E5049.toInt() else 0xFFE2CD9F.toInt()
                invalidate()
            }
            // A fresh glyph is made on each refresh. `setCompoundDrawables` draws using the
            // drawable's existing bounds, which is why they are set to 30dp first.
            view.setCompoundDrawables(
                null,
                ToolGlyph(tool.label, 0xFF1F8A7F.toInt()).apply {
                    setBounds(0, 0, context.dp(30), context.dp(30))
                },
                null,
                null
            )
            view.setPadding(0, context.dp(7), 0, context.dp(5))
            view.compoundDrawablePadding = context.dp(2)
            view.isSelected = active
        }
        grid.invalidate()
    }

    /**
     * Brings every view in line with `draft` after structural edits such as undo, redo, clear and
     * resize, then saves.
     */
    private fun refresh() {
        if (name.text.toString() != draft.title) {
            syncing = true
            name.setText(draft.title)
            syncing = false
        }
        sizeText.text = "${draft.width} columns  /  ${draft.height} rows"
        refreshTools()
        // A layout pass is needed, not just a redraw, because the grid's measured height depends
        // on the course's row-to-column ratio.
        grid.requestLayout()
        grid.invalidate()
        refreshStatus()
        save()
    }

    /**
     * Ignores edits that left the Course equal to `before`, such as painting a wall onto a wall.
     * When the 81st snapshot arrives, the oldest is dropped. Any new edit makes the redo entries
     * unreachable, so they are cleared.
     */
    private fun record(before: Course) {
        if (before == draft) return
        undo.addLast(before)
        if (undo.size > 80) undo.removeFirst()
        redo.clear()
    }

    /**
     * Moves the current draft onto redo and restores the latest snapshot. The title typed now is
     * kept, because titles are not part of the history.
     */
    private fun undoEdit() {
        if (undo.isEmpty()) return
        redo.addLast(draft)
        draft = undo.removeLast().copy(title = draft.title)
        refresh()
    }

    private fun redoEdit() {
        if (redo.isEmpty()) return
        undo.addLast(draft)
        draft = redo.removeLast().copy(title = draft.title)
        refresh()
    }

    /**
     * Opens every cell, puts start in column 0 and goal in the last column, both on the middle
     * row. For example, a 10×7 grid gets start (0,3) and goal (9,3).
     */
    private fun clearGrid() {
        val before = draft
        draft = draft.copy(
            cells = "0".repeat(draft.width * draft.height),
            startX = 0,
            startY = draft.height / 2,
            goalX = draft.width - 1,
            goalY = draft.height / 2
        )
        record(before)
        refresh()
    }

    /**
     * Values are read only when Resize is pressed, through the closures the pickers return.
     * Cancelling the dialog leaves `draft` as it was.
     */
    private fun chooseSize() {
        hideKeyboard()
        name.clearFocus()
        val form = context.horizontal().apply {
            setPadding(context.dp(16), context.dp(12), context.dp(16), 0)
        }
        val columns = sizePicker(form, "Columns", draft.width)
        val rows = sizePicker(form, "Rows", draft.height)
        EnamelDialog(context)
            .setTitle("Resize maze")
            .setView(form)
            .setMessage("Shrinking removes cells outside the new boundary. Undo can restore them.")
            .setPositiveButton("Resize") { _, _ -> resize(columns(), rows()) }
            .show()
    }

    /**
     * `count` lives in this call and is changed by the +/− buttons. The returned lambda reads its
     * latest value. Each step is clamped to 4..20, so pressing + at 20 stays at 20.
     */
    private fun sizePicker(form: LinearLayout, label: String, value: Int): () -> Int {
        var count = value
        val number = context.title(count.toString(), 24f, 0xFF1D3532.toInt(), false)
        fun adjust(delta: Int) {
            count = (count + delta).coerceIn(4, 20)
            number.text = count.toString()
            number.announceForAccessibility("$label $count")
        }
        form.addView(context.vertical().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(context.label(label, 14f, 0xFF1D3532.toInt(), true))
            addView(context.action("+") { adjust(1) }.apply { contentDescription = "Increase $label" },
                LayoutParams(context.dp(60), context.dp(50)))
            addView(number)
            addView(context.action("−") { adjust(-1) }.apply { contentDescription = "Decrease $label" },
                LayoutParams(context.dp(60), context.dp(50)))
        }, LayoutParams(0, -2, 1f))
        return { count }
    }

    /**
     * Copies the overlapping top-left block into a new all-'0' array. Rows and columns past the
     * new edge are lost, while new ones start open. Markers that fall outside become -1, which
     * `issue` then reports. For example, shrinking 10×8 to 6×8 drops a start at (8,3).
     */
    private fun resize(width: Int, height: Int) {
        val before = draft
        val cells = CharArray(width * height) { '0' }
        for (y in 0 until minOf(height, before.height)) {
            for (x in 0 until minOf(width, before.width)) {
                // Source and target use their own widths. For example, cell (2,1) moves from index
                // 12 on a 10-wide grid to index 8 on a 6-wide grid.
                cells[y * width + x] = before.cells[y * before.width + x]
            }
        }
        fun keep(x: Int, y: Int) = x in 0 until width && y in 0 until height
        val startKept = keep(before.startX, before.startY)
        val goalKept = keep(before.goalX, before.goalY)
        draft = before.copy(
            width = width,
            height = height,
            cells = String(cells),
            startX = if (startKept) before.startX else -1,
            startY = if (startKept) before.startY else -1,
            goalX = if (goalKept) before.goalX else -1,
            goalY = if (goalKept) before.goalY else -1
        )
        record(before)
        refresh()
    }

    /**
     * Changes one cell of `draft` only. Callers handle `record`, saving and redrawing. START and
     * GOAL write '0', so placing a marker clears its cell. Painting any other tool on a marker's
     * cell removes that marker. Placing start on the goal's cell removes the goal, and the reverse
     * also holds. Off-grid points are ignored.
     */
    private fun paint(x: Int, y: Int) {
        if (!point(x, y)) return
        val current = draft
        val index = y * current.width + x
        draft = current.copy(
            cells = if (current.cells[index] == selected.tile) current.cells
            else current.cells.substring(0, index) + selected.tile + current.cells.substring(index + 1),
            startX = when {
                selected === Tool.START -> x
                current.startX == x && current.startY == y -> -1
                else -> current.startX
            },
            startY = when {
                selected === Tool.START -> y
                current.startX == x && current.startY == y -> -1
                else -> current.startY
            },
            goalX = when {
                selected === Tool.GOAL -> x
                current.goalX == x && current.goalY == y -> -1
                else -> current.goalX
            },
            goalY = when {
                selected === Tool.GOAL -> y
                current.goalX == x && current.goalY == y -> -1
                else -> current.goalY
            }
        )
    }

    /**
     * Reads the outer `draft` on every measure, draw and touch, so it needs no copy of its own to
     * keep in step.
     */
    private inner class GridView(context: Context) : View(context) {
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val bounds = RectF()
        /**
         * Cell size in pixels, set by `onDraw` and used by `cellAt`. `before` holds the snapshot
         * taken when a stroke starts. When `lastX`/`lastY` are -1, there is no previous cell to
         * draw a line from.
         */
        private var cell = 1f
        private var before: Course? = null
        private var activePointer = MotionEvent.INVALID_POINTER_ID
        private var lastX = -1
        private var lastY = -1
        private var cursorX = 0
        private var cursorY = 0

        init {
            isFocusable = true
            contentDescription =
                "Maze editor grid. Select a tool, then touch and drag. Arrow keys move the cursor; enter paints."
        }

        /**
         * Height follows the course's aspect ratio, clamped to 150–440dp. For example, a 1000px
         * width with 10px padding on a 10×8 course gives 980×8/10+20 = 804px before clamping.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val pad = context.dp(5)
            val height = ((width - pad * 2).toFloat() * draft.height / draft.width + pad * 2).toInt()
                .coerceIn(context.dp(150), context.dp(440))
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
        }

        private fun rect(c: Canvas, color: Int, left: Float, top: Float, right: Float, bottom: Float) {
            strokePaint.style = Paint.Style.FILL; strokePaint.color = color
            c.drawRect(left, top, right, bottom, strokePaint)
        }

        private fun line(c: Canvas, color: Int, x: Float, y: Float, x2: Float, y2: Float, weight: Float) {
            strokePaint.style = Paint.Style.STROKE; strokePaint.color = color
            strokePaint.strokeWidth = weight; strokePaint.strokeCap = Paint.Cap.SQUARE
            c.drawLine(x, y, x2, y2, strokePaint)
        }

        private fun ring(c: Canvas, color: Int, x: Float, y: Float, r: Float, weight: Float) {
            strokePaint.style = Paint.Style.STROKE; strokePaint.color = color
            strokePaint.strokeWidth = weight
            c.drawCircle(x, y, r, strokePaint)
        }

        /**
         * Draws in layers: background, a dark border slab, a checkerboard floor, dark outlines for
         * all walls, then wall faces, then markers and items, then the keyboard cursor. Outlines
         * get a separate pass so they never cover a neighbouring wall's face.
         */
        override fun onDraw(c: Canvas) {
            super.onDraw(c)
            c.drawColor(0xFFF7EBCF.toInt())
            val course = draft
            val pad = context.dp(5).toFloat()
            // Picks the larger square that fits both ways and centres the board. It is kept at 1px
            // or more, so very small views still divide safely.
            cell = minOf(
                (width - pad * 2) / course.width,
                (height - pad * 2) / course.height
            ).coerceAtLeast(1f)
            val left = (width - cell * course.width) / 2
            val top = (height - cell * course.height) / 2
            bounds.set(left, top, left + cell * course.width, top + cell * course.height)
            // Border and outline thickness is 6.5% of a cell, kept between 1 and 3px. For example,
            // a 40px cell gives 2.6px.
            val wall = (cell * 0.065f).coerceIn(1f, 3f)
            rect(c, 0xFF112826.toInt(), bounds.left - wall * 2, bounds.top - wall * 2,
                bounds.right + wall * 2, bounds.bottom + wall * 2)

            for (y in 0 until course.height) for (x in 0 until course.width) {
                val px = left + x * cell
                val py = top + y * cell
                rect(c, if ((x + y) % 2 == 0) 0xFFF6E6C2.toInt() else 0xFFF0DDB4.toInt(), px, py, px + cell, py + cell)
            }

            fun wallAt(tx: Int, ty: Int) = tx in 0 until course.width &&
                ty in 0 until course.height && course.cells[ty * course.width + tx] == '1'

            for (y in 0 until course.height) for (x in 0 until course.width) {
                if (!wallAt(x, y)) continue
                val px = left + x * cell
                val py = top + y * cell
                rect(c, 0xFF112826.toInt(), px - wall * 1.2f, py - wall * 1.2f,
                    px + cell + wall * 1.2f, py + cell + wall * 1.2f)
            }
            for (y in 0 until course.height) for (x in 0 until course.width) {
                if (!wallAt(x, y)) continue
                val px = left + x * cell
                val py = top + y * cell
                rect(c, 0xFF0E5049.toInt(), px, py, px + cell, py + cell)
                // The darker face shows below a wall only where the cell beneath is open floor
                val openBelow = wallAt(x, y + 1) || y + 1 >= course.height
                // When the cell below is open, the lighter face stops 15% short of the bottom,
                // leaving a darker strip. On a 40px cell that strip is 6px.
                rect(c, 0xFF1F8A7F.toInt(), px, py, px + cell,
                    py + cell - if (openBelow) 0f else cell * 0.15f)
                // Adds a light highlight along the top edge of walls whose upper neighbour is not
                // a wall. The top row never gets one.
                if (y > 0 && !wallAt(x, y - 1)) {
                    rect(c, 0xFF5CC9B5.toInt(), px + cell * 0.08f, py + cell * 0.06f,
                        px + cell * 0.92f, py + cell * 0.12f)
                }
            }

            // Start and goal take precedence over the tile under them. Tiles '2', '3' and '4' draw
            // their own mark, and all other cells draw nothing. The art is in 80-unit space,
            // scaled to 1.15 cells: a 40px cell gives scale 0.575.
            val drawMark = { tx: Int, ty: Int, tile: Char ->
                val center = left + tx * cell + cell / 2
                val middle = top + ty * cell + cell / 2
                when {
                    tx == course.startX && ty == course.startY -> 's'
                    tx == course.goalX && ty == course.goalY -> 'g'
                    tile == '2' || tile == '3' || tile == '4' -> tile
                    else -> null
                }?.let { mark ->
                    c.save()
                    c.translate(center, middle)
                    c.scale(cell / Course.CELL * 1.15f, cell / Course.CELL * 1.15f)
                    LabyrinthArt.mark(c, 0f, 0f, mark)
                    c.restore()
                }
            }

            for (y in 0 until course.height) for (x in 0 until course.width) {
                drawMark(x, y, course.cells[y * course.width + x])
            }
            // The cursor appears only when the grid is focused and not in touch mode, as with
            // keyboard or D-pad use. It is clamped in case the grid shrank.
            if (hasFocus() && !isInTouchMode) {
                val tx = cursorX.coerceIn(0, course.width - 1)
                val ty = cursorY.coerceIn(0, course.height - 1)
                strokePaint.style = Paint.Style.STROKE
                strokePaint.color = 0xFFFFC531.toInt()
                strokePaint.strokeWidth = wall
                c.drawRect(left + tx * cell + wall, top + ty * cell + wall,
                    left + (tx + 1) * cell - wall, top + (ty + 1) * cell - wall, strokePaint)
            }
        }

        /**
         * Maps view coordinates to a cell using the bounds and cell size from the last draw. It
         * returns null outside the board, and the `point` check keeps the result inside the
         * course.
         */
        private fun cellAt(x: Float, y: Float): Pair<Int, Int>? {
            if (!bounds.contains(x, y)) return null
            val tx = ((x - bounds.left) / cell).toInt()
            val ty = ((y - bounds.top) / cell).toInt()
            return if (point(tx, ty)) tx to ty else null
        }

        // Bresenham line from the last painted cell so fast drags leave no gaps
        private fun paintLine(x: Int, y: Int) {
            // Walks from the last cell to the new one. For example, (0,0) to (3,1) paints (0,0),
            // (1,0), (2,1) and (3,1). The previous end cell is painted again, which leaves it
            // unchanged.
            if (lastX >= 0 && lastY >= 0) {
                var x0 = lastX
                var y0 = lastY
                val dx = abs(x - x0)
                val dy = -abs(y - y0)
                val sx = if (x0 < x) 1 else -1
                val sy = if (y0 < y) 1 else -1
                var error = dx + dy
                while (true) {
                    paint(x0, y0)
                    if (x0 == x && y0 == y) break
                    val doubled = 2 * error
                    if (doubled >= dy) { error += dy; x0 += sx }
                    if (doubled <= dx) { error += dx; y0 += sy }
                }
            } else paint(x, y)
            lastX = x
            lastY = y
        }

        /**
         * Ends a stroke and resets pointer and line state. Recording the snapshot from ACTION_DOWN
         * makes a whole drag a single undo step. Scrolling by the parent is allowed again. Nothing
         * is recorded or saved when no stroke was active.
         */
        private fun finishStroke() {
            val old = before
            before = null
            activePointer = MotionEvent.INVALID_POINTER_ID
            lastX = -1
            lastY = -1
            parent?.requestDisallowInterceptTouchEvent(false)
            if (old != null) {
                record(old)
                save()
                refreshStatus()
                invalidate()
            }
        }

        /**
         * Returning false for a touch that starts outside the board lets the ScrollView take the
         * gesture. Inside, interception is blocked so a drag paints instead of scrolling.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val target = cellAt(event.x, event.y) ?: return false
                    activePointer = event.getPointerId(0)
                    before = draft
                    parent?.requestDisallowInterceptTouchEvent(true)
                    paint(target.first, target.second)
                    lastX = target.first
                    lastY = target.second
                    invalidate()
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (activePointer == MotionEvent.INVALID_POINTER_ID) return false
                    // Start and goal are placed only on the first touch, so dragging never moves
                    // them.
                    if (selected === Tool.START || selected === Tool.GOAL) return true
                    val pointer = event.findPointerIndex(activePointer)
                    if (pointer < 0) {
                        finishStroke()
                        return true
                    }
                    // Batched historical samples are painted too. A sample that lands off the
                    // board clears the last cell, so coming back in starts fresh instead of
                    // drawing a line across the gap.
                    for (history in 0 until event.historySize) {
                        cellAt(
                            event.getHistoricalX(pointer, history),
                            event.getHistoricalY(pointer, history)
                        )?.let { paintLine(it.first, it.second) } ?: run { lastX = -1; lastY = -1 }
                    }
                    cellAt(event.getX(pointer), event.getY(pointer))?.let { paintLine(it.first, it.second) }
                        ?: run { lastX = -1; lastY = -1 }
                    invalidate()
                    return true
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    // Only lifting the finger being tracked ends the stroke. Other fingers are
                    // ignored.
                    if (event.getPointerId(event.actionIndex) == activePointer) finishStroke()
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    finishStroke()
                    // `performClick` on release keeps accessibility click handling in line with
                    // the touch handling.
                    if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
                    return true
                }
                else -> return activePointer != MotionEvent.INVALID_POINTER_ID
            }
        }

        override fun performClick(): Boolean {
            super.performClick()
            return true
        }

        /**
         * Clamps the cursor first in case the grid was resized, then moves it or paints. Arrow
         * presses at an edge are still consumed, so they do not move focus away from the grid.
         * Enter, space and centre each paint one cell as its own undo step. All other keys go to
         * the default handling.
         */
        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
            cursorX = cursorX.coerceIn(0, draft.width - 1)
            cursorY = cursorY.coerceIn(0, draft.height - 1)
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> cursorX--
                KeyEvent.KEYCODE_DPAD_RIGHT -> cursorX++
                KeyEvent.KEYCODE_DPAD_UP -> cursorY--
                KeyEvent.KEYCODE_DPAD_DOWN -> cursorY++
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    val before = draft
                    paint(cursorX, cursorY)
                    record(before)
                    save()
                    refreshStatus()
                }
                else -> return super.onKeyDown(keyCode, event)
            }
            cursorX = cursorX.coerceIn(0, draft.width - 1)
            cursorY = cursorY.coerceIn(0, draft.height - 1)
            invalidate()
            return true
        }
    }

    /**
     * `tile` is the character written into `cells`. START and GOAL write '0' because `issue`
     * requires markers to sit on clear cells.
     */
    private enum class Tool(val label: String, val tile: Char) {
        WALL("Wall", '1'),
        ERASE("Erase", '0'),
        START("Start", '0'),
        GOAL("Goal", '0'),
        HEAL("Heal", '2'),
        SPRING("Spring", '3'),
        HAZARD("Hazard", '4')
    }
}
