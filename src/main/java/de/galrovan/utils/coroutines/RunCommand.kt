/*
 * Runs an external command on threadPool while the caller suspends, then resumes it with the exit
 * code, standard output and error text. The command string is split into arguments, the process is
 * started, the optional block runs, and both streams are drained before waiting for exit. An
 * IOException is printed and yields a null result, while any other throwable resumes the caller
 * with that exception.
 */
package de.galrovan.utils.coroutines

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun runCommand(input: String, workingDir: File = File("."), block: () -> Unit = {}) =
    suspendCancellableCoroutine<CommandOutput?> { continuation ->
        threadPool.execute {
            try {
                var output: CommandOutput? = null
                var instr: InputStream? = null
                var errStr: InputStream? = null
                try {
                    // For example, "ls -la /tmp" becomes ["ls", "-la", "/tmp"]; quoting is not
                    // interpreted.
                    val parts = input.split("\\s".toRegex()).toTypedArray()
                    val proc: Process = ProcessBuilder(*parts)
                        .directory(workingDir)
                        .redirectOutput(ProcessBuilder.Redirect.PIPE)
                        .redirectError(ProcessBuilder.Redirect.PIPE)
                        .start()

                    // block runs after the process has started but before any output is read.
                    block()

                    instr = proc.inputStream
                    errStr = proc.errorStream
                    // Both pipes are read while the process runs, so a full pipe cannot block it.
                    var err: String? = null
                    val errReader = thread { err = errStr?.run { bufferedReader().readText() } }
                    val out = instr?.run { bufferedReader().readText() }
                    // Joining before use ensures err holds the full error text.
                    errReader.join()

                    proc.waitFor()

                    output = CommandOutput(proc.exitValue(), out, err)

                } catch (e: IOException) {
                    // output stays null here, so the caller receives null.
                    e.printStackTrace()
                } finally {
                    instr?.close()
                    errStr?.close()
                }
                // Resumes only after finally has closed both streams.
                continuation.resume(output)
            } catch (throwable: Throwable) {
                if (!continuation.isCompleted) continuation.resumeWithException(throwable)
            }
        }
    }
