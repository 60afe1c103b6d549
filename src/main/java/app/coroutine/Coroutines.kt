/*
 * Runs named background jobs on one shared scope and hands their results or their end to the main
 * thread. launch picks a unique name, records it in the registry and starts an async job on a
 * scope whose dispatcher is sized from the processor count. A completion handler drops the name
 * again once that job is cancelling or done. then awaits the job in a main-thread coroutine, and
 * onCompletion runs a block once a job is ending; failures in these blocks are logged while
 * cancellation is passed on.
 */
package app.coroutine

import android.util.Log
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

// Builds a summary of the coroutines currently held by the registry
private val registry = Registry(0) {
    // The loop writes ", " after each entry but the last and a space after the last, so three
    // entries give "[3] running coroutines: { 0:[a], 1:[b], 2:[c] }" and none give "[0] running
    // coroutines: { }".
    val size = it.size
    val logInfo = StringBuilder("[$size] running coroutines: { ")
    var index = 0
    for ((_, coroutine) in it) {
        logInfo.append("$index:[$coroutine]")

        if (index != size - 1) {
            logInfo.append(", ")
        } else {
            logInfo.append(" ")
        }

        index++
    }
    logInfo.append("}")
}
/**
 * Jobs from launch run on this scope's dispatcher; then and onCompletion reuse the scope but
 * switch to Dispatchers.Main.
 */
private val scope: CoroutineScope = CoroutineScope(createDispatcher())

suspend fun <T> runTracked(name: String, block: suspend () -> T): T {
    return runWithLogging(name, block)
}

// Runs block on the pair's scope once its job is cancelling or has completed
@OptIn(InternalCoroutinesApi::class)
fun Pair<Job, CoroutineScope>.onCompletion(block: suspend (Job) -> Unit) {
    // With onCancelling set, the handler fires as soon as the job starts cancelling, and
    // invokeImmediately fires it at once for a job that has already ended; cause is not used.
    this.first.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause: Throwable? ->
        this@onCompletion.second.launch(Dispatchers.Main) {
            // Cancellation is rethrown so the launched coroutine ends as cancelled; any other
            // failure of block is only logged.
            try {
                block(this@onCompletion.first)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Throwable) {
                val stackTrace = Log.getStackTraceString(e)
                val message = "Exception in finally: $stackTrace"
                Log.e("Coroutines", message)
            }
        }
    }
}

private fun createDispatcher(): CoroutineDispatcher {
    val proc = Runtime.getRuntime().availableProcessors()
    var dispatcher: CoroutineDispatcher

    /**
     *
     * 	Processing Cores	    Dispatcher Strategy	        Thread Pool Size
     *
     *       1–2	            Fixed thread pool	        proc threads
     *       3–4	            Fixed thread pool	        2 * proc threads
     *       5–8	            Fixed thread pool	        max(32, 4 * proc) threads
     *       9+	            Shared dispatcher	        -
     */

    when {
        proc <= 2 -> { // Single or dual-core
            val pool = Executors.newFixedThreadPool(proc)
            dispatcher = pool.asCoroutineDispatcher()
        }
        proc in 3..4 -> { // Three or four cores
            val pool = Executors.newFixedThreadPool(2 * proc)
            dispatcher = pool.asCoroutineDispatcher()
        }
        proc in 5..8 -> { // Five to eight cores
            // With 6 cores this gives max(24, 32) = 32 threads, and since 4 * proc never exceeds
            // 32 here, this band always gets 32.
            val threadCount = (4 * proc).coerceAtLeast(32)
            val pool = Executors.newFixedThreadPool(threadCount)
            dispatcher = pool.asCoroutineDispatcher()
        }
        else -> { // More than 8 cores
            // Above 8 cores no pool is created and the shared default dispatcher is used.
            dispatcher = Dispatchers.Default
        }
    }

    return dispatcher
}

fun getRegistry(): Registry {
    return registry
}

@OptIn(InternalCoroutinesApi::class)
fun <T> launch(name: String? = null, loader: suspend () -> T): Pair<Deferred<T>, CoroutineScope> {
    // A null or blank name becomes a random UUID; a taken name gets a numeric suffix, so while
    // "load" is registered the next launch is "load#1", then "load#2".
    var trackingName = name.orEmpty().ifBlank { UUID.randomUUID().toString() }
    var index = 1
    while (registry.contains(trackingName)) {
        trackingName = name + "#" + index++
    }
    // Taken at once, so a launch of the same name before this coroutine starts gets its own
    registry.register(trackingName)

    // DEFAULT start schedules the body right away, so the caller gets the Deferred back without
    // waiting.
    val job = scope.async(start = CoroutineStart.DEFAULT) {
        runTracked(trackingName, loader)
    }

    try {
        // Removing the name when the job is cancelling or done frees it for a later launch.
        job.invokeOnCompletion(onCancelling = true, invokeImmediately = true) {
            try {
                val message = "Coroutine: { " + trackingName + " } ended."
                getRegistry().remove(trackingName)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Throwable) {
                Log.getStackTraceString(e)
            }
        }
    } catch (e: Throwable) {
        val message = "Exception in load: " + Log.getStackTraceString(e)
    }
    // The scope travels with the job so then and onCompletion can start follow-up work in it.
    return Pair(job, scope)
}

/**
 * Registration failures other than cancellation are swallowed, so block still runs.
 */
private suspend fun <T> runWithLogging(name: String, block: suspend () -> T): T {
    try {
        val message = "Running coroutine: { $name }"
        registry.register(name)
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (e: Throwable) {
        Log.getStackTraceString(e)
    }
    return block()
}

fun <T> Pair<Job, CoroutineScope>.then(block: suspend (T) -> Unit): Pair<Job, CoroutineScope> {
    return Pair(
        this.second.launch(Dispatchers.Main) {
            try {
                // A failed loader makes await throw, so block is skipped and the error logged; a
                // cancelled loader ends this coroutine as cancelled too.
                val deferred = this@then.first as Deferred<T>
                val result = deferred.await()
                block(result)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Throwable) {
                val message = "Exception in then: ${Log.getStackTraceString(e)}"
                Log.e("Coroutines", message)
            }
        }, this.second)
}

/**
 * The runner as callers name it: launch a named job, then handle its result or its end on the
 * main thread.
 */
object Coroutines {
    fun <T> launch(name: String? = null, loader: suspend () -> T): Pair<Deferred<T>, CoroutineScope> =
        app.coroutine.launch(name, loader)

    fun <T> then(handle: Pair<Deferred<T>, CoroutineScope>, onSuccess: suspend (T) -> Unit): Pair<Job, CoroutineScope> =
        handle.then(onSuccess)

    /**
     * onCompletion is attached to the job returned by then, so it follows the success handler
     * rather than the loader.
     */
    fun <T> then(handle: Pair<Deferred<T>, CoroutineScope>, onSuccess: suspend (T) -> Unit,
                 onCompletion: suspend (Job) -> Unit): Pair<Job, CoroutineScope> =
        onCompletion(handle.then(onSuccess), onCompletion)

    /**
     * Returns the same handle so calls can be chained; the default block does nothing.
     */
    fun onCompletion(handle: Pair<Job, CoroutineScope>, onCompletion: suspend (Job) -> Unit = {}): Pair<Job, CoroutineScope> {
        handle.onCompletion(onCompletion)
        return handle
    }
}
