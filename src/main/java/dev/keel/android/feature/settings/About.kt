/*
 * Builds the About screen: the app's identity, project and contact links, the license notice and a
 * list of third-party components. AboutScreen measures the space it gets and lays out AboutTitle
 * and AboutDetails either side by side or in one scrolling column. Every link goes through
 * openLink, which starts a view intent and reports a fixed message to the caller's onNoApp
 * callback when the launch fails. SayThanksButton is a styled, accessible button whose click
 * handler is supplied by AboutTitle.
 */
package dev.keel.android.feature.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.keel.android.R
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.MonoText
import dev.keel.android.ui.components.SectionHeader
import dev.keel.android.ui.components.dpadScrolls
import dev.keel.android.ui.theme.Keel

/** Shown when no app can open a link. */
internal const val NO_APP_FOR_LINK = "No app can open this link."

/** Open [url] with a view intent; report when nothing can handle it. */
internal fun openLink(context: Context, url: String, onNoApp: (String) -> Unit) {
    // Uri.parse does not validate the string, so a malformed URL only shows up as a failed launch
    // below.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or
    // Android rejects the launch; an Activity context starts it in its own task.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Any failure, whether no handler (ActivityNotFoundException) or something else, is swallowed
    // and reported as the same NO_APP_FOR_LINK message.
    runCatching { context.startActivity(intent) }
        .onFailure { onNoApp(NO_APP_FOR_LINK) }
}

/**
 * Picks a two-pane or single-column layout from the width left after the Scaffold padding. The top
 * bar uses topInsets when given, otherwise the default app-bar insets. showMessage defaults to a
 * no-op, so failed links are silent unless the caller passes a handler.
 */
@Composable
fun AboutScreen(
    version: String,
    onDone: () -> Unit,
    topInsets: WindowInsets? = null,
    showMessage: (String) -> Unit = {},
) {
    // Zero content insets stop the Scaffold from padding for system bars; each layout below
    // applies navigationBarsPadding itself.
    Scaffold(
        topBar = { KeelTopBar("About", onBack = onDone, windowInsets = topInsets ?: TopAppBarDefaults.windowInsets) },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(pad)) {
            // At 640dp or wider, for example 700dp, the emblem pane takes all width left over
            // beside a fixed 320dp details pane. A 400dp phone gets the single scrolling column
            // instead.
            if (maxWidth >= 640.dp) {
                val gap = 20.dp
                // This pad shadows the Scaffold's pad parameter. The Scaffold padding is already
                // applied to the BoxWithConstraints, so this 16dp is extra inner padding, also
                // used in the emblem height sum below.
                val pad = 16.dp
                Row(
                    Modifier.fillMaxSize().navigationBarsPadding().padding(pad),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                ) {
                    // Each pane has its own scroll state so the two scroll independently. The same
                    // state goes to dpadScrolls and verticalScroll so both act on one position.
                    val identityScroll = rememberScrollState()
                    Column(
                        Modifier.weight(1f).fillMaxHeight().dpadScrolls(identityScroll, true).verticalScroll(identityScroll),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Leave room for the title block below the emblem.
                        val availableHeight = this@BoxWithConstraints.maxHeight - pad * 2
                        // A fixed estimate of the title block's height, not a measurement. If
                        // AboutTitle grows taller, the pane scrolls rather than fits.
                        val titleEstimate = 190.dp
                        // maxHeight still comes from the BoxWithConstraints scope. With 800dp: 800
                        // − 32 = 768, minus 190 gives 578dp. With 300dp: 268 − 190 = 78, raised to
                        // the 96dp floor.
                        val emblemMaxHeight = (availableHeight - titleEstimate).coerceIn(96.dp, 720.dp)
                        Image(
                            painterResource(R.drawable.keel_emblem),
                            "Keel emblem",
                            Modifier.heightIn(max = emblemMaxHeight).aspectRatio(1f),
                        )
                        Spacer(Modifier.height(10.dp))
                        AboutTitle(version, showMessage)
                    }
                    // The details pane stays 320dp wide, so at exactly 640dp the emblem pane gets
                    // 640 − 32 − 20 − 320 = 268dp.
                    val detailsScroll = rememberScrollState()
                    Column(
                        Modifier.width(320.dp).fillMaxHeight().dpadScrolls(detailsScroll, true).verticalScroll(detailsScroll),
                        horizontalAlignment = Alignment.Start,
                    ) { AboutDetails(showMessage) }
                }
            } else {
                // One scroll state covers the emblem, title and details together in the narrow
                // layout.
                val scroll = rememberScrollState()
                Column(
                    Modifier.fillMaxSize().dpadScrolls(scroll, true).verticalScroll(scroll).navigationBarsPadding().padding(bottom = 24.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Width fills the column up to 560dp and aspectRatio makes the emblem
                        // square. On a 400dp screen that is 400 − 16 = 384dp each way.
                        Image(
                            painterResource(R.drawable.keel_emblem),
                            "Keel emblem",
                            Modifier.widthIn(max = 560.dp).fillMaxWidth().aspectRatio(1f),
                        )
                        Spacer(Modifier.height(10.dp))
                        AboutTitle(version, showMessage)
                    }
                    AboutDetails(showMessage)
                }
            }
        }
    }
}

/**
 * Shared by both layouts so the title, version line and thanks button look the same in either.
 */
