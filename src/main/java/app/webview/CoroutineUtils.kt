/*
 * Collects small helpers for starting and completing coroutines and for related housekeeping:
 * starting a suspend block with cancellation support or in the caller's frame, turning Result
 * values into job states and back, routing uncaught exceptions to a handler, and reading bounded
 * numeric system properties. The file-level suppressions let it reach kotlinx.coroutines and
 * standard-library members that are internal, such as CompletedExceptionally, makeCompletingOnce
 * and Result.Failure. startCancellable chains createCoroutineUnintercepted and intercepted,
 * addSuppressed is shared by closeWithCause and handleCoroutineException, and createFailure serves
 * unwrapResult and debugString.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")
@file:OptIn(InternalCoroutinesApi::class)

package app.webview

import java.io.Closeable
import java.io.IOException
import java.util.ArrayList
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted as createUninterceptedCoroutine
import kotlin.coroutines.intrinsics.intercepted as interceptedByStdlib
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.DispatchedContinuation
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.handleCoroutineExceptionImpl
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.resumeCancellableWith
import kotlinx.coroutines.unboxState

fun addSuppressed(receiver: Throwable, exception: Throwable) {
    // Throwable.addSuppressed rejects the throwable itself with IllegalArgumentException, so a
    // self-reference is skipped instead.
    if (receiver !== exception) {
        receiver.addSuppressed(exception)
    }
}

// Closes the resource; a failure while closing is attached to the original cause.
@Throws(IOException::class)
fun closeWithCause(closeable: Closeable, cause: Throwable?) {
    // With no cause, a close failure propagates to the caller unchanged.
    if (cause == null) {
        closeable.close()
    } else {
        try {
            closeable.close()
        } catch (closeException: Throwable) {
            addSuppressed(cause, closeException)
        }
    }
}

fun simpleClassName(o: Any): String = o.javaClass.simpleName

fun identityHexString(o: Any): String = Integer.toHexString(System.identityHashCode(o))


fun charsEqual(c1: Char, c2: Char, ignoreCase: Boolean): Boolean =
    if (ignoreCase) {
        // A match in either case counts, so a pair that agrees only after upper-casing, or only
        // after lower-casing, still compares equal.
        c1.toUpperCase() == c2.toUpperCase() || c1.toLowerCase() == c2.toLowerCase()
    } else {
        c1 == c2
    }

fun createFailure(exception: Throwable): Any =
    Result.Failure(exception)

fun throwOnFailure(result: Any?) {
    // A successful value, including null, passes without effect.
    if (result is Result.Failure) throw result.exception
}

fun unwrapResult(result: Any?, completion: Continuation<*>): Any? =
    if (result is CompletedExceptionally) {
        createFailure(result.cause)
    } else {
        result
    }

val Int.isOne: Boolean
    get() = this == 1

infix fun Int.positiveMod(divisor: Int): Int {
    val remainder = this % divisor
    // Example: -7 positiveMod 3 computes -7 % 3 = -1, then -1 + 3 = 2.
    return if (remainder < 0) remainder + divisor else remainder
}

fun <T> toState(result: Result<T>): Any? =
    result.exceptionOrNull()?.let { CompletedExceptionally(it) } ?: result.getOrNull()

fun mergeContext(context: CoroutineContext, combineWith: CoroutineContext): CoroutineContext = context + combineWith

fun <T> singletonList(element: T): List<T> =
    java.util.Collections.singletonList(element)

fun <T> Sequence<T>.toList(): List<T> {
    val list = ArrayList<T>()
    for (item in this) {
        list.add(item)
    }
    // Empty and one-element results are replaced by the standard immutable lists; larger ones
    // return the ArrayList itself.
    return when (list.size) {
        0 -> emptyList()
        1 -> listOf(list[0])
        else -> list
    }
}

/**
 * constrainOnce makes a second iteration throw IllegalStateException, since the underlying
 * iterator can be walked only once.
 */
fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()

fun <T> Array<out T>.copyInto(
    destination: Array<T>,
    destinationOffset: Int = 0,
    startIndex: Int = 0,
    endIndex: Int = size
): Array<T> {
    // Copies endIndex - startIndex elements; indices outside either array make System.arraycopy
    // throw IndexOutOfBoundsException, and the destination is returned for chaining.
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}

fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> =
    if (this is BaseContinuationImpl) {
        // create binds a fresh instance to receiver and completion, so the lambda object itself is
        // never resumed.
        create(receiver, completion)
    } else {
        // A plain function object is wrapped into a continuation by the standard library.
        createUninterceptedCoroutine(receiver, completion)
    }

