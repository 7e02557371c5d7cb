// TestDispatcher's constructor is internal to kotlinx-coroutines-test, and the Compose test rule takes a TestDispatcher
// alone as the screens' dispatcher.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package cn.valnemex.app

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * The screens' coroutine dispatcher under the Compose test rule, resuming on the main thread as a device does. The rule's
 * own UnconfinedTestDispatcher resumes a screen's coroutine on the IO thread after withContext(Dispatchers.IO), where it
 * races the test on the main thread (state applied late, lists measured from two threads). Here each task waits in the
 * test scheduler, which runs it when the test clock advances, and a message on the main looper runs it once the main
 * thread is idle.
 */
class MainThreadDispatcher : TestDispatcher() {
    private val queue = StandardTestDispatcher(TestCoroutineScheduler(), "screens")
    private val main = Handler(Looper.getMainLooper())

    override val scheduler: TestCoroutineScheduler get() = queue.scheduler

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.dispatch(context, block)
        main.post(scheduler::runCurrent)
    }
}
