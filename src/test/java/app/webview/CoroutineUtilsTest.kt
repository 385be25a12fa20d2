/*
 * Tests small coroutine, collection, number and debug-string helpers from this package, some of
 * which take internal kotlinx.coroutines types such as CompletedExceptionally,
 * DispatchedContinuation and ScopeCoroutine, which the file-level suppression makes reachable. The
 * uncaughtOnThisThread helper swaps in a collecting uncaught-exception handler on the current
 * thread, runs a block, restores the old handler and returns what it caught. It lets tests see
 * what the global exception path received without the JVM printing or failing. Each test shares
 * one IOException instance, so assertSame proves that exact object travels through the helpers.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.webview

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.DispatchedContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs block and returns what reached this thread's uncaught exception handler meanwhile. */
internal fun uncaughtOnThisThread(block: () -> Unit): List<Throwable> {
    val thread = Thread.currentThread()
    val previous = thread.uncaughtExceptionHandler
    val caught = mutableListOf<Throwable>()
    // The handler only appends, so several failures inside one block come back in the order they
    // arrived.
    thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> caught += e }
    try {
        block()
    } finally {
        // Restoring in finally keeps the capturing handler from staying on the shared test thread
        // when block throws.
        thread.uncaughtExceptionHandler = previous
    }
    return caught
}

// Robolectric hosts these too: the global handling asks android.os.Build, which needs Android.
@RunWith(RobolectricTestRunner::class)
class CoroutineUtilsTest {

    private val failure = IOException("failure")

    @Test
    fun closeWithCauseThrowsOrSuppresses() {
        val closeable = Closeable { throw failure }
        // With a null cause, the close failure itself is thrown to the caller.
        assertSame(failure, assertThrows(IOException::class.java) { closeWithCause(closeable, null) })
        val cause = RuntimeException("cause")
        closeWithCause(closeable, cause)
        assertSame(failure, cause.suppressed.single())
        // Adding a throwable to its own suppressed list is ignored, so the count stays at one.
        addSuppressed(cause, cause)
        assertEquals(1, cause.suppressed.size)
    }

    /**
     * Yields the last throwable that fell through to the thread's handler, or null when the
     * context's handler absorbed it.
     */
    private fun globallyHandled(context: CoroutineContext): Throwable? =
        uncaughtOnThisThread { handleCoroutineException(context, failure) }.lastOrNull()

    @Test
    fun handleCoroutineExceptionRoutesToTheHandlerOrGlobally() {
        var handled: Throwable? = null
        assertNull(globallyHandled(CoroutineExceptionHandler { _, e -> handled = e }))
        assertSame(failure, handled)
        assertSame(failure, globallyHandled(EmptyCoroutineContext))
        // A handler that throws a different exception makes the global path get a RuntimeException
        // wrapping the handler's error, with the original attached as suppressed.
        val wrapped = globallyHandled(CoroutineExceptionHandler { _, _ -> throw IllegalStateException() })!!
        assertEquals(RuntimeException::class.java, wrapped.javaClass)
        assertTrue(wrapped.cause is IllegalStateException)
        assertSame(failure, wrapped.suppressed.single())
        // When the handler rethrows the same instance, it reaches the global path unwrapped.
        assertSame(failure, globallyHandled(CoroutineExceptionHandler { _, e -> throw e }))
    }

