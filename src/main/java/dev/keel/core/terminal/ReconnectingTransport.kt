/*
 * Runs one supervising coroutine that repeatedly builds a transport from the factory, mirrors that
 * transport's status onto its own, and copies its output into one shared pipe. Between connections
 * it waits out the policy's backoff. The loop shares `current`, `closed`, `size` and `wake` with
 * the public methods. `close` sets `closed` before completing `wake`, so a pending backoff returns
 * and the loop exits.
 */
package dev.keel.core.terminal

import dev.keel.core.KeelException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Wraps a [connect] factory so it is re-called to build a fresh
 * [TerminalTransport] when the link drops.
 *
 * Lifecycle: after each connection ends, the backoff given by
 * [ReconnectPolicy] is reported as [SessionStatus.Reconnecting], then
 * [connect] runs again. [reconnectNow] skips a pending backoff.
 *
 * A failure ends the session as [SessionStatus.Failed] if the transport has
 * *never* connected. After at least one successful connection a failure is
 * retried until the policy gives no more delay.
 * [close] ends the whole session and closes any active transport.
 *
 * [output] carries the output of each connection in turn; the last size passed
 * to [resize] is applied to every new connection.
 */
class ReconnectingTransport(
  private val scope: CoroutineScope,
  private val policy: ReconnectPolicy = ReconnectPolicy(),
  private val connect: suspend () -> TerminalTransport,
) : TerminalTransport {

  /**
   * The pipe outlives every connection, so collectors of `output` keep a single flow across
   * reconnects while each connection's pump feeds it.
   */
  private val pipe = OutputPipe()
  override val output: Flow<ByteArray> = pipe.output

  private val _status = MutableStateFlow<SessionStatus>(SessionStatus.Connecting)
  override val status: StateFlow<SessionStatus> = _status.asStateFlow()

  /**
   * These fields are written by the loop coroutine and by callers of `write`, `resize` and
   * `close`, which may run on other threads.
   */
  @Volatile private var current: TerminalTransport? = null
  @Volatile private var closed = false
  /**
   * Holds (cols, rows). It stays null until the first `resize`, so until then new connections get
   * no initial resize.
   */
  @Volatile private var size: Pair<Int, Int>? = null

  /**
   * `waitBeforeRetry` replaces this for every backoff, so `reconnectNow` only shortens the backoff
   * that is running when it is called.
   */
  @Volatile private var wake = CompletableDeferred<Unit>()

  /** The transport currently bound to the terminal (null between attempts). */
  val active: TerminalTransport? get() = current

  /**
   * Launched at construction, so the first connect starts immediately with status Connecting.
   */
  private val job: Job =
    scope.launch {
      // Counts consecutive failed attempts. It resets to 0 on Connected, so the first retry after
      // a good link asks the policy for attempt 1.
      var attempt = 0
      // Whether the link has *ever* come up. Only before the first success is a
      // failure treated as fatal; afterwards it is retried like a drop.
      var everConnected = false
      while (true) {
        // The session was closed; end with Closed.
        if (closed) {
          _status.value = SessionStatus.Closed()
          return@launch
        }

        val t = runCatching { connect() }.getOrElse { cause ->
          // Propagate cancellation so the launched coroutine ends as cancelled.
          if (cause is CancellationException) throw cause
          // A non-Keel error is wrapped. For example, an IOException with a null message becomes
          // CONNECT_FAILED with the text "Could not connect: IOException".
          val error =
            when (cause) {
              is KeelException -> cause
              else -> KeelException("CONNECT_FAILED", "Could not connect: ${cause.message ?: cause::class.java.simpleName}", cause)
            }
          // Never-connected failures are fatal. Once the link has been up, a
          // failed build is retried like a drop.
          if (!everConnected) {
            _status.value = SessionStatus.Failed(error)
            return@launch
          }
          attempt++
          if (!waitBeforeRetry(attempt, error)) {
            _status.value = SessionStatus.Failed(error)
            return@launch
          }
          continue
        }

        current = t
        // A failed resize is ignored so that it cannot abort a connection that was just built.
        size?.let { (c, r) -> runCatching { t.resize(c, r) } }

        // This is launched in `scope` rather than as a child of `job`, so it is cancelled
        // explicitly once the connection ends.
        val pump = scope.launch { t.output.collect { pipe.emit(it) } }

        // Suspend until this connection reaches a terminal state, mirroring its
        // current (non-terminal) status onto ours as we go.
        val terminal =
          try {
            t.status.first { s ->
              if (s == SessionStatus.Connected) {
                everConnected = true
                attempt = 0
              }
              // Mirroring stops once the session is closed, so a late status cannot overwrite
              // Closed. For example, Reconnecting(1, d) survives the new transport's Connecting and
              // is replaced only by Connected.
              if (!closed && !s.isTerminal) {
                // Keep the Reconnecting status set by the backoff so a follow-up
                // Connecting doesn't replace it.
                _status.value = if (s == SessionStatus.Connecting && everConnected) _status.value else s
              }
              s.isTerminal
            }
          } catch (e: CancellationException) {
            // The loop was cancelled while this connection was up: stop its pump, and close the
            // transport here in case `close` ran before it was stored in `current`.
            pump.cancel()
            if (closed) withContext(NonCancellable) { t.close() }
            throw e
          }
        // Let the pump flush anything still buffered before tearing it down.
        withTimeoutOrNull(500) { pump.join() }
        // The pump gets up to 500 ms to finish on its own and is then cancelled regardless.
        pump.cancel()
        current = null

        if (closed) {
          _status.value = SessionStatus.Closed()
          return@launch
        }
        // A terminal status that is neither Closed nor Failed loops straight back to `connect`
        // with no backoff and no change to `attempt`.
        when (terminal) {
          is SessionStatus.Closed -> {
            _status.value = terminal
            return@launch
          }
          is SessionStatus.Failed -> {
            // Before the first successful connection a failure is fatal.
            if (!everConnected) {
              _status.value = terminal
              return@launch
            }
            // For example, two drops in a row without reaching Connected request delays for
            // attempts 1 and then 2.
            attempt++
            if (!waitBeforeRetry(attempt, terminal.error)) {
              _status.value = terminal
              return@launch
            }
          }
          else -> Unit
        }
      }
    }

  /**
   * Waits out the backoff for [attempt]. Returns `false` when the policy gives
   * no delay for it or the session was closed (so the caller gives up and
   * surfaces [error]).
   */
  private suspend fun waitBeforeRetry(attempt: Int, error: KeelException): Boolean {
    // A null delay from the policy means no more retries.
    val delay = policy.delayFor(attempt) ?: return false
    _status.value = SessionStatus.Reconnecting(attempt, delay)
    val w = CompletableDeferred<Unit>()
    wake = w
    // This returns either when the delay elapses or early when `reconnectNow` or `close` completes
    // `w`.
    withTimeoutOrNull(delay) { w.await() }
    return !closed
  }

  /** Skips any pending backoff and reconnects immediately. */
  fun reconnectNow() {
    wake.complete(Unit)
  }

  override suspend fun write(bytes: ByteArray) {
    // Between attempts `current` is null and the bytes are discarded.
    current?.write(bytes)
  }

  override suspend fun resize(cols: Int, rows: Int) {
    // The size is stored before forwarding so the next connection receives it as well.
    size = cols to rows
    current?.resize(cols, rows)
  }

  override suspend fun close() {
    // The flag is set first so the loop sees it, and completing `wake` ends any backoff. The
    // status is set here directly because the cancelled job may never reach its own Closed
    // assignment.
    closed = true
    wake.complete(Unit)
    current?.close()
    job.cancel()
    _status.value = SessionStatus.Closed()
  }
}
