// SuspendLambda and Result.throwOnFailure are internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.MonthSummary
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * This holds the MutableState itself rather than its value, so the month it uses is whatever the
 * state holds when the body runs.
 */
internal class MonthSummaryLoadLambda(
   private final val token: String,
   private final val monthDelegate: MutableState<String>,
   completion: kotlin.coroutines.Continuation<kotlin.Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<MonthSummary>, Any?> {
   private var label: Int = 0

   public override fun invokeSuspend(result: Result<Any?>): Any? {
      when (this.label) {
         0 -> {
            result.throwOnFailure()
            // An edit to monthDelegate made after launch but before this line changes which month
            // is requested.
            val summary: MonthSummary = Api.myMonthSummary(this.token, this.monthDelegate.value)
            return summary
         }
         else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
      }
   }

   public override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> {
      // The same state object is passed on rather than a snapshot, keeping the read deferred to
      // run time.
      @Suppress("UNCHECKED_CAST")
      return (MonthSummaryLoadLambda(this.token, this.monthDelegate, completion as Continuation<Any?>)) as kotlin.coroutines.Continuation<kotlin.Unit>
   }

   public override operator fun invoke(scope: CoroutineScope, continuation: kotlin.coroutines.Continuation<MonthSummary>): Any? {
      // The first step always receives success, so throwOnFailure has nothing to rethrow.
      return (this.create(scope, continuation) as MonthSummaryLoadLambda).invokeSuspend(Result.success(Unit))
   }
}
