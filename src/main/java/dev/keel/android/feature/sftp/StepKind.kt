/*
 * Lists the batch-rename step kinds offered to the user, each pairing a display label with a
 * factory that builds a new step with blank or default settings.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.BatchRename

/**
 * One way to reshape a name: the label people read and a factory for a fresh step of that kind.
 */
enum class StepKind(val label: String, val make: () -> BatchRename.Step) {
    /**
     * Because make is a function, every call builds a new step, so added steps never share one
     * instance.
     */
    REPLACE("Replace text", { BatchRename.Step.Replace("", "") }),
    INSERT("Add text at the start or end (prefix, suffix)", { BatchRename.Step.Insert("", BatchRename.Where.Start) }),
    MOVE("Move or copy part of the name", { BatchRename.Step.Move() }),
    NUMBER("Number them", { BatchRename.Step.Number() }),
    DATE("Add the file’s date", { BatchRename.Step.Date() }),
    CASE("Change case", { BatchRename.Step.ChangeCase(BatchRename.Case.LOWER) }),
    REMOVE("Remove characters", { BatchRename.Step.Remove() }),
    CLEAN("Tidy spaces and separators", { BatchRename.Step.Clean() }),
    EXT("Change the extension", { BatchRename.Step.Ext(BatchRename.ExtTo.LOWER) }),
    /**
     * Unlike the text steps, this one starts from a preset pattern string.
     */
    NAME("New name from a pattern", { BatchRename.Step.Name("{folder} {n:3}") }),
    REGEX("Replace with a regular expression", { BatchRename.Step.Regex("", "") }),
    LIST("Names from a list (paste them)", { BatchRename.Step.Names("") }),
}
