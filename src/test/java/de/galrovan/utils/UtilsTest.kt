/*
 * Checks the shared utility library from the outside. Each test drives one family of helpers
 * (logging, coroutines and locks, pipelines, stored properties, JSON and observables) and asserts
 * on what can be seen: captured stdout, files in temporary locations or returned values. The only
 * state the tests share is System.out, which printed swaps, and the global error-log path, which
 * the file-log test sets and then restores in finally.
 */
package de.galrovan.utils

import de.galrovan.utils.coroutines.Continuation
import de.galrovan.utils.coroutines.channel.pipeline.AbsPipeline
import de.galrovan.utils.coroutines.channel.pipeline.IPipeValue
import de.galrovan.utils.coroutines.channel.pipeline.IProcessingParams
import de.galrovan.utils.coroutines.channel.pipeline.IProcessor
import de.galrovan.utils.coroutines.channel.pipeline.ProcessorValueRelation
import de.galrovan.utils.coroutines.executeNativeBlocking
import de.galrovan.utils.coroutines.logToFile
import de.galrovan.utils.coroutines.runCommand
import de.galrovan.utils.coroutines.scope.DefaultCoroutineScope
import de.galrovan.utils.coroutines.withLock
import de.galrovan.utils.coroutines.withLockOrDirect
import de.galrovan.utils.coroutines.withTimeout
import de.galrovan.utils.delegates.store.IStoreContext
import de.galrovan.utils.delegates.store.StoredProperty
import de.galrovan.utils.json.DefaultSerializer
import de.galrovan.utils.json.JsonConverter
import de.galrovan.utils.log.Log
import de.galrovan.utils.log.LogFilter
import de.galrovan.utils.observable.Observable
import de.galrovan.utils.time.duration.milliseconds
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilsTest {
    /**
     * Captures everything printed during block. The old stream is restored in finally, so a
     * failing block does not leave later output going into the buffer.
     */
    private fun printed(block: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out))
        try { block() } finally { System.setOut(old) }
        return out.toString()
    }

    @Test
    fun logFilterLetsOneMessagePerIntervalThroughWithItsTimestamp() {
        val text = printed {
            // a and b share key k with a 200 ms interval, so b, sent right after a, is dropped,
            // and c is disabled outright. d comes 250 ms later, past the interval, and is printed.
            Log.v("a", LogFilter.GENERIC("k", 200.milliseconds))
            Log.v("b", LogFilter.GENERIC("k", 200.milliseconds))
            Log.i("c", LogFilter.GENERIC(disableLog = true))
            Thread.sleep(250)
            Log.d("d", LogFilter.GENERIC("k", 200.milliseconds))
        }.lines().filter { it.isNotEmpty() }
        assertEquals(2, text.size)
        // The kept line starts with a millisecond timestamp, followed by the level letter and the
        // message.
        assertTrue(text[0].matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} V: a")))
        assertTrue(text[1].endsWith("D: d"))
    }

    @Test
    fun logToFileWritesNewestFirst() = runBlocking {
        // The temporary file is deleted at once, so only the two logged errors end up in it.
        val file = File.createTempFile("errors", ".log").apply { delete() }
        UtilsSettings.ERROR_LOG_FILE = { file.path }
        try {
            DefaultCoroutineScope().logToFile(IllegalStateException("first")).join()
            DefaultCoroutineScope().logToFile(IllegalStateException("second")).join()
        } finally { UtilsSettings.ERROR_LOG_FILE = { null } }
        val text = file.readText()
        // Newest first means the line for second starts at 0 or later and before the line for
        // first; if second were missing, the -1 index would fail this check too.
        assertTrue(text.indexOf(": second\n") in 0 until text.indexOf(": first\n"))
    }

    @Test
    fun runCommandGivesExitAndOutputsOrNullForAMissingProgram() = runBlocking {
        // ${IFS} is used where a space would go, so the script holds no literal space. The script
        // writes out to stdout and err to stderr, then exits with 3.
        val output = runCommand("sh -c echo\${IFS}out;echo\${IFS}err>&2;exit\${IFS}3")!!
        assertEquals(3, output.exit)
        assertEquals("out\n", output.out)
        assertEquals("err\n", output.err)
        // A program that can't be started gives null, not an exception.
        assertNull(runCommand("no-such-program-here"))
        // executeNativeBlocking runs its block on a thread other than the caller's.
        assertTrue(executeNativeBlocking { Thread.currentThread().name } != Thread.currentThread().name)
        withTimeout(5000.milliseconds) {
            // All 100000 bytes of output must come through within the 5 s limit.
            assertEquals(100000, runCommand("head -c 100000 /dev/zero")!!.out!!.length)
            // An exception thrown in the native block reaches the caller with its message.
            assertEquals("x", runCatching { executeNativeBlocking { error("x") } }.exceptionOrNull()?.message)
        }
    }

    @Test
    fun continuationWaitsForTriggerAndThrowsPastItsTimeout() = runBlocking {
        val continuation = Continuation()
        // runBlocking has one thread, so the launched trigger runs only once suspendUntilTrigger
        // suspends, and the wait ends through that trigger.
        launch { continuation.trigger() }
        continuation.suspendUntilTrigger()
        // With a 50 ms timeout and no trigger, the wait fails with TimeoutCancellationException.
        val failed = runCatching { Continuation(50.milliseconds).suspendUntilTrigger() }
        assertTrue(failed.exceptionOrNull() is TimeoutCancellationException)
        var ran = false
        // A null timeout runs the block with no limit.
        withTimeout(null) { ran = true }
        assertTrue(ran)
        assertTrue(runCatching { withTimeout(20.milliseconds) { kotlinx.coroutines.delay(1000) } }.isFailure)
    }

    @Test
    fun withLockFormsHoldTheirMutexesDuringTheBlock() = runBlocking {
        val mutex = Mutex()
        // The null mutex runs its block unlocked and gives 1. The block under mutex.withLock sees
        // that mutex locked and gives 2. The map form locks the mutex under key k and gives 4.
        val results = listOf(
            (null as Mutex?).withLock { 1 }, mutex.withLock { if (mutex.isLocked) 2 else 0 }, mutex.withLockOrDirect { 3 },
            ConcurrentHashMap<String, Mutex>().withLock("k") { 4 }
        )
        val mutexes = listOf(Mutex(), Mutex())
        mutexes.withLock { assertTrue(mutexes.all { it.isLocked }) }
        // The second mutex is created locked, so the list lock has to wait. Cancelling the waiting
        // job must leave mutexes[0] unlocked, which the last false checks.
        launch { listOf(mutexes[0], Mutex(true)).withLock {} }.also { yield() }.cancelAndJoin()
        // The two false values check that no lock outlives its block or its cancelled job.
        assertEquals(listOf(1, 2, 3, 4, false, false), results + mutex.isLocked + mutexes[0].isLocked)
    }

    class Value<T>(override val value: T) : IPipeValue<T>
    object Params : IProcessingParams

    /**
     * A one-to-one processor that maps each incoming value through f into a new produced channel.
     */
    class Mapper<I, O>(val f: (I) -> O) : IProcessor<I, O> {
        override val params = Params
        override val inOutRelation = ProcessorValueRelation.ONE_TO_ONE
        override val outputChannel = Channel<IPipeValue<O>>()
        override fun ReceiveChannel<IPipeValue<I>>.process() = DefaultCoroutineScope().produce<IPipeValue<O>> {
            for (v in this@process) send(Value(f(v.value)))
        }
    }

    class Pipeline(processors: List<IProcessor<*, *>>) :
        AbsPipeline<Int, String>(Params, ProcessorValueRelation.ONE_TO_ONE, Channel(), processors)

    @Test
    fun pipelineChainsItsProcessorsAndStoresValues() = runBlocking {
        /**
         * Doubling and then formatting turns 1, 2, 3 into 2, 4, 6 and then into v2, v4, v6.
         */
        val pipeline = Pipeline(listOf(Mapper<Int, Int> { it * 2 }, Mapper<Int, String> { "v$it" }))
        /**
         * Capacity 3 lets all three sends finish before anything reads, and close ends the
         * pipeline's input.
         */
        val input = Channel<IPipeValue<Int>>(3)
        listOf(1, 2, 3).forEach { input.send(Value(it)) }
        input.close()
        val output = with(pipeline) { input.process() }.toList().map { it.value }
        assertEquals(listOf("v2", "v4", "v6"), output)
        pipeline.store("key", 7)
        assertEquals(7, pipeline.read<Int>("key"))
    }

    data class Book(val title: String, val pages: Int)

    class Settings(override val key: String) : IStoreContext {
        val changes = mutableListOf<String>()
        /**
         * Each property is kept in a file named after it, appended to key, which is a directory
         * path here.
         */
        var name by StoredProperty<Settings, String>("none", onChange = { changes += it })
        var shelf by StoredProperty<Settings, Book>(Book("none", 0))
    }

    @Test
    fun storedPropertyReadsAndWritesItsFileAndCallsOnChange() {
        // The trailing slash is needed because file paths are built by appending the property name
        // to the key.
        val dir = kotlin.io.path.createTempDirectory().toFile().path + "/"
        val settings = Settings(dir)
        assertEquals("none", settings.name)
        settings.name = "anna"
        assertEquals("[\"anna\"]", File(dir + "name").readText())
        // A new Settings on the same directory reads the value back from the file.
        assertEquals("anna", Settings(dir).name)
        assertEquals(listOf("anna"), settings.changes)
        settings.shelf = Book("Dune", 412)
        assertEquals(Book("Dune", 412), Settings(dir).shelf)
    }

    data class Item(val id: Int, val pair: Pair<String, String>)

    @Test
    fun jsonRoundTripsAndFailedConversionGivesNullAndCallsItsHook() {
        val item = Item(1, "a" to "b")
        var failures = 0
        /**
         * Overriding fromJsonError counts failed parses; the count of 1 shows it is called once,
         * for the bad input.
         */
        val converter = object : JsonConverter() {
            override fun fromJsonError(throwable: Throwable) { failures++ }
        }
        with(converter) {
            // A Pair is written as an object with first and second fields.
            assertEquals("""{"id":1,"pair":{"first":"a","second":"b"}}""", item.toJson())
            assertEquals(item, item.toJson()!!.fromJson<Item>())
            assertNull("{oops".fromJson<Item>())
        }
        assertEquals(1, failures)
        with(DefaultSerializer<Item>()) {
            assertEquals(item, item.serialize()!!.deserialize())
            assertNull("{oops".deserialize())
        }
        with(DefaultSerializer<String>()) { assertEquals(listOf("a"), listOf("a").serialize()!!.deserializeList()) }
    }

    @Test
    fun observableTellsObserversUntilStoppedAndDelegates() {
        val observable = Observable(1)
        val seen = mutableListOf<Int>()
        // observe returns the function that stops observing. The initial value 1 is not delivered,
        // only the later change to 2.
        val stop = observable.observe { seen += it }
        observable.value = 2
        stop()
        observable.value = 3
        // The observable also serves as a read delegate that gives its current value.
        val current by observable
        assertEquals(listOf(2), seen)
        assertEquals(3, current)
    }
}
