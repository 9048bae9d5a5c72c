/*
 * Supplies parts of the host editor: a helper that writes a picked serial device's path into the
 * host being edited, and a tag editor composable. The tag editor holds no state of its own. The
 * caller owns the text buffer (text/onText) and the committed list (tags/onChange). Typed
 * separators and the keyboard's Done action move buffer text into the list through
 * HostEditorViewModel.addTags, and tapping a chip removes that tag.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.keel.android.serial.SerialDeviceInfo
import dev.keel.android.ui.components.ChipFlow
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.theme.Keel

/** Sets the host's serial path to the path of the picked device. */
private fun selectSerialPath(actions: HostEditorActions, info: SerialDeviceInfo) {
    // update is handed a transform of the current host, and copy changes only path, so every other
    // field keeps its value.
    actions.update { it.copy(path = info.path) }
}

/**
 * Callers must feed onText and onChange back into text and tags, or typed input and removals never
 * show.
 */
@Composable
private fun TagEditor(tags: List<String>, text: String, onText: (String) -> Unit, onChange: (List<String>) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Typing a comma or whitespace commits the *complete* tags left of the
        // last separator, and keeps only the trailing partial — so typing
        // "web,eu-west" leaves "web" committed and "eu-west" in the buffer.
        val onValueChange: (String) -> Unit =
            remember(tags, onChange, onText) {
                {
                    // A trailing separator empties the buffer. For example, "web " gives lastSep
                    // 3, so "web" is committed and substring(4) is "".
                    val lastSep = it.indexOfLast { c -> c == ',' || c.isWhitespace() }
                    if (lastSep < 0) {
                        onText(it)
                    } else {
                        onChange(HostEditorViewModel.addTags(tags, it.substring(0, lastSep)))
                        onText(it.substring(lastSep + 1))
                    }
                }
            }
        // text is a remember key so the lambda commits the current buffer; without it a stale
        // earlier buffer would be committed. Done commits even a tag with no separator after it.
        val onDone: () -> Unit =
            remember(onChange, tags, text, onText) {
                {
                    onChange(HostEditorViewModel.addTags(tags, text))
                    onText("")
                }
            }
        KeelTextField(
            value = text,
            onValueChange = onValueChange,
            label = "Tags",
            placeholder = "web, eu-west",
            supporting = "Separate with a comma or space.",
            imeAction = ImeAction.Done,
            onImeAction = onDone,
        )
        // With no committed tags, no chip row is drawn at all.
        if (tags.isNotEmpty()) {
            ChipFlow {
                // tags - tag drops only the first matching entry, so removing a duplicate leaves
                // its other copies.
                tags.forEach { tag ->
                    val onRemove = remember(onChange, tags, tag) { { onChange(tags - tag) } }
                    // clickable sits before padding, so the padded area around the label and icon
                    // is part of the tap target.
                    Row(
                        modifier =
                            Modifier
                                .minimumInteractiveComponentSize()
                                .clip(RoundedCornerShape(6.dp))
                                .background(Keel.colors.deck2)
                                .border(1.dp, Keel.colors.riggingSoft, RoundedCornerShape(6.dp))
                                .clickable(role = Role.Button, onClickLabel = "Remove tag $tag", onClick = onRemove)
                                .padding(start = 10.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(tag, style = MaterialTheme.typography.labelMedium, color = Keel.colors.ink2)
                        Spacer(Modifier.width(4.dp))
                        // The icon has no description because the Row's click label already
                        // announces the removal.
                        Icon(Icons.Rounded.Close, contentDescription = null, modifier = Modifier.size(14.dp), tint = Keel.colors.ink3)
                    }
                }
            }
        }
    }
}