// Falls back to the global handler when the context has none or its handler throws.
fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
    try {
        val handler = context[CoroutineExceptionHandler]
        if (handler != null) {
            handler.handleException(context, exception)
            return
        }
    } catch (t: Throwable) {
        var exceptionToHandle = exception
        // If the handler rethrew the very exception it was given, that exception goes to the
        // global handler as is; otherwise the handler's own failure is wrapped, with the original
        // attached as suppressed.
        if (exception !== t) {
            val runtimeException = RuntimeException("Exception while trying to handle coroutine exception", t)
            addSuppressed(runtimeException, exception)
            exceptionToHandle = runtimeException
        }
        handleCoroutineExceptionImpl(context, exceptionToHandle)
        return
    }
    // Reached only when the context holds no CoroutineExceptionHandler.
    handleCoroutineExceptionImpl(context, exception)
}

// A ContinuationImpl caches the continuation its interceptor produced.
@Suppress("UNCHECKED_CAST")
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    ((this as? ContinuationImpl)?.interceptedByStdlib() ?: this) as Continuation<T>

fun systemProperty(
    propertyName: String,
    defaultValue: Long,
    minValue: Long = 1,
    maxValue: Long = Long.MAX_VALUE
): Long {
    // An unset or unreadable property yields the default without a range check. Example with min
    // 1: "0" throws, "abc" throws, "5" returns 5.
    val value = systemProperty(propertyName) ?: return defaultValue
    val parsed = value.toLongOrNull()
        ?: throw IllegalStateException("System property '$propertyName' has unrecognized value '$value'")
    if (minValue > parsed || maxValue < parsed) {
        throw IllegalStateException("System property '$propertyName' should be in range $minValue..$maxValue, but is '$parsed'")
    }
    return parsed
}

fun systemProperty(propertyName: String): String? =
    try {
        System.getProperty(propertyName)
    } catch (e: SecurityException) {
        null
    }

fun systemProperty(
    propertyName: String,
    defaultValue: Int,
    minValue: Int = 1,
    maxValue: Int = Int.MAX_VALUE
): Int =
    systemProperty(propertyName, defaultValue.toLong(), minValue.toLong(), maxValue.toLong()).toInt()

fun checkRadix(radix: Int): Int {
    // Character.MIN_RADIX..MAX_RADIX is 2..36.
    if (Character.MIN_RADIX > radix || Character.MAX_RADIX < radix) {
        throw IllegalArgumentException("radix $radix was not in valid range ${Character.MIN_RADIX..Character.MAX_RADIX}")
    }
    return radix
}

fun invokeOnCompletion(
    job: Job,
    onCancelling: Boolean = false,
    invokeImmediately: Boolean = true,
    handler: (Throwable?) -> Unit
): DisposableHandle =
    job.invokeOnCompletion(onCancelling, invokeImmediately, handler)

fun <R, T> startCancellable(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    try {
        // Interception sends the first step through the context's dispatcher, and
        // resumeCancellableWith lets a cancelled job stop the coroutine before its body runs.
        block.createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        // An exception thrown while creating or starting is reported to completion instead of to
        // the caller.
        completion.resumeWith(Result.failure(e))
    }
}

// Runs the block in the caller's frame; returns its result or COROUTINE_SUSPENDED.
@Suppress("UNCHECKED_CAST")
fun <T, R> startUndispatchedOrReturn(coroutine: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
    // Attaches the coroutine to its parent job before the block runs so parent cancellation
    // reaches it.
    coroutine.initParentJob()
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
    } catch (e: Throwable) {
        // A synchronous throw becomes an exceptional state so it completes the coroutine like any
        // other result.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = coroutine.makeCompletingOnce(result)
    // The block has finished but children are still running, so the caller suspends until they
    // complete.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    // A failed completion is rethrown in the caller's frame; otherwise the boxed state is
    // unwrapped to the plain value.
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}

fun debugString(continuation: Continuation<*>): String {
    // A DispatchedContinuation's own toString is used unchanged.
    if (continuation is DispatchedContinuation<*>) return continuation.toString()
    val result: Any = try {
        "$continuation@${identityHexString(continuation)}"
    } catch (e: Throwable) {
        // A toString that throws is captured rather than propagated, and the fallback uses the
        // class name with the identity hash.
        createFailure(e)
    }
    return if (result is Result.Failure) {
        continuation.javaClass.name + "@" + identityHexString(continuation)
    } else {
        result as String
    }
}
