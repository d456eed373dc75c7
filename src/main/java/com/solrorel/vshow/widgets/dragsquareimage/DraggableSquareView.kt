/*
 * Lays out six cells as a three-by-two grid of equal squares and routes touches to them. The cells
 * list holds the place order: layout positions each cell by its index in the list, so deleting or
 * dragging reorders the list and requests a layout instead of moving photos between cells. Taps
 * and long presses go through a GestureDetector; once a long press starts a drag, onTouchEvent
 * handles the moves itself until the finger lifts. Photos are set from outside through setPhotos
 * and additions are announced by the caller through reportAdded, while deletions and drags are
 * reported by the view itself.
 */
package com.solrorel.vshow.widgets.dragsquareimage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import com.solrorel.vshow.model.User
import com.solrorel.vshow.util.ImageLoader

/**
 * Grid of six square photo cells, three a row. Photos fill the cells in order: a tap on an empty
 * cell asks for a new photo, the round badge on a photo deletes it, and a long press lets a photo
 * be dragged to another place. Changes are reported to the [ImageChangesListener].
 */
class DraggableSquareView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Indexes are places in the grid, counted from 0 at the top left, row by row.
     */
    interface ImageChangesListener {
        fun onImageAdded(photo: User.Photo?, index: Int)

        /** A photo was dragged to a new place, [index]. */
        fun onImageEdited(photo: User.Photo?, index: Int)

        fun onImageDeleted(photo: User.Photo?, index: Int)
    }

    private val density = resources.displayMetrics.density
    /**
     * At a density of 3 the gap between cells is 24 px.
     */
    private val gap = (8 * density).toInt()
    /** Cells in place order; a dragged cell moves in this list as it passes others. */
    private val cells = MutableList(MAX_PHOTOS) { Cell(context) }
    private var imageChangesListener: ImageChangesListener? = null
    /**
     * Non-null only from a long press on a photo until the finger lifts; while set, onTouchEvent
     * bypasses the gesture detector.
     */
    private var draggingCell: Cell? = null
    /**
     * Place of the dragged cell when the drag began, compared on release to decide whether a move
     * is reported.
     */
    private var dragStartIndex = -1
    /**
     * Offset of the touch inside the dragged cell, so the cell keeps the grabbed point under the
     * finger while it moves.
     */
    private var grabX = 0f
    private var grabY = 0f

    /** Called with the cell index when an empty cell is tapped. */
    internal var onAddClickListener: ((Int) -> Unit)? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down is needed for the detector to go on and deliver the tap and
        // long-press events.
        override fun onDown(e: MotionEvent) = true

        // A tap on any empty cell passes photoCount rather than the tapped index, since photos
        // stay packed at the front and the first empty place is at index photoCount. A tap on a
        // photo acts only inside its delete badge.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val index = indexAt(e.x, e.y)
            if (index < 0) return false
            val cell = cells[index]
            val photo = cell.photo
            if (photo == null) {
                onAddClickListener?.invoke(photoCount())
            } else if (cell.inDeleteBadge(e.x - cell.left, e.y - cell.top)) {
                removePhotoAt(index)
            }
            return true
        }

        // Long presses on empty cells or outside the grid start no drag.
        override fun onLongPress(e: MotionEvent) {
            val index = indexAt(e.x, e.y)
            if (index < 0 || cells[index].photo == null) return
            val cell = cells[index]
            draggingCell = cell
            dragStartIndex = index
            grabX = e.x - cell.left
            grabY = e.y - cell.top
            // Bringing the cell to the front draws it over its neighbours while it moves, and the
            // parent is asked not to intercept so a scrolling container doesn't take over the
            // gesture.
            cell.bringToFront()
            cell.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start()
            parent?.requestDisallowInterceptTouchEvent(true)
        }
    })

    init {
        cells.forEach { addView(it) }
    }

    fun setImageChangesListener(listener: ImageChangesListener) {
        imageChangesListener = listener
    }

    /**
     * Photos in place order, skipping empty cells.
     */
    internal fun photos(): List<User.Photo> = cells.mapNotNull { it.photo }

    private fun photoCount() = cells.count { it.photo != null }

    /**
     * Shows [photos] in order, dropping any beyond the six cells.
     */
    internal fun setPhotos(photos: List<User.Photo>) {
        // Cells past the end of the list get null and show as empty; with two photos, places 2 to
        // 5 are emptied.
        cells.forEachIndexed { index, cell -> cell.bind(photos.getOrNull(index)) }
    }

    /**
     * Reports [photo], already shown at [index], as newly added.
     */
    internal fun reportAdded(photo: User.Photo, index: Int) {
        // Only notifies the listener; the photo must already be in place through setPhotos.
        imageChangesListener?.onImageAdded(photo, index)
    }

    /**
     * Example: deleting the photo at place 1 of four moves that cell to place 5, so the photos at
     * places 2 and 3 move up to 1 and 2 on the next layout. The listener gets the place the photo
     * had.
     */
    private fun removePhotoAt(index: Int) {
        val cell = cells[index]
        val photo = cell.photo
        // The emptied cell goes to the end, so the photos stay together at the front.
        cell.bind(null)
        cells.removeAt(index)
        cells.add(cell)
        requestLayout()
        imageChangesListener?.onImageDeleted(photo, index)
    }

    /**
     * Same sum as in onMeasure, from the laid-out width; 0 or less before the first layout, which
     * makes indexAt return -1.
     */
    private fun cellSize() = (width - paddingLeft - paddingRight - gap * (COLUMNS - 1)) / COLUMNS

    private fun indexAt(x: Float, y: Float): Int {
        val size = cellSize()
        if (size <= 0) return -1
        // A touch in the gap after a cell maps to that cell, because the division truncates: with
        // size 344 and gap 24, an x of paddingLeft + 360 gives 360 / 368 and so column 0.
        val column = ((x - paddingLeft) / (size + gap)).toInt()
        val row = ((y - paddingTop) / (size + gap)).toInt()
        // The padding test is needed because truncation also turns small negative values into 0,
        // so x = paddingLeft - 10 would otherwise land in column 0.
        if (x < paddingLeft || y < paddingTop || column !in 0 until COLUMNS || row !in 0 until MAX_PHOTOS / COLUMNS) return -1
        // Row-major place: row 1, column 2 gives place 5.
        return row * COLUMNS + column
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height comes from the width alone and the height spec is not consulted: at a width
        // of 1080, no padding and a 24 px gap, each cell is (1080 - 48) / 3 = 344 and the view is
        // 344 * 2 + 24 = 712 tall.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val size = (width - paddingLeft - paddingRight - gap * (COLUMNS - 1)) / COLUMNS
        val rows = MAX_PHOTOS / COLUMNS
        val height = paddingTop + paddingBottom + size * rows + gap * (rows - 1)
        // A negative size, when padding and gaps exceed the width, is raised to 0 for the cell
        // spec.
        val cellSpec = MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), MeasureSpec.EXACTLY)
        cells.forEach { it.measure(cellSpec, cellSpec) }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val size = cellSize()
        cells.forEachIndexed { index, cell ->
            val left = paddingLeft + (index % COLUMNS) * (size + gap)
            val top = paddingTop + (index / COLUMNS) * (size + gap)
            cell.layout(left, top, left + size, top + size)
        }
    }

    /**
     * While a drag is on, every event is consumed here and the gesture detector sees none of them,
     * including the up that ends the drag.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val cell = draggingCell
        if (cell != null) {
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    val target = indexAt(event.x, event.y)
                    val current = cells.indexOf(cell)
                    // Photos only trade places with photos; empty cells stay behind them.
                    if (target >= 0 && target != current && cells[target].photo != null) {
                        // Removing and inserting at the target shifts the cells in between:
                        // dragging from place 0 to place 2 moves the cells at 1 and 2 to 0 and 1.
                        cells.removeAt(current)
                        cells.add(target, cell)
                        requestLayout()
                    }
                    // Translation is relative to the cell's laid-out position, so once a layout
                    // moves the cell after a swap, the next move event corrects the offset and the
                    // cell stays under the finger.
                    cell.translationX = event.x - grabX - cell.left
                    cell.translationY = event.y - grabY - cell.top
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    draggingCell = null
                    cell.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f).setDuration(150).start()
                    // The final place is the cell's index in the list; a drag that ends where it
                    // started is not reported.
                    val index = cells.indexOf(cell)
                    if (index != dragStartIndex) {
                        imageChangesListener?.onImageEdited(cell.photo, index)
                    }
                }
            }
            return true
        }
        return gestureDetector.onTouchEvent(event)
    }

    /**
     * One cell: the photo, or a plus sign when empty; a photo has a delete badge in its top-right
     * corner.
     */
    private inner class Cell(context: Context) : FrameLayout(context) {
        /**
         * Set only through bind, so the stored photo and what the cell draws change together.
         */
        var photo: User.Photo? = null
            private set
        private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        /**
         * Badge radius of 10dp; the tap area is a square of three radii in the top-right corner,
         * 60 px across at density 2, larger than the drawn circle.
         */
        private val badgeRadius = 10 * density
        private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2A2A2A.toInt() }
        private val signPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF888888.toInt()
            strokeWidth = 2 * density
            strokeCap = Paint.Cap.ROUND
        }
        private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC000000.toInt() }
        private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            strokeWidth = 1.5f * density
            strokeCap = Paint.Cap.ROUND
        }

        init {
            // Needed for onDraw to run, since a FrameLayout skips drawing its own content by
            // default.
            setWillNotDraw(false)
            addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            // A 6dp rounded outline, with clipToOutline so the photo and the empty fill are cut to
            // the rounded corners.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, 6 * density)
                }
            }
            clipToOutline = true
        }

        fun bind(photo: User.Photo?) {
            this.photo = photo
            if (photo == null) {
                imageView.setImageDrawable(null)
            } else {
                ImageLoader.displayImage(context, photo.filename, imageView)
            }
            // Redraws so the plus sign or the badge matches the new state.
            invalidate()
        }

        /**
         * Takes cell-relative coordinates: with a radius of 20 px and a width of 300, touches with
         * x at least 240 and y at most 60 hit.
         */
        fun inDeleteBadge(x: Float, y: Float) = x >= width - badgeRadius * 3 && y <= badgeRadius * 3

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // onDraw paints beneath the children, so the dark fill sits behind the emptied image
            // view.
            if (photo == null) {
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), emptyPaint)
            }
        }

        /**
         * dispatchDraw paints after the children, so the plus sign and the badge appear over the
         * image.
         */
        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            if (photo == null) {
                val cx = width / 2f
                val cy = height / 2f
                // Each arm is an eighth of the width, so each line of the plus spans a quarter: 86
                // px in a 344 px cell.
                val arm = width / 8f
                canvas.drawLine(cx - arm, cy, cx + arm, cy, signPaint)
                canvas.drawLine(cx, cy - arm, cx, cy + arm, signPaint)
            } else {
                // The badge's centre sits 1.5 radii in from the top and right edges, inside the
                // three-radius tap square.
                val cx = width - badgeRadius * 1.5f
                val cy = badgeRadius * 1.5f
                canvas.drawCircle(cx, cy, badgeRadius, badgePaint)
                val arm = badgeRadius * 0.45f
                canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, crossPaint)
                canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, crossPaint)
            }
        }
    }

    companion object {
        /**
         * MAX_PHOTOS must be a multiple of COLUMNS, since the row count used in measuring and hit
         * testing is MAX_PHOTOS / COLUMNS.
         */
        const val MAX_PHOTOS = 6
        private const val COLUMNS = 3
    }
}
