/*
 * Draws a floating joystick panel and turns its touches into listener callbacks: a stick with a
 * movable knob, four corner buttons (close, drag, resize, collapse) and, below them, a speed
 * slider. All geometry is in fixed logical units (180 by 225) that onMeasure and onDraw multiply
 * by density times joystickScale, and touch positions are divided by the same factor. ACTION_DOWN
 * hit-tests once to pick a TouchTarget, which then owns every move and the end of that gesture.
 * Stick input goes through a JoystickTracker, whose hold deadline is served by a posted runnable
 * that must be removed whenever the gesture ends.
 */
package com.valdania

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

class JoystickView(context: Context) : View(context) {
    interface JoystickListener {
        /** Called whenever the stick state changes. */
        fun onStickValue(state: JoystickState)

        fun onCloseClick()

        /**
         * Receives raw screen-pixel deltas since the previous move event, not logical units.
         */
        fun onDrag(dx: Float, dy: Float)

        fun onDragEnd()

        /**
         * ended is false for each change during a resize drag and true exactly once when the
         * gesture ends, including when it is cancelled.
         */
        fun onResize(
            scale: Float,
            ended: Boolean,
        )

        fun onCollapseToggle(collapsed: Boolean)

        /**
         * fromUser is false for updates during a slider drag and true for the final value reported
         * when the drag ends.
         */
        fun onSpeedChanged(
            metresPerSecond: Double,
            fromUser: Boolean,
        )
    }

    /**
     * Picked by hitTest on ACTION_DOWN; it stays the gesture's target until it ends, wherever the
     * finger moves.
     */
    private enum class TouchTarget {
        CLOSE,
        DRAG,
        RESIZE,
        COLLAPSE,
        SPEED,
        STICK,
    }

    var listener: JoystickListener? = null

    /**
     * Layout is requested because onMeasure switches the height between HEIGHT and
     * COLLAPSED_HEIGHT; setting it from code does not call the listener.
     */
    var collapsed = false
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Clamped to 0.75..1.5, so 2.0 is stored as 1.5; a new value changes the measured size, hence
     * requestLayout.
     */
    var joystickScale = DEFAULT_JOYSTICK_SCALE
        set(value) {
            val clamped = value.coerceIn(MIN_JOYSTICK_SCALE, MAX_JOYSTICK_SCALE)
            if (field == clamped) return
            field = clamped
            requestLayout()
            invalidate()
        }

    /**
     * Stored after SpeedConverter.clampSpeed; setting it only redraws and never notifies the
     * listener.
     */
    var speedMetresPerSecond = 1.0
        set(value) {
            val clamped = SpeedConverter.clampSpeed(value)
            if (field == clamped) return
            field = clamped
            invalidate()
        }

