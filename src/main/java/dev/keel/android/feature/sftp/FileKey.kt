/*
 * Commands are listed in rows: movement, paging and jumps, opening and navigation, edit actions,
 * then selection, clipboard, view and search.
 */
package dev.keel.android.feature.sftp

/** The browse-surface commands a key can reach. */
enum class FileKey {
    Down, Up, Left, Right,
    PageDown, PageUp, First, Last,
    Open, OpenWith, Edit, Details, GoUp, Back, Forward,
    Delete, Rename, QuickLook, SendToOther,
    Menu, Escape, ToggleSelect, Copy, Cut, Paste, SelectAll, Invert, Undo, Refresh,
    ZoomIn, ZoomOut, Filter, GoTo, NewFolder, NewFolderWith, Find, Hidden, Compare, Tab,
}
