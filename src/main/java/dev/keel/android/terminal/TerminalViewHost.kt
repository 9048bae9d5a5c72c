/*
 * Builds the Compose host for a Termux TerminalView bound to one LiveSession. The view and its
 * TerminalClient read every callback through rememberUpdatedState holders, so recomposition swaps
 * in new lambdas without rebuilding the view. While the view is shown, a DisposableEffect binds
 * the controller and a TerminalSink to it. The sink feeds screen updates to an OutputAnnouncer,
 * and the text it picks is posted into a state that LiveAnnouncement speaks. Font size leaves
 * through onFontSizeChange and returns as fontSizeSp, which the update block applies only when the
 * pixel size differs.
 */
package dev.keel.android.terminal

import android.content.ClipboardManager
import android.content.Context
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import com.termux.view.TerminalView
import dev.keel.android.sessions.LiveSession
import dev.keel.android.ui.components.LiveAnnouncement

/**
 * Hosts the Termux [com.termux.view.TerminalView] for one [LiveSession]: themed, with keyboard on tap,
 * font size via pinch and Ctrl+Shift plus/minus, link taps, bell and clipboard.
 */
@Composable
fun TerminalViewHost(
    session: LiveSession,
    controller: TerminalController,
    mods: ModifierKeys,
    theme: TerminalTheme,
    fontSizeSp: Int,
    keepScreenOn: Boolean,
    onFontSizeChange: (Int) -> Unit,
    onResize: (cols: Int, rows: Int) -> Unit,
    onUrl: (String) -> Unit,
    onPasteRequest: (String) -> Unit,
    onBell: () -> Unit,
    modifier: Modifier = Modifier,
    /** Fired on a horizontal swipe. */
    onSwipe: (Int) -> Unit = {},
) {
    // Converts sp to px using the damped font scale. For example, 14 sp at font scale 1.5 and
    // density 2 gives 14 * 1.25 * 2 = 35 px. Any result under 8 px is raised to 8.
    val fontSizePx = with(LocalDensity.current) { (fontSizeSp * fontScaleFixed(fontScale) * density).toInt().coerceAtLeast(8) }
    // Latest values for callbacks held by the long-lived view and client.
    val currentFont = rememberUpdatedState(fontSizeSp)
    val fontChange = rememberUpdatedState(onFontSizeChange)
    val resize = rememberUpdatedState(onResize)
    val url = rememberUpdatedState(onUrl)
    val pasteReq = rememberUpdatedState(onPasteRequest)
    val bell = rememberUpdatedState(onBell)
    val swipe = rememberUpdatedState(onSwipe)
    // Per-session state; recreated when the session changes.
    val announcer = remember(session) { OutputAnnouncer() }
    // Holds the text handed to LiveAnnouncement; it starts empty for each new session.
    var spoken by remember(session) { mutableStateOf("") }
    // The accessibility label lambda reads this delegated state each time it runs, so the label
    // follows title changes without recreating the view.
    val title by rememberUpdatedState(session.title)

            // There is one client per session. It keeps the State holders rather than their
            // values, so it always calls the latest callbacks. Its view is lateinit and set only
            // in the factory below, so nothing may read client.view before the view exists.
            val client = remember(session) {
                TerminalClient(currentFont, fontChange, session, controller, url, announcer, pasteReq, mods, resize)
            }

    // Box gives an overlay slot for the LiveAnnouncement above the full-size terminal view.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        key(session) { AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            // Wrapper that intercepts horizontal swipes and pinch zoom; swipes are off while selecting text
            // or while the terminal app tracks the mouse.
            val page = SwipeFrame(ctx).apply {
                // Reads swipe.value at call time, so the newest onSwipe runs.
                this.onSwipe = { swipe.value(it) }
                // A pinch delta is added to the current size and clamped to 6..32 sp; for example,
                // 31 + 2 gives 32.
                onZoom = { delta -> fontChange.value((currentFont.value + delta).coerceIn(6, 32)) }
                swipeEnabled = { !client.view.isSelectingText && !session.bridge.emulator.isMouseTrackingActive }
            }
            TerminalView(ctx, null).apply {
                // The client's callbacks read view, so it is published before the client is set
                // and the session attached; onEmulatorSet, for instance, reads the view's
                // emulator.
                client.view = this
                setTerminalViewClient(client)
                setTextSize(fontSizePx)
                // Monospaced font for the character grid; the default stays if it can't be loaded.
                ResourcesCompat.getFont(ctx, dev.keel.android.R.font.jetbrains_mono_regular)?.let { setTypeface(it) }
                // The tag records the pixel size last applied, so update calls setTextSize only
                // when the size actually changes.
                tag = fontSizePx
                isFocusable = true; isFocusableInTouchMode = true
                importantForAutofill = android.view.View.IMPORTANT_FOR_AUTOFILL_NO   // keep password managers off the terminal
                contentDescription = "Terminal, ${session.title}"                    // TalkBack names the region
                attachSession(session.bridge.session)
                setTerminalCursorBlinkerRate(0)                                      // cursor doesn't blink
                accessibilityDelegate = TerminalAccessibilityDelegate(
                    this,
                    { "Terminal, $title" },
                    { controller.showKeyboard() },
                )
                // The mouse handler's paste action reads the clipboard when used and sends an
                // empty string when there is nothing to paste.
                page.mouse = TerminalMouse(this) { pasteReq.value(readClipboard(ctx) ?: "") }
                page.addView(this, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ))
            }
            page
        },
        update = { _ ->
            client.view.keepScreenOn = keepScreenOn
            if (client.view.tag != fontSizePx) { client.view.tag = fontSizePx; client.view.setTextSize(fontSizePx) }
        },
    ) }
        // Announces the latest output picked by OutputAnnouncer.
        LiveAnnouncement(spoken)
    }

    // Reapply the palette when the session or theme changes.
    LaunchedEffect(session, theme) {
        // Also runs on first composition, so a new session starts with the current theme's
        // palette.
        session.bridge.applyPalette(theme.termuxPalette())
    }

    // Bind the controller and the session's sink to this view while it is shown.
    DisposableEffect(session) {
        controller.session = session
        // Posted 350 ms after the last screen update; speaks what the announcer collected.
        val tick = Runnable { announcer.take()?.let { spoken = it } }
        controller.announcer = announcer
        // A new sink is made on each run of the effect; onDispose compares by identity against
        // this exact instance.
        val sink = TerminalSink(client, tick, announcer, pasteReq, bell)
        session.sink = sink
        controller.view = client.view
        // Repaint and take focus.
        client.view.onScreenUpdated()
        // Focus lets hardware keys reach the client's onKeyDown.
        client.view.requestFocus()
        // Only clear bindings that still point at this host, so a newer one isn't unbound.
        onDispose {
            if (session.sink === sink) session.sink = null
            if (controller.view === client.view) controller.view = null
            if (controller.session === session) controller.session = null
            if (controller.announcer === announcer) controller.announcer = null
            client.view.removeCallbacks(tick)
        }
    }
}

// First clipboard item as text, or null when there is nothing to paste.
fun readClipboard(context: Context): String? {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = cm.primaryClip ?: return null
    if (clip.itemCount == 0) return null
    // coerceToText gives a text form for non-text clip items; an empty result becomes null, like a
    // missing clip.
    return clip.getItemAt(0).coerceToText(context)?.toString()?.takeIf { it.isNotEmpty() }
}

// Drops trailing blank lines; null when nothing but blanks is left.
fun withoutBlankTail(text: String): String? {
    val lines = text.split('\n')
    val lastContent = lines.indexOfLast { it.isNotBlank() }
    // Example: "a\nb\n \n" splits into ["a", "b", " ", ""], so lastContent is 1 and the first two
    // lines give "a\nb". With all-blank input the index is -1, nothing is kept, and the result is
    // null.
    return lines.take(if (lastContent < 0) 0 else lastContent + 1).joinToString("\n").takeIf { it.isNotBlank() }
}

// Halves the growth of the system font scale above 1x.
private fun fontScaleFixed(scale: Float): Float =
    if (scale <= 1f) scale else 1f + ((scale - 1f) * 0.5f)