    var speedUnit: SpeedUnit = SpeedUnit.KILOMETRES_PER_HOUR
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var accentColor = DEFAULT_ACCENT_COLOR
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * Tracker for the stick; it is given the platform long-press timeout in milliseconds.
     */
    private val stick = JoystickTracker(ViewConfiguration.getLongPressTimeout().toLong())
    /**
     * Measured in pixels; beginGesture divides it by scale() to get logical units.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val density = resources.displayMetrics.density

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
        }
    private val trackPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 2f
        }
    private val knobGlowPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient is centred at the origin with radius 28, so drawStick translates the
            // canvas to the knob before drawing with this paint.
            shader =
                RadialGradient(
                    0f,
                    0f,
                    28f,
                    SHADOW_COLORS,
                    SHADOW_STOPS,
                    Shader.TileMode.CLAMP,
                )
        }

    /**
     * 12sp in pixels; drawSpeedLabel divides it by density because the canvas is already scaled,
     * so the text ends up at 12sp times joystickScale.
     */
    private val labelTextSize =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            12f,
            resources.displayMetrics,
        )

    private val labelPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }

    /**
     * Scratch rectangle reused by the slider background and the label, so onDraw allocates none.
     */
    private val labelRect = RectF()

    private val backgroundDrawable = loadDrawable(R.drawable.joystick_bg_grey)
    private val closeDrawable = loadDrawable(R.drawable.close_icon)
    private val dragDrawable = loadDrawable(R.drawable.shape)
    private val resizeDrawable = loadDrawable(R.drawable.expand)
    private val collapseDrawable = loadDrawable(R.drawable.arrow)
    private val walkingDrawable = loadDrawable(R.drawable.walking)
    private val cyclingDrawable = loadDrawable(R.drawable.cycle)
    private val drivingDrawable = loadDrawable(R.drawable.driving)

    /**
     * Pointer that owns the current gesture, or INVALID_POINTER_ID when none is active.
     */
    private var activePointerId = MotionEvent.INVALID_POINTER_ID
    private var activeTarget: TouchTarget? = null
    private var lastRawX = 0f
    private var lastRawY = 0f
    private var startRawX = 0f
    private var startRawY = 0f
    /**
     * Resize is computed from the scale and raw position at ACTION_DOWN, not incrementally per
     * move.
     */
    private var gestureStartScale = DEFAULT_JOYSTICK_SCALE
    /**
     * Cleared by handleMove while the finger is off the pressed CLOSE or COLLAPSE button; the tap
     * fires on release only if still set.
     */
    private var tapValid = false
    private var speedDragging = false

    // Fires when the stick has been held until the tracker's deadline.
    private val longPressRunnable =
        Runnable {
            // The listener is called only when the tracker reports a change, but the view redraws
            // either way.
            if (stick.onHoldTimeout(SystemClock.uptimeMillis())) {
                listener?.onStickValue(stick.state)
            }
            invalidate()
        }

    init {
        setHapticFeedbackEnabled(true)
    }

    /**
     * Takes logical coordinates; the 24-unit icon is centred on the button and rotated about its
     * centre, which flips the collapse arrow by 180 degrees.
     */
    private fun drawButton(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        drawable: Drawable,
        rotationDegrees: Float,
    ) {
        fillPaint.color = BACKGROUND_SHADE_COLOR
        canvas.drawCircle(cx, cy, BUTTON_RADIUS, fillPaint)

        val save = canvas.save()
        canvas.rotate(rotationDegrees, cx, cy)
        drawDrawable(canvas, drawable, cx - 12f, cy - 12f, 24f, 24f)
        canvas.restoreToCount(save)
    }

    private fun drawStick(canvas: Canvas) {
        // Background ring, then the knob's shadow and the knob at the stick offset.
        drawDrawable(canvas, backgroundDrawable, 15f, 14.5f, 150f, 150f)

        val knobX = CENTER_X + stick.vectorX
        val knobY = CENTER_Y + stick.vectorY
        val save = canvas.save()
        // The shadow sits 4 units below the knob.
        canvas.translate(knobX, knobY + 4f)
        canvas.drawCircle(0f, 0f, 28f, knobGlowPaint)
        canvas.restoreToCount(save)

        fillPaint.color = Color.WHITE
        canvas.drawCircle(knobX, knobY, 24f, fillPaint)
    }

    /**
     * Translating first and giving the drawable bounds at the origin keeps fractional positions
     * such as 14.5, which integer bounds would round away.
     */
    private fun drawDrawable(
        canvas: Canvas,
        drawable: Drawable,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
    ) {
        val save = canvas.save()
        canvas.translate(left, top)
        drawable.setBounds(0, 0, width.roundToInt(), height.roundToInt())
        drawable.draw(canvas)
        canvas.restoreToCount(save)
    }

    private fun drawSpeedSlider(canvas: Canvas) {
        fillPaint.color = BACKGROUND_SHADE_COLOR
        labelRect.set(0f, SPEED_TOP, WIDTH, SPEED_BOTTOM)
        canvas.drawRoundRect(labelRect, 15f, 15f, fillPaint)

        val modeIcon =
            when (SpeedConverter.travelModeFor(speedMetresPerSecond)) {
                TravelMode.WALKING -> walkingDrawable
                TravelMode.CYCLING -> cyclingDrawable
                TravelMode.DRIVING -> drivingDrawable
            }
        drawDrawable(canvas, modeIcon, 8f, SPEED_TOP + 7.5f, 18f, 15f)

        // Knob position along the track: for a slider fraction of 0.5, 37.88 + 0.5 * 124.24 =
        // 100.0.
        val sliderX = SPEED_TRACK_LEFT + SpeedConverter.speedToSlider(speedMetresPerSecond) * SPEED_TRACK_WIDTH
        val trackY = SPEED_CENTER_Y + 0.5f
        trackPaint.color = TRACK_COLOR
        // Grey line over the full 31..169 span, then the accent part from its left end up to the
        // knob.
        canvas.drawLine(SPEED_LINE_LEFT, trackY, SPEED_LINE_RIGHT, trackY, trackPaint)
        trackPaint.color = accentColor
        canvas.drawLine(SPEED_LINE_LEFT, trackY, sliderX, trackY, trackPaint)
        fillPaint.color = Color.WHITE
        canvas.drawCircle(sliderX, SPEED_CENTER_Y, 4.98f, fillPaint)
        strokePaint.color = accentColor
        strokePaint.strokeWidth = 2f
        canvas.drawCircle(sliderX, SPEED_CENTER_Y, 3.98f, strokePaint)
    }

    /**
     * Pill sized to the text plus 10 units, centred horizontally between y 170 and 190, just above
     * the slider; onDraw shows it only while the slider is dragged.
     */
    private fun drawSpeedLabel(canvas: Canvas) {
        val label = SpeedConverter.formatSpeed(speedMetresPerSecond, speedUnit)
        labelPaint.textSize = labelTextSize / density
        val labelWidth = labelPaint.measureText(label) + 10f
        labelRect.set(CENTER_X - labelWidth / 2f, SPEED_LABEL_TOP, CENTER_X + labelWidth / 2f, SPEED_LABEL_BOTTOM)
        fillPaint.color = BACKGROUND_SHADE_COLOR
        canvas.drawRoundRect(labelRect, 10f, 10f, fillPaint)
        // ascent is negative, so subtracting the half-sum of descent and ascent centres the glyphs
        // vertically on the pill.
        val baseline = labelRect.centerY() - (labelPaint.descent() + labelPaint.ascent()) / 2f
        canvas.drawText(label, CENTER_X, baseline, labelPaint)
    }

    /**
     * Buttons are hit within BUTTON_TAP_RADIUS (20), wider than their drawn radius of 15: a touch
     * at (20, 20) is about 7.1 from (15, 15) and returns CLOSE. The slider counts only when
     * expanded, since it is not drawn when collapsed.
     */
    private fun hitTest(
        x: Float,
        y: Float,
    ): TouchTarget? =
        when {
            isNear(x, y, BUTTON_RADIUS, BUTTON_RADIUS) -> TouchTarget.CLOSE
            isNear(x, y, WIDTH - BUTTON_RADIUS, BUTTON_RADIUS) -> TouchTarget.DRAG
            isNear(x, y, WIDTH - BUTTON_RADIUS, COLLAPSED_HEIGHT - BUTTON_RADIUS) -> TouchTarget.RESIZE
            isNear(x, y, BUTTON_RADIUS, COLLAPSED_HEIGHT - BUTTON_RADIUS) -> TouchTarget.COLLAPSE
            !collapsed && y in SPEED_TOP..SPEED_BOTTOM && x in 0f..WIDTH -> TouchTarget.SPEED
            hypot(x - CENTER_X, y - CENTER_Y) <= STICK_TOUCH_RADIUS -> TouchTarget.STICK
            else -> null
        }

    private fun isNear(
        x: Float,
        y: Float,
        centreX: Float,
        centreY: Float,
    ): Boolean = hypot(x - centreX, y - centreY) <= BUTTON_TAP_RADIUS

    /**
     * Runs during construction because the drawable fields use it, so a null drawable makes
     * creating the view throw IllegalStateException.
     */
    private fun loadDrawable(id: Int): Drawable = checkNotNull(ContextCompat.getDrawable(context, id)) { "Missing joystick drawable $id" }

    /**
     * Measure specs are ignored: at density 2 and scale 1 the view is 360 by 450 pixels, or 360 by
     * 358 when collapsed.
     */
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val logicalHeight = if (collapsed) COLLAPSED_HEIGHT else HEIGHT
        setMeasuredDimension(
            scaleToPixels(WIDTH).roundToInt(),
            scaleToPixels(logicalHeight).roundToInt(),
        )
    }

    override fun onDraw(canvas: Canvas) {
        val save = canvas.save()
        // After this scale every draw call below uses logical units.
        canvas.scale(scale(), scale())

        // The stick goes first so the corner buttons paint over it.
        drawStick(canvas)
        drawButton(canvas, BUTTON_RADIUS, BUTTON_RADIUS, closeDrawable, 0f)
        drawButton(canvas, WIDTH - BUTTON_RADIUS, BUTTON_RADIUS, dragDrawable, 0f)
        drawButton(canvas, WIDTH - BUTTON_RADIUS, COLLAPSED_HEIGHT - BUTTON_RADIUS, resizeDrawable, 0f)
        drawButton(
            canvas,
            BUTTON_RADIUS,
            COLLAPSED_HEIGHT - BUTTON_RADIUS,
            collapseDrawable,
            if (collapsed) 180f else 0f,
        )

        if (!collapsed) {
            if (speedDragging) drawSpeedLabel(canvas)
            drawSpeedSlider(canvas)
        }

        canvas.restoreToCount(save)
    }

    /**
     * Returning false on ACTION_DOWN when nothing was hit lets the touch go to views underneath;
     * all other events are consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return beginGesture(event)
            MotionEvent.ACTION_MOVE -> {
                // A move with no tracked pointer (index -1) is ignored.
                val activeIndex = event.findPointerIndex(activePointerId)
                if (activeIndex >= 0) handleMove(event, activeIndex)
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // Lifting a secondary finger ends nothing; only the owning pointer ends the
                // gesture.
                if (event.getPointerId(event.actionIndex) == activePointerId) {
                    endGesture(cancelled = false, eventTimeMs = event.eventTime)
                }
            }

            // If ACTION_POINTER_UP already ended the gesture, this call returns at once because
            // activeTarget is null.
            MotionEvent.ACTION_UP -> endGesture(cancelled = false, eventTimeMs = event.eventTime)
            MotionEvent.ACTION_CANCEL -> endGesture(cancelled = true, eventTimeMs = SystemClock.uptimeMillis())
        }
        return true
    }

    private fun beginGesture(event: MotionEvent): Boolean {
        val local = event.toLocalPoint()
        val target = hitTest(local.x, local.y) ?: return false
        activeTarget = target
        // On ACTION_DOWN the only pointer is index 0.
        activePointerId = event.getPointerId(0)
        lastRawX = event.rawX
        lastRawY = event.rawY
        tapValid = true
        when (target) {
            TouchTarget.STICK -> {
                // Touch slop in logical units: 24 px at density 3 and scale 1 gives 8.
                val threshold = touchSlop / scale()
                val wasLocked = stick.bearingLocked
                // The tracker takes offsets from the stick centre and the knob's travel radius
                // INNER_RADIUS.
                if (stick.onTouchDown(local.x - CENTER_X, local.y - CENTER_Y, INNER_RADIUS, event.eventTime, threshold)) {
                    listener?.onStickValue(stick.state)
                }
                vibrateOnBearingLock(wasLocked)
                // Posts the hold callback if the tracker set a deadline on touch down.
                scheduleLongPress()
                invalidate()
            }

            TouchTarget.RESIZE -> {
                startRawX = event.rawX
                startRawY = event.rawY
                gestureStartScale = joystickScale
            }

            TouchTarget.SPEED -> {
                speedDragging = true
                // A touch on the slider jumps the speed to that position immediately and shows the
                // label.
                setSpeedFromPosition(local.x, fromUser = false)
                invalidate()
            }

            TouchTarget.CLOSE,
            TouchTarget.DRAG,
            TouchTarget.COLLAPSE,
            -> {
            }
        }
        return true
    }

    private fun handleMove(
        event: MotionEvent,
        pointerIndex: Int,
    ) {
        val local = event.toLocalPoint(pointerIndex)
        // Screen position of this pointer: its view coordinate plus the view-to-screen offset from
        // the event's rawX and x.
        val rawX = event.getX(pointerIndex) + event.rawX - event.x
        val rawY = event.getY(pointerIndex) + event.rawY - event.y
        when (activeTarget) {
            TouchTarget.STICK -> {
                val wasLocked = stick.bearingLocked
                if (
                    stick.onTouchMove(local.x - CENTER_X, local.y - CENTER_Y, INNER_RADIUS, event.eventTime)
                ) {
                    listener?.onStickValue(stick.state)
                }
                vibrateOnBearingLock(wasLocked)
                // Drop the pending hold callback once no deadline remains.
                if (stick.holdTimeoutAtMs == null) removeCallbacks(longPressRunnable)
                invalidate()
            }

            TouchTarget.CLOSE,
            TouchTarget.COLLAPSE,
            -> {
                // Checked on every move, so sliding back onto the same button makes the tap valid
                // again.
                tapValid = hitTest(local.x, local.y) == activeTarget
            }

            TouchTarget.DRAG -> {
                // Raw coordinates keep the delta correct while the host moves the view under the
                // finger, which local coordinates would not.
                listener?.onDrag(rawX - lastRawX, rawY - lastRawY)
            }

            TouchTarget.RESIZE -> {
                // Growth is the mean of x and y travel in raw pixels, applied to the pixel width
                // at gesture start. With density 2, a start scale of 1 (360 px) and +90 on both
                // axes, the scale becomes 1 * 450 / 360 = 1.25 before clamping.
                val distanceGrowth = (rawX - startRawX + (rawY - startRawY)) / 2f
                val startingSize = WIDTH * density * gestureStartScale
                val oldScale = joystickScale
                joystickScale = gestureStartScale * (distanceGrowth + startingSize) / startingSize
                // Compared after the setter clamps, so no callback fires once a scale limit is
                // reached.
                if (joystickScale != oldScale) listener?.onResize(joystickScale, false)
            }

            TouchTarget.SPEED -> setSpeedFromPosition(local.x, fromUser = false)

            null -> {
            }
        }
        // Updated for every target; only DRAG reads the previous values.
        lastRawX = rawX
        lastRawY = rawY
    }

    private fun endGesture(
        cancelled: Boolean,
        eventTimeMs: Long,
    ) {
        // With no active gesture this does nothing, so repeated end calls from pointer-up, up,
        // visibility and detach are harmless.
        val target = activeTarget ?: return
        // Cleared before dispatch so listener callbacks see no gesture in progress.
        activeTarget = null
        activePointerId = MotionEvent.INVALID_POINTER_ID
        when (target) {
            TouchTarget.STICK -> {
                removeCallbacks(longPressRunnable)
                val changed = if (cancelled) stick.onTouchCancel() else stick.onTouchUp(eventTimeMs)
                if (changed) listener?.onStickValue(stick.state)
                invalidate()
            }

            TouchTarget.CLOSE -> if (!cancelled && tapValid) listener?.onCloseClick()
            // Drag and resize report their end even when cancelled.
            TouchTarget.DRAG -> listener?.onDragEnd()
            TouchTarget.RESIZE -> listener?.onResize(joystickScale, true)
            TouchTarget.COLLAPSE -> {
                if (!cancelled && tapValid) {
                    // Goes through the setter, which relayouts to the new height before the
                    // listener is told.
                    collapsed = !collapsed
                    listener?.onCollapseToggle(collapsed)
                }
            }

            TouchTarget.SPEED -> {
                speedDragging = false
                // Reports the final speed with fromUser true even when the gesture was cancelled.
                listener?.onSpeedChanged(speedMetresPerSecond, fromUser = true)
                invalidate()
            }
        }
    }

    private fun setSpeedFromPosition(
        x: Float,
        fromUser: Boolean,
    ) {
        // Fraction across the track; x = 100 gives (100 - 37.88) / 124.24 = 0.5. Touches beyond
        // the track give values outside 0..1, which are passed to sliderToSpeed as they are.
        val fraction = (x - SPEED_TRACK_LEFT) / SPEED_TRACK_WIDTH
        val value = SpeedConverter.sliderToSpeed(fraction)
        // The listener is called only when the speed changes, unless fromUser forces it.
        if (value != speedMetresPerSecond || fromUser) {
            speedMetresPerSecond = value
            listener?.onSpeedChanged(value, fromUser)
        }
    }

    /**
     * Converts view pixels to logical units: x = 270 at density 3 and scale 1 maps to 90, the
     * stick centre.
     */
    private fun MotionEvent.toLocalPoint(index: Int = 0): PointF {
        val currentScale = scale()
        return PointF(getX(index) / currentScale, getY(index) / currentScale)
    }

    private fun scaleToPixels(value: Float): Float = value * scale()

    private fun scale(): Float = density * joystickScale

    // Posts the hold callback for the tracker's current deadline, if any.
    private fun scheduleLongPress() {
        // Only one hold callback is ever pending.
        removeCallbacks(longPressRunnable)
        stick.holdTimeoutAtMs?.let { deadline ->
            postDelayed(longPressRunnable, max(0L, deadline - SystemClock.uptimeMillis()))
        }
    }

    private fun vibrateOnBearingLock(wasLocked: Boolean) {
        // Vibrates only on the change from unlocked to locked, not on every event while locked.
        if (!wasLocked && stick.bearingLocked) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Ends any gesture as cancelled, so the hold callback is removed and the listener sees the
        // end.
        if (visibility != VISIBLE) endGesture(cancelled = true, eventTimeMs = SystemClock.uptimeMillis())
    }

    override fun onDetachedFromWindow() {
        // Ends the gesture before super so no hold callback stays posted after detaching.
        endGesture(cancelled = true, eventTimeMs = SystemClock.uptimeMillis())
        super.onDetachedFromWindow()
    }

    /** Returns the stick to idle if it is in auto-forward mode. */
    fun recenterStick() {
        // Resetting does not call onStickValue.
        if (stick.state.mode != ControlMode.AUTO_FORWARD) return
        removeCallbacks(longPressRunnable)
        stick.resetToIdle()
        invalidate()
    }

    /**
     * All lengths are logical units, multiplied by density times joystickScale when drawn or
     * measured.
     */
    companion object {
        private const val CENTER_X = 90f
        private const val CENTER_Y = 89.5f
        private const val BUTTON_RADIUS = 15f
        private const val BUTTON_TAP_RADIUS = 20f
        private const val WIDTH = 180f
        private const val HEIGHT = 225f
        /**
         * The bottom corner buttons are placed relative to this height so they stay visible when
         * collapsed.
         */
        private const val COLLAPSED_HEIGHT = 179f
        private const val INNER_RADIUS = 51f
        /**
         * Larger than INNER_RADIUS (51), so touches just outside the knob's travel circle still
         * grab the stick.
         */
        private const val STICK_TOUCH_RADIUS = 75f
        private const val SPEED_TOP = 195f
        private const val SPEED_BOTTOM = 225f
        private const val SPEED_CENTER_Y = 210f
        private const val SPEED_LINE_LEFT = 31f
        private const val SPEED_LINE_RIGHT = 169f
        /**
         * With SPEED_TRACK_WIDTH the knob moves between x 37.88 and 162.12.
         */
        private const val SPEED_TRACK_LEFT = 37.88f
        private const val SPEED_TRACK_WIDTH = 124.23999f
        private const val SPEED_LABEL_TOP = 170f
        private const val SPEED_LABEL_BOTTOM = 190f
        private const val DEFAULT_JOYSTICK_SCALE = 1f
        private const val MIN_JOYSTICK_SCALE = 0.75f
        private const val MAX_JOYSTICK_SCALE = 1.5f
        private val DEFAULT_ACCENT_COLOR = Color.rgb(63, 141, 253)

        private val SHADOW_COLORS =
            intArrayOf(
                Color.argb(38, 0, 0, 0),
                Color.argb(37, 0, 0, 0),
                Color.argb(32, 0, 0, 0),
                Color.argb(19, 0, 0, 0),
                Color.argb(6, 0, 0, 0),
                Color.argb(0, 0, 0, 0),
            )
        /**
         * Stops are relative to the gradient radius of 28, so the shadow fades between about 20
         * and 28 units from the knob centre.
         */
        private val SHADOW_STOPS = floatArrayOf(0f, 0.71428573f, 0.78571427f, 0.85714287f, 0.9285714f, 1f)

        private val BACKGROUND_SHADE_COLOR = Color.argb(128, 0, 0, 0)
        private val TRACK_COLOR = Color.argb(204, 219, 219, 220)
    }
}
