/*
 * Copies local folder trees to the server file by file through RemoteFiles, and single files back
 * to the phone. copyUp walks a tree depth-first in name order, creating each folder before its
 * contents and reporting items and byte progress to an optional Staged. upAll wraps a copy so that
 * a failure removes the partial target before the error is rethrown. Each transfer is awaited, and
 * any final state other than DONE becomes a failure.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Copies whole folders between the phone and the server, subfolders included, modes kept. */
object Archives {

  /**
   * Runs [copy]. If it fails, removes whatever it left at [to] before rethrowing, so a
   * half-finished copy doesn't stay behind.
   */
  private suspend fun upAll(files: RemoteFiles, to: String, copy: suspend () -> Unit) {
    try {
      copy()
    } catch (failure: Exception) {
      // A cancelled copy throws too. Run the cleanup under NonCancellable so it can't be
      // cancelled part-way, then rethrow.
      if (failure is CancellationException) {
        // Cleanup errors are swallowed so that the original cancellation is what propagates.
        withContext(NonCancellable) { runCatching { files.delete(to, recursive = true) } }
        throw failure
      }
      // The target counts as removed if the delete succeeds or a listing of its parent no longer
      // shows its name; a failed listing counts as not removed.
      val removed =
        runCatching { files.delete(to, recursive = true) }.isSuccess ||
          runCatching { files.list(parent(to)).none { it.name == base(to) } }.getOrDefault(false)
      // If the partial copy couldn't be removed and may still be there, tell the user where
      // it was left.
      if (!removed && failure is KeelException)
        throw KeelException(
          failure.code,
          failure.message + " Part of it was left at $to; delete it to free the space.",
          failure,
        )
      throw failure
    }
  }

  /** Uploads [local] to [remote], recursing into folders; [modes] holds the permissions to
   * restore, keyed by the path relative to [root]. */
  private suspend fun copyUp(
    files: RemoteFiles,
    local: File,
    remote: String,
    root: File,
    modes: Map<String, Int>,
    stage: Staged? = null,
  ) {
    // Separators are forced to '/' so the key matches modes on any platform, e.g. root /a and file
    // /a/b/run.sh give "b/run.sh".
    val relative = local.relativeTo(root).invariantSeparatorsPath
    if (local.isDirectory) {
      files.mkdir(remote)
      stage?.item()
      // Sorting fixes the upload order; a folder whose listing returns null is created empty.
      for (child in local.listFiles().orEmpty().sortedBy { it.name })
        copyUp(files, child, join(remote, child.name), root, modes, stage)
      return
    }
    uploadFile(files, local, remote, stage)
    stage?.item()
    // A file with no recorded mode keeps the server's default permissions.
    val mode = modes[relative] ?: return
    // Mode 0o755 has execute bits and gets chmod; 0o644 does not. The 0xFFF mask keeps the
    // permission, setuid, setgid and sticky bits and drops any file-type bits.
    if (mode and 0b001_001_001 != 0) // only worth a call when someone was allowed to run it.
      // A server that won't set permissions still has the file: don't fail a copy over it.
      runCatching { files.chmod(remote, mode and 0xFFF) }
  }

  /** Downloads one file from [remote] to [to]. */
  private suspend fun downloadFile(files: RemoteFiles, remote: String, to: File, stage: Staged? = null) {
    val p = object : TransferSink {
      override fun open(): OutputStream = to.outputStream()

      override fun progress(done: Long, total: Long) {
        stage?.progress(done, total)
      }
    }
    val progress = files.download(remote, p).await()
    // await suspends until the transfer ends, whether it succeeded or not.
    if (progress.state != TransferState.DONE) throw fail(progress.message ?: "Couldn't copy $remote to the phone.")
  }

  /** Uploads one file from [from] to [remote]. */
  private suspend fun uploadFile(files: RemoteFiles, from: File, remote: String, stage: Staged? = null) {
    val src = object : TransferSource {
      override val name: String = base(remote)
      override val size: Long = from.length()

      override fun open(): InputStream = from.inputStream()

      override fun progress(done: Long, total: Long) {
        stage?.progress(done, total)
      }
    }
    // The remote path is split into its parent folder and file name for the upload call.
    val progress = files.upload(src, parent(remote), base(remote), ConflictPolicy.Fail).await()
    if (progress.state != TransferState.DONE) throw fail(progress.message ?: "Couldn't copy ${base(remote)} to the server.")
  }
}