    @Test
    fun startCancellableRunsTheBlockThroughTheDispatcher() {
        // Naming the thread lets the result string show which thread ran the block.
        val executor = Executors.newSingleThreadExecutor { Thread(it, "worker") }
        val done = CompletableFuture<Result<String>>()
        // The receiver and thread both appear in the result, so "7 on worker" proves 7 was passed
        // and the dispatcher's thread ran it.
        val block: suspend Int.() -> String = { "$this on ${Thread.currentThread().name}" }
        startCancellable(block, 7, Continuation(executor.asCoroutineDispatcher()) { done.complete(it) })
        assertEquals("7 on worker", done.get(5, TimeUnit.SECONDS).getOrThrow())
        executor.shutdown()

        // A failure while starting goes to completion, not to the caller.
        val refusing = object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
            // Intercepting fails at once, which simulates a dispatcher that cannot accept the
            // coroutine.
            override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = throw failure
        }
        var result: Result<String>? = null
        startCancellable(block, 7, Continuation(refusing) { result = it })
        // The result is already set when startCancellable returns, so the failure reached
        // completion synchronously.
        assertSame(failure, result!!.exceptionOrNull())
    }

    @Test
    fun startUndispatchedOrReturnRunsInTheCallersFrame() {
        // Each call builds a fresh scope with a no-op completion so one case's state cannot affect
        // the next.
        fun scope() = ScopeCoroutine(EmptyCoroutineContext, Continuation<Any?>(EmptyCoroutineContext) {})
        assertEquals("done", startUndispatchedOrReturn(scope(), 1) { "done" })
        assertSame(failure, assertThrows(IOException::class.java) {
            startUndispatchedOrReturn(scope(), 1) { throw failure }
        })
        // A block that suspends and is never resumed makes the call return COROUTINE_SUSPENDED
        // instead of a value.
        assertSame(COROUTINE_SUSPENDED, startUndispatchedOrReturn(scope(), 1) { suspendCoroutine<Unit> {} })
        val parent = scope()
        assertSame(COROUTINE_SUSPENDED, startUndispatchedOrReturn(parent, parent) {
            // Unconfined starts the child immediately, so it is already suspended in the parent
            // when the block returns its string, and the scope must wait for it.
            launch(Dispatchers.Unconfined) { suspendCancellableCoroutine<Unit> {} }
            "waits for its child"
        })
        // Cancelling releases the child that would otherwise stay suspended forever.
        parent.cancel()
    }

    @Test
    fun resultsAndStatesConvert() {
        assertSame(failure, assertThrows(IOException::class.java) { throwOnFailure(createFailure(failure)) })
        throwOnFailure("value")
        val completion = Continuation<Any?>(EmptyCoroutineContext) {}
        // A CompletedExceptionally state becomes a Result failure holding the same exception,
        // while plain values pass through.
        assertSame(failure, (unwrapResult(CompletedExceptionally(failure), completion) as Result.Failure).exception)
        assertEquals("value", unwrapResult("value", completion))
        assertSame(failure, (toState(Result.failure<String>(failure)) as CompletedExceptionally).cause)
        assertEquals("value", toState(Result.success("value")))
    }

    @Test
    fun systemPropertyDefaultsOnlyWhenMissing() {
        val name = "app.webview.test.tuning"
        // System properties are process-wide, so the name is cleared first and again at the end.
        System.clearProperty(name)
        assertNull(systemProperty(name))
        assertEquals(5L, systemProperty(name, 5L))
        assertEquals(5, systemProperty(name, 5))
        System.setProperty(name, "7")
        assertEquals(7, systemProperty(name, 5))
        // The Int overload rejects non-numeric text, zero, and 2147483648, which is one past
        // Int.MAX_VALUE.
        for (bad in listOf("seven", "0", "${Int.MAX_VALUE + 1L}")) {
            System.setProperty(name, bad)
            assertThrows(IllegalStateException::class.java) { systemProperty(name, 5) }
        }
        System.clearProperty(name)
    }

    @Test
    fun collectionHelpers() {
        assertEquals(listOf(1), singletonList(1))
        assertEquals(emptyList<Int>(), emptySequence<Int>().toList())
        assertThrows(UnsupportedOperationException::class.java) {
            (sequenceOf(1).toList() as MutableList<Int>).add(2)
        }
        assertEquals(listOf(1, 2, 3), sequenceOf(1, 2, 3).toList())
        // An iterator-backed sequence can be walked once; the second toList throws.
        val once = listOf(1, 2).iterator().asSequence()
        assertEquals(listOf(1, 2), once.toList())
        assertThrows(IllegalStateException::class.java) { once.toList() }
        // With destination offset 1 and source range 2 until 5, elements 3, 4, 5 land at indices 1
        // to 3 and index 0 keeps its 0.
        assertEquals(listOf(0, 3, 4, 5), arrayOf(1, 2, 3, 4, 5).copyInto(arrayOf(0, 0, 0, 0), 1, 2, 5).toList())
    }

    @Test
    fun numberAndCharacterChecks() {
        assertTrue(1.isOne)
        assertFalse(2.isOne)
        // In Kotlin, -7 % 3 is -1; adding 3 gives the non-negative 2.
        assertEquals(2, -7 positiveMod 3)
        assertEquals(1, 7 positiveMod 3)
        // 36 is accepted while 1 and 37 are rejected, so the accepted radix range is 2 to 36.
        assertEquals(36, checkRadix(36))
        assertThrows(IllegalArgumentException::class.java) { checkRadix(1) }
        assertThrows(IllegalArgumentException::class.java) { checkRadix(37) }
        assertTrue(charsEqual('a', 'A', true))
        assertFalse(charsEqual('a', 'A', false))
        // Dotted capital I matches 'i' only after lower-casing.
        assertTrue(charsEqual('\u0130', 'i', true))
    }

    @Test
    fun debugStrings() {
        val plain = Continuation<Unit>(EmptyCoroutineContext) {}
        assertEquals(Integer.toHexString(System.identityHashCode(plain)), identityHexString(plain))
        // debugString joins the object's toString with "@" and its identity hash in hex.
        assertEquals("$plain@${identityHexString(plain)}", debugString(plain))
        val throwing = object : Continuation<Unit> by plain {
            override fun toString(): String = throw IllegalStateException()
        }
        // When toString throws, the class name stands in for it.
        assertEquals(throwing.javaClass.name + "@" + identityHexString(throwing), debugString(throwing))
        val dispatched = DispatchedContinuation(Dispatchers.Unconfined, plain)
        assertEquals(dispatched.toString(), debugString(dispatched))
        assertEquals("String", simpleClassName("text"))
    }
}
