/*
 * Wraps the terminal view and watches its touch, wheel and hover input, so that a quick sideways
 * swipe or a mouse wheel tilt switches sessions and Ctrl plus the wheel zooms. Everything else
 * passes through untouched. Touch goes first to the mouse handler in dispatchTouchEvent. Then
 * onInterceptTouchEvent records where the finger went down and decides, move by move, whether to
 * take the gesture. Once the gesture is taken, onTouchEvent measures it on release and calls
 * onSwipe. The down fields are shared by these two methods, so every gesture must pass ACTION_DOWN
 * through the intercept before onTouchEvent can judge it.
 */
package dev.keel.android.terminal

import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Touch intercept that turns a deliberate horizontal swipe into previous/next
 * session.
 *
 * termux TerminalView scrolls terminal content internally, so this frame only reads
 * raw MotionEvents and takes no part in the gesture until it is clearly a swipe:
 * ACTION_DOWN returns false, and the gesture is only intercepted on a quick,
 * horizontal-dominant ACTION_MOVE. Vertical scroll, multi-touch and selection are
 * left to the terminal.
 *
 * Swipes and sideways tilt scrolling are only acted on while [swipeEnabled] says so.
 */
class SwipeFrame(context: Context) : FrameLayout(context) {

    /**
     * Called by both finger swipes and wheel tilts; when it is null those gestures are still
     * consumed, they just do nothing.
     */
    var onSwipe: ((direction: Int) -> Unit)? = null   // -1 = previous session, +1 = next

    /** Ctrl + scroll wheel → change font size. (direction: +1 = in, -1 = out) */
    var onZoom: ((direction: Int) -> Unit)? = null

    /** Decides whether a swipe or tilt scroll may switch sessions. */
    var swipeEnabled: () -> Boolean = { true }

    /** Time of the last tilt-paged session, for the repeat gate below. */
    private var lastTilt = -1_000L

    /**
     * Routes Bluetooth mouse movement and clicks to the shell (see [TerminalMouse]).
     * Checked before any swipe handling.
     */
    internal var mouse: TerminalMouse? = null

    /**
     * Three times the system touch slop, so a touch slop of 8 px gives a 24 px threshold for both
     * the swipe test and the vertical cut-off.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop * 3  // swipe, not jitter
    /**
     * Used only on release, multiplied by four, as the speed that counts a short swipe as a fling.
     */
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity

