/*
 * Sorts remote file names into display groups, then derives tap options and grid picture
 * visibility from them. groupOf checks archive suffixes first, then exact names, then the
 * extension tables. tapChoices builds the allowed tap actions for a group, and picturesShown
 * decides thumbnails separately from grouping.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Archives

/** Classifies a file name, case-insensitively: archives first, then well-known file names, then
 *  the extension. Anything unknown is [FileGroup.Other]. */
fun groupOf(name: String): FileGroup {
    val lower = name.lowercase()
    // Archives.kind receives the original name, and the added suffix checks mark these formats as
    // archives whatever it returns.
    if (Archives.kind(name) != null || lower.endsWith(".7z") || lower.endsWith(".rar") ||
        lower.endsWith(".zst") || lower.endsWith(".tgz")
    ) return FileGroup.Archives
    // Exact names win before extension parsing, so config and .bashrc count as Text even though
    // one has no dot and the other has its dot at index 0.
    if (lower in TEXT_NAMES) return FileGroup.Text
    val dot = lower.lastIndexOf('.')
    // No dot gives Other; only a leading dot gives Text when the rest is in TEXT, as in
    // .gitignore, and Other otherwise; a trailing dot, as in notes., leaves an empty
    // ext, which matches no set and also gives Other.
    if (dot < 0 || (dot == 0 && lower.substring(1) !in TEXT)) return FileGroup.Other
    val ext = lower.substring(dot + 1)
    // Sets are tried in order, so an overlapping extension takes the first match: ts is in both
    // TEXT and MEDIA, which makes clip.ts Text.
    return when (ext) {
        in PICTURES -> FileGroup.Pictures
        in TEXT -> FileGroup.Text
        in DOCUMENTS -> FileGroup.Documents
        in MEDIA -> FileGroup.Media
        else -> FileGroup.Other
    }
}

/** The actions a tap on a file of group [g] can be set to, in order. */
fun tapChoices(g: FileGroup): List<TapAction> = buildList {
    // Text yields Menu, QuickLook, OpenWith, Edit, Download; Media and Documents yield only Menu,
    // OpenWith, Download.
    add(TapAction.Menu)
    if (g == FileGroup.Pictures || g == FileGroup.Text || g == FileGroup.Other) add(TapAction.QuickLook)
    add(TapAction.OpenWith)
    if (g == FileGroup.Text || g == FileGroup.Other) add(TapAction.Edit)
    add(TapAction.Download)
}

/** Whether the grid shows pictures: always on phones or when asked here, otherwise by [choice],
 *  which falls back to showing them only on unmetered connections. */
fun picturesShown(choice: GridPictures, onPhone: Boolean, metered: Boolean, askedHere: Boolean): Boolean =
    if (onPhone || askedHere) true else when (choice) {
        GridPictures.Always -> true
        GridPictures.Never -> false
        else -> !metered
    }

private val PICTURES = setOf(
    "png", "jpg", "jpeg", "jpe", "gif", "webp", "bmp", "heic", "heif", "avif", "svg", "ico", "tif", "tiff",
)
private val DOCUMENTS = setOf(
    "pdf", "doc", "docx", "odt", "rtf", "xls", "xlsx", "ods", "ppt", "pptx", "odp", "epub", "pages", "numbers", "key",
)
private val MEDIA = setOf(
    "mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "wma", "mid", "midi",
    "mp4", "m4v", "mkv", "mov", "webm", "avi", "wmv", "3gp", "mpg", "mpeg", "ts",
)
private val TEXT = setOf(
    // Prose and markup.
    "txt", "text", "md", "markdown", "rst", "log", "csv", "tsv",
    // Config and data.
    "json", "jsonc", "yaml", "yml", "toml", "ini", "cfg", "conf", "config", "properties", "env",
    "xml", "html", "htm", "css", "scss", "sass", "less",
    // Scripts and source.
    "js", "mjs", "cjs", "jsx", "ts", "tsx", "sh", "bash", "zsh", "fish", "ps1", "bat", "cmd",
    "py", "rb", "pl", "php", "lua", "go", "rs", "c", "h", "cc", "cpp", "hpp", "cs", "java",
    "kt", "kts", "swift", "m", "scala", "sql", "gradle",
    // Units, certs, tool files.
    "service", "timer", "socket", "rules", "list", "sum", "pem", "pub", "crt", "csr",
    "diff", "patch", "tex", "srt", "vtt", "nix", "tf", "lock", "gitignore", "dockerignore", "editorconfig",
)
private val TEXT_NAMES = setOf(
    "makefile", "dockerfile", "containerfile", "vagrantfile", "gemfile", "rakefile", "procfile", "jenkinsfile",
    "readme", "license", "copying", "authors", "changelog", "news", "todo",
    "hosts", "fstab", "crontab", "passwd", "group", "sudoers",
    "authorized_keys", "known_hosts", "config", "environment", "profile",
    ".bashrc", ".zshrc", ".profile", ".bash_profile", ".vimrc", ".tmux.conf",
)
