package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Recursive, client-side find. There is no SFTP search primitive, so we
 * WALK the tree with [RemoteFiles.list] and filter each entry locally.
 *
 * The walk REPORTS what it cost and SAYS when it hit a budget instead of
 * returning a silently-short list.
 */
object Search {
    /**
     * [name] is a MATCH, not literally a filename pattern: fuzzy words
     * (bare), a `*`/`?` glob, or a substring — see [byWords].
     */
    data class Query(
        val name: String? = null,
        val kind: Kind = Kind.ANY,
        val minBytes: Long? = null,
        val maxBytes: Long? = null,
        val after: Long? = null,
        val before: Long? = null,
        /** Dotfiles/dotdirs are skipped unless the caller asked for them. */
        val hidden: Boolean = false,
    )

    enum class Kind { ANY, FILE, DIR }

    data class Result(
        val hits: List<FileEntry>,
        /** Folders actually listed — the work this query cost. */
        val folders: Int,
        /** Folders that couldn't be read, skipped rather than fatal. */
        val unreadable: Int,
        /** A budget was hit, so [hits] is SHORTER THAN THE TRUTH. Always visible. */
        val truncated: Boolean,
        /** Query words reported by the word-mode ranker — empty when not word-mode. */
        val words: List<String> = emptyList(),
        /** Correction reported by the word-mode ranker, if any. */
        val correction: String? = null,
        /** Fuzzy-match count reported by the word-mode ranker. */
        val fuzzy: Int = 0,
    )

    /** The DEFAULT cap on hits; callers with more work pass their own. */
    const val SEARCH_LIMIT = 2000

    /**
     * How many FOLDERS a walk may list before stopping. Every other budget
     * bounds RESULTS; this one bounds the walk's cost, and a walk that would
     * have touched more SAYS so (`truncated`), exactly as a short RESULT list
     * does. Callers with more work pass their own.
     */
    const val SEARCH_MAX_FOLDERS = 20000

    /** Hard cap on candidates gathered for the whole-tree re-rank.
     *  Reached -> a truthful `truncated`. */
    const val CANDIDATE_LIMIT = 100000

    /** True when [q] searches BY WORDS — a bare query that [walk]
     * re-ranks rather than cutting at [limit]. */
    fun byWords(q: Query): Boolean =
        !NameSearch.isPattern(q.name) && NameSearch.queryWords(q.name).isNotEmpty()

    /** Path of the containing folder relative to the search ROOT, as handed
     *  to the ranker. */
    private fun relFolder(root: String, path: String): String {
        val parent = path.substringBeforeLast('/', "")
        val base = root.trimEnd('/')
        return (if (parent.startsWith(base)) parent.substring(base.length) else parent).trimStart('/')
    }

    /**
     * Walk [root] breadth-first, keep entries matching [q]. Bounded and
     * observable — never silently incomplete.
     *
     * [onProgress] fires once per FOLDER listed with ([folders], [matched]).
     */
    suspend fun walk(
        fs: RemoteFiles,
        root: String,
        q: Query,
        limit: Int = SEARCH_LIMIT,
        maxFolders: Int = SEARCH_MAX_FOLDERS,
        onProgress: (folders: Int, matched: Int) -> Unit = { _, _ -> },
    ): Result {
        // Words and patterns are different ASKS. A bare query goes to the
        // ranker; an explicit `*.pdf` keeps its case-insensitive glob semantics.
        // [ranker] is null for the glob/substring branch, which keeps its
        // stream-and-stop behaviour.
        val ranker = if (byWords(q)) NameSearch.Ranker<FileEntry>(q.name, CANDIDATE_LIMIT) else null
        // In word mode EVERY structurally-valid entry is a candidate, so the
        // glob matcher is replaced by a pass-through.
        val name: (String) -> Boolean = if (ranker != null) { _ -> true } else nameMatcher(q.name)

        val hits = mutableListOf<FileEntry>()
        var folders = 0
        var unreadable = 0
        var truncated = false

        val queue = ArrayDeque(listOf(root))
        while (queue.isNotEmpty()) {
            // A walk is a loop over remote listings; it must BE cancellable.
            // Checked before every listing.
            coroutineContext.ensureActive()
            if (folders >= maxFolders) {
                // Bound the work, and say so when it binds.
                truncated = true
                break
            }
            val dir = queue.removeFirst()
            val entries = try {
                fs.list(dir)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The ROOT itself failing is a real answer (path does not
                // exist, not a dir, no permission on what you asked for) —
                // surface it rather than reporting "no files found".
                if (folders == 0) throw KeelException("SEARCH", "Couldn't read $dir.")
                unreadable++
                continue
            }
            folders++

            // Deterministic traversal: same tree, same order, same
            // truncation point across repeats.
            for (e in entries.sortedBy { it.name.lowercase() }) {
                if (e.name == "." || e.name == "..") continue
                if (!q.hidden && e.name.startsWith(".")) continue

                val matched = matches(e, q, name)
                if (matched) {
                    if (ranker != null) {
                        // Whole-tree gather for the re-rank. Bounded above, not
                        // by [limit]: we keep the BEST, not the first.
                        if (ranker.seen >= CANDIDATE_LIMIT) { truncated = true; break }
                        ranker.add(e, e.name, relFolder(root, e.path))
                    } else {
                        if (hits.size >= limit) { truncated = true; break }
                        hits += e
                    }
                }
                if (e.type == FileType.DIR) queue.add(e.path)
            }
            onProgress(folders, if (ranker != null) ranker.found else hits.size)
            if (truncated) break
        }

        if (ranker != null) {
            val nr = ranker.result(limit)
            return Result(
                hits = nr.hits,
                folders = folders,
                unreadable = unreadable,
                truncated = truncated || nr.truncated,
                words = nr.words, correction = nr.correction, fuzzy = nr.fuzzy,
            )
        }
        return Result(
            hits = hits,
            folders = folders,
            unreadable = unreadable,
            truncated = truncated,
        )
    }

    /**
     * Does [e] satisfy [q]? Kind is checked first, then the name, then
     * size and time.
     *
     * A size bound never matches a directory.
     */
    fun matches(e: FileEntry, q: Query, name: (String) -> Boolean): Boolean {
        val isDir = e.type == FileType.DIR
        if (q.kind == Kind.FILE && isDir) return false
        if (q.kind == Kind.DIR && !isDir) return false

        if (!name(e.name)) return false

        if (q.minBytes != null || q.maxBytes != null) {
            if (isDir) return false
            if (q.minBytes != null && e.size < q.minBytes) return false
            if (q.maxBytes != null && e.size > q.maxBytes) return false
        }

        // Both time bounds are inclusive.
        if (q.after != null && e.mtime < q.after) return false
        if (q.before != null && e.mtime > q.before) return false

        return true
    }

    /**
     * Compile a `name` pattern once for the per-entry test in [walk]. A
     * pattern with no wildcard is a plain, case-insensitive substring —
     * `name: "screen"` finds `Screenshot 2026.png`.
     */
    fun nameMatcher(pattern: String?): (String) -> Boolean {
        val p = pattern?.trim().orEmpty()
        if (p.isEmpty()) return { true }
        if ('*' !in p && '?' !in p) {
            val needle = p.lowercase()
            return { name -> needle in name.lowercase() }
        }
        // Glob semantics, the way `find -name` reads them: `*` any run,
        // `?` one char, everything else literal. Case-insensitive.
        val re = buildString {
            for (c in p) when (c) {
                '*' -> append(".*")
                '?' -> append('.')
                else -> append(Regex.escape(c.toString()))
            }
        }.toRegex(setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        return { name -> re.matches(name) }
    }
}