@Composable
private fun AboutTitle(version: String, onNoApp: (String) -> Unit) {
    // The context is read during composition because the click lambda runs outside composition and
    // cannot read LocalContext there.
    val context = LocalContext.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Keel", style = MaterialTheme.typography.headlineSmall, color = Keel.colors.ink)
        Text("Eerily good SSH and file transfer.", style = MaterialTheme.typography.bodyMedium, color = Keel.colors.ink2)
        Text("Version $version · free and open source", style = MaterialTheme.typography.bodySmall, color = Keel.colors.ink3)
        Spacer(Modifier.height(12.dp))
        SayThanksButton(Modifier.padding(horizontal = 8.dp)) { openLink(context, SAY_THANKS_URL, onNoApp) }
        Spacer(Modifier.height(12.dp))
        Text("A Larkspur Software Project", style = MaterialTheme.typography.bodySmall, color = Keel.colors.ink3)
    }
}

/**
 * Holds the description, link rows, contact rows, license and component list, stacked in one
 * Column that the caller makes scrollable.
 */
@Composable
private fun AboutDetails(onNoApp: (String) -> Unit) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(
            "An SSH, FTP and file-transfer client for people who'd rather own their tools. " +
                "Your vault never leaves your devices unencrypted, and syncs only where you choose.",
            style = MaterialTheme.typography.bodyMedium,
            color = Keel.colors.ink2,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        val context = LocalContext.current
        Spacer(Modifier.height(8.dp))
        // Icons are picked by position from a three-item list. KeelLinks.project must have at most
        // three entries in matching order, or the lookup fails or shows the wrong icon.
        KeelLinks.project.forEachIndexed { index, (label, url) ->
            KeelRow(
                title = label,
                minHeight = 48.dp,
                leading = { Icon(listOf(Icons.Rounded.OpenInNew, Icons.Rounded.Download, Icons.Rounded.Code)[index], null, tint = Keel.colors.ink2) },
                onClick = { openLink(context, url, onNoApp) },
            )
        }
        SectionHeader("Contact")
        Text(
            "For questions, and to report a security problem privately.",
            style = MaterialTheme.typography.bodyMedium,
            color = Keel.colors.ink2,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        // The same positional rule applies: the two contact icons pair with the first two entries
        // of KeelLinks.contact.
        KeelLinks.contact.forEachIndexed { index, (label, url) ->
            KeelRow(
                title = label,
                minHeight = 48.dp,
                titleMaxLines = 2,
                leading = { Icon(listOf(Icons.Rounded.Email, Icons.Rounded.ChatBubbleOutline)[index], null, tint = Keel.colors.ink2) },
                onClick = { openLink(context, url, onNoApp) },
            )
        }
        // The full license notice.
        SectionHeader("License")
        // The blank lines inside LICENSE_TEXT give the paragraph breaks; the text is shown whole,
        // without truncation.
        MonoText(
            text = LICENSE_TEXT,
            color = Keel.colors.ink2,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(8.dp))
        SectionHeader("Open-source software in Keel")
        // Each pair is shown as the component name over its license. titleMaxLines is 3 because
        // some names list several libraries.
        thirdParty.forEach { (name, license) ->
            KeelRow(title = name, subtitle = license, minHeight = 48.dp, titleMaxLines = 3)
        }
    }
}

/** The license notice shown on the About screen. */
private const val LICENSE_TEXT = "Keel, a Larkspur Software Project\n" +
    "Copyright (C) 2026 Jordan Q. Sample\n\n" +
    "Keel is free software: you can redistribute it and/or modify it under the terms of the GNU General Public " +
    "License as published by the Free Software Foundation, either version 3 of the License, or (at your option) " +
    "any later version.\n\n" +
    "Keel is distributed in the hope that it will be useful, but WITHOUT ANY WARRANTY; without even the implied " +
    "warranty of MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE. See the GNU General Public License for more " +
    "details.\n\n" +
    "You should have received a copy of the GNU General Public License along with Keel. If not, see " +
    "https://www.gnu.org/licenses/."

/** Third-party components and their licenses, listed on the About screen. */
private val thirdParty = listOf(
    "Termux terminal-emulator and terminal-view" to "Apache-2.0",
    "sshj" to "Apache-2.0",
    "Bouncy Castle" to "MIT",
    "OkHttp" to "Apache-2.0",
    "Apache Commons Net" to "Apache-2.0",
    "usb-serial-for-android" to "MIT",
    "Kotlin, kotlinx.coroutines, kotlinx.serialization" to "Apache-2.0",
    "AndroidX and Jetpack Compose" to "Apache-2.0",
    "IBM Plex Sans" to "SIL OFL 1.1",
    "JetBrains Mono" to "SIL OFL 1.1",
)

/** Support button opening the project's ko-fi page. */
@Composable
fun SayThanksButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // One shape is passed to clip, background and the border so the ripple, fill and outline all
    // follow the same rounded corners. The border is drawn only in dark theme.
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(Color(0xFF1F1208), shape)
            .then(if (Keel.colors.isDark) Modifier.border(1.dp, Color(0xFFA07A52), shape) else Modifier)
            .clickable(
                role = Role.Button,
                onClickLabel = "Open ko-fi.com",
                onClick = onClick,
            )
            .semantics { contentDescription = "Say thanks" }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // clearAndSetSemantics drops the label's own semantics so accessibility services announce
        // only the Box's "Say thanks" description and click label, not the emoji text.
        Text(
            "✌️  Say thanks",
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.clearAndSetSemantics {},
        )
    }
}

/**
 * Target of the thanks button. It is opened through openLink, so a device with no browser reports
 * through onNoApp.
 */
internal const val SAY_THANKS_URL = "https://ko-fi.com/larkspur"
