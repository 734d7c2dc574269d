package com.beltavex.app.enforce

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.beltavex.app.account.Account
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The one FIFO worker of enforcement: tasks run in the order they were posted. */
object EnforceIo {
    @Volatile private var worker: Thread? = null
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "noscroll-enforce").apply { isDaemon = true; worker = this }
    }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun post(block: () -> Unit) = executor.execute(block)

    fun main(block: () -> Unit) { mainHandler.post(block) }

    /** Runs [block] on the worker and waits; inline when already on it, where waiting would deadlock. */
    fun <T> call(block: () -> T): T =
        if (Thread.currentThread() === worker) block() else executor.submit(Callable(block)).get()

    fun bootCount(context: Context): Int = Account.bootCount(context)

    /** Whether an elapsed deadline saved at boot [boot] still runs, and lies no more than [maxMs] ahead. */
    fun running(context: Context, untilElapsed: Long, boot: Int, nowElapsed: Long, maxMs: Long): Boolean =
        boot != -1 && boot == bootCount(context) && nowElapsed < untilElapsed && untilElapsed - nowElapsed <= maxMs
}
