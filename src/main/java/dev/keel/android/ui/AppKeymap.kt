package dev.keel.android.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The application-wide map of keychord → [AppCommand].
 *
 * A chord belongs to whichever command holds it and cannot belong to two.
 */
class AppKeymap(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("keymap", Context.MODE_PRIVATE)

    private val _keys = MutableStateFlow(load())
    val keys: StateFlow<Map<AppCommand, Accel?>> = _keys.asStateFlow()

    private fun load(): Map<AppCommand, Accel?> = AppCommand.entries.associateWith { c ->
        Accel.parse(prefs.getString(c.id, null) ?: c.default)
    }

    fun accelFor(c: AppCommand): Accel? = _keys.value[c]

    /**
     * Take [a] away from whatever held it: one chord, at most one command.
     *
     * The others are written out as unbound too, so the stored prefs never hold
     * the same chord twice.
     */
    fun set(c: AppCommand, a: Accel?) {
        val editor = prefs.edit()
        if (a != null) _keys.value.forEach { (other, o) ->
            if (other != c && o == a) editor.putString(other.id, "")
        }
        editor.putString(c.id, a?.toString() ?: "")
        editor.apply()
        _keys.value = loadAfter(c, a)
    }

    /** What the map will be, without waiting for prefs to echo back. */
    private fun loadAfter(c: AppCommand, a: Accel?): Map<AppCommand, Accel?> = _keys.value.mapValues { (other, o) ->
        when {
            other == c -> a
            a != null && o == a -> null
            else -> o
        }
    }

    fun reset(c: AppCommand) {
        // [set] takes the default away from whatever holds it now; then the stored key goes.
        set(c, Accel.parse(c.default))
        prefs.edit().remove(c.id).apply()
    }

    fun resetAll() {
        prefs.edit().clear().apply()
        _keys.value = load()
    }

    /** Whether [c] differs from its shipped default. */
    fun changed(c: AppCommand): Boolean = prefs.contains(c.id) &&
        Accel.parse(prefs.getString(c.id, "") ?: "") != Accel.parse(c.default)

    fun commandFor(a: Accel): AppCommand? = _keys.value.entries.find { it.value == a }?.key
}
