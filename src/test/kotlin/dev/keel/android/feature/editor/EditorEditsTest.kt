/*
 * The text editor's edits through its own helpers: replace all, replace one, then undo and redo
 * walk back and forth over them; and syntax colouring of a shell script.
 */
package dev.keel.android.feature.editor

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Test

class EditorEditsTest {

    @Test
    fun replaceAllReplaceOneUndoRedo() {
        val history = EditHistory()
        val editor = mutableStateOf(TextFieldValue("Cat cat dog cat"))
        val changes = mutableIntStateOf(0)
        val said = ArrayList<String>()
        val query = mutableStateOf("cat")
        val replacement = mutableStateOf("cow")

        // Case-insensitive: all three, the capital one too.
        replaceAll(said::add, editor, query, mutableStateOf(false), replacement, history, changes)
        assertEquals("cow cow dog cow", editor.value.text)
        assertEquals("Replaced 3.", said.last())

        // Replace one: "find next" from offset 5 lands on the "cow" after "dog".
        query.value = "cow"
        replacement.value = "ox"
        val matches = TextFind.findAll(editor.value.text, query.value, true).matches
        val current = TextFind.matchFrom(matches, 5)
        replaceOne(matches, current, editor, replacement, history, changes, mutableIntStateOf(0), mutableIntStateOf(0))
        assertEquals("cow cow dog ox", editor.value.text)

        undo(history, editor, changes)
        assertEquals("cow cow dog cow", editor.value.text)
        undo(history, editor, changes)
        assertEquals("Cat cat dog cat", editor.value.text)
        redo(history, editor, changes)
        assertEquals("cow cow dog cow", editor.value.text)
        assertEquals(5, changes.intValue)
    }

    @Test
    fun shellScriptIsColouredAndSpansFollowAnEdit() {
        val text = "# hi\nif [ \"\$A\" ]; then echo 42; fi"
        val spans = Syntax.highlight(text, "run.sh")
        fun kindAt(word: String) = spans.first { it.start == text.indexOf(word) }.kind
        assertEquals(Syntax.Kind.COMMENT, kindAt("# hi"))
        assertEquals(Syntax.Kind.KEYWORD, kindAt("if"))
        assertEquals(Syntax.Kind.STRING, kindAt("\"\$A\""))
        assertEquals(Syntax.Kind.NUMBER, kindAt("42"))
        // Typing at the front moves the later spans along and keeps their kinds.
        val moved = Syntax.follow(spans, text, "  $text")
        assertEquals(spans.last().start + 2, moved.last().start)
        assertEquals(emptyList<Syntax.Span>(), Syntax.highlight(text, "photo.jpg"))
    }
}
