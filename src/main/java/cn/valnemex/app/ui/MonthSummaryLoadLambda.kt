// SuspendLambda and Result.throwOnFailure are internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.MonthSummary
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the summary for whatever month monthState holds when the body runs. Only the token is
 * fixed at construction, and the state object stays shared with its owner.
 */
internal class MonthSummaryLoadLambda(
   private val token: String,
   private val monthState: MutableState<String>,
   completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<MonthSummary>, Any?> {
   private var label: Int = 0

   override fun invokeSuspend(result: Result<Any?>): Any? {
      when (label) {
         0 -> {
            result.throwOnFailure()
            // An edit to monthState made after launch but before this line changes which month
            // is requested.
            return Api.myMonthSummary(token, monthState.value)
         }
         else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
      }
   }

   /**
    * The scope passed as value is ignored. The copy keeps the same token and the same MutableState
    * instance, so edits made through that state still reach the copy.
    */
   override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
      @Suppress("UNCHECKED_CAST")
      return MonthSummaryLoadLambda(token, monthState, completion as Continuation<Any?>) as Continuation<Unit>
   }

   override operator fun invoke(scope: CoroutineScope, continuation: Continuation<MonthSummary>): Any? {
      // Runs a fresh copy at once instead of this instance, so each invoke call starts from label
      // 0.
      return (create(scope, continuation) as MonthSummaryLoadLambda).invokeSuspend(Result.success(Unit))
   }
}