    /**
     * Written on ACTION_DOWN in onInterceptTouchEvent and read again on ACTION_UP in onTouchEvent.
     */
    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    /**
     * True while the current gesture may still become a swipe; it is set from swipeEnabled on down
     * and cleared by vertical movement, release or cancel.
     */
    private var tracking = false
    private var multi = false   // pinch / two-finger: leave it to the terminal entirely

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Mouse first: see [mouse]. `false` means it wasn't the mouse at all.
        if (mouse?.handle(ev) { e -> super.dispatchTouchEvent(e) } == true) return true
        // Reached when there is no mouse handler or it did not claim the event, so the normal
        // path, including onInterceptTouchEvent, runs.
        return super.dispatchTouchEvent(ev)
    }

    // Mouse hover / scroll wheel don't reach dispatchTouchEvent — they're delivered
    // as generic motion events, which is what Bluetooth mice and trackpads look like.
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        // Every generic event, scroll included, is shown to the mouse handler before the zoom and
        // tilt checks, and its result is ignored.
        mouse?.hover(ev)

        // Only scroll events can zoom or page; all other generic events fall through to the
        // default dispatch.
        if (ev.actionMasked == MotionEvent.ACTION_SCROLL) {
            val v = ev.getAxisValue(MotionEvent.AXIS_VSCROLL)
            val h = ev.getAxisValue(MotionEvent.AXIS_HSCROLL)
            // Ctrl needs a nonzero vertical step, so Ctrl with a purely sideways scroll falls
            // through to the tilt check; v = -1 gives zoom out (-1).
            if ((ev.metaState and KeyEvent.META_CTRL_ON) != 0 && v != 0f) {
                // Ctrl + scroll zooms, as in desktop terminals.
                onZoom?.invoke(if (v > 0) 1 else -1)
                // Consuming the event keeps the terminal from also scrolling its content on a
                // zoom.
                return true
            }
            // A sideways wheel tilt pages sessions, but only when swiping is enabled.
            if (isTilt(ev.source, h, v) && swipeEnabled()) {
                // Repeat gate: one session switch per TiltRepeatMs.
                if (ev.eventTime - lastTilt >= TiltRepeatMs) {
                    lastTilt = ev.eventTime
                    // A positive horizontal value means next session, zero or negative means
                    // previous.
                    onSwipe?.invoke(if (h > 0) 1 else -1)
                }
                // Tilts inside the gate window are still consumed, so the terminal never scrolls
                // on them.
                return true
            }
        }
        return super.dispatchGenericMotionEvent(ev)
    }

    /**
     * Returning true here steals the rest of the gesture from the terminal and routes it to
     * onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y; downTime = ev.eventTime
                // The gate is captured once, on the finger going down, so a gesture
                // is decided whole rather than changing mid-swipe.
                tracking = swipeEnabled()
                // Cleared for every new gesture, so a pinch earlier on does not block the next
                // single-finger swipe.
                multi = false
                return false   // observe; never take over
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Two fingers = zoom/pinch/two-finger-scroll for the terminal — never a swipe.
                multi = true
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                // Once tracking has been dropped or a second finger has landed, no later move can
                // take the gesture.
                if (!tracking || multi) return false
                val dx = ev.x - downX
                val dy = ev.y - downY
                // Horizontal-dominant and quick → this is a swipe; take the gesture.
                if (abs(dx) > slop && abs(dx) > abs(dy) * 2.5f && (ev.eventTime - downTime) < 350L) {
                    // Example with slop 24: dx 60, dy 20 after 200 ms passes, since 60 > 24 and 60
                    // > 50; dy 30 fails, since 60 is not greater than 75.
                    return true
                }
                // Once it's clearly vertical, the terminal owns it — stop tracking so a
                // slow sideways drift mid-scroll can never fire a swipe later.
                if (abs(dy) > slop) tracking = false
                return false
            }
        }
        // Up, cancel and pointer-up are never intercepted.
        return false
    }

    /**
     * Returns true for every action so the whole taken gesture stays here until it ends.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // We only get here if we took the gesture (swipe). Consume until up/cancel.
        when (ev.actionMasked) {
            MotionEvent.ACTION_UP -> {
                val dx = ev.x - downX
                // Clamped to 1 ms so a release stamped at the same time as the down cannot divide
                // by zero.
                val dt = (ev.eventTime - downTime).coerceAtLeast(1L)
                // Example: dx 120 px over 100 ms gives 1200 px/s.
                val velocity = (abs(dx) / dt) * 1000f   // px/s
                // Either distance over a sixth of the width (180 px on a 1080 px frame) or speed
                // over four times minFling fires; a taken gesture that meets neither switches
                // nothing.
                if (abs(dx) > width / 6f || velocity > minFling * 4) {
                    // finger swipes LEFT → next session; swipes RIGHT → previous
                    onSwipe?.invoke(if (dx < 0) 1 else -1)
                }
                tracking = false
            }
            MotionEvent.ACTION_CANCEL -> tracking = false
        }
        return true
    }

    companion object {
        /** Minimum time between two tilt-paged session switches. */
        private const val TiltRepeatMs = 250L
    }
}

/**
 * A sideways scroll from a mouse (not a touchpad): purely horizontal, at least one
 * full step.
 */
fun isTilt(source: Int, h: Float, v: Float): Boolean {
    // Both source bits must be set in full and the touchpad bit must be clear; v must be exactly
    // zero, so h = 0.5 or any diagonal scroll is not a tilt.
    return (source and InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE &&
        (source and InputDevice.SOURCE_TOUCHPAD) != InputDevice.SOURCE_TOUCHPAD &&
        v == 0f && abs(h) >= 1f
}
