// SuspendLambda and Result.throwOnFailure are internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Reviewer
import cn.valnemex.app.data.Session
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Sends a resubmission to the chosen reviewer, using the work or case endpoint according to kind.
 * The id and reviewer are fixed here, but the token is read from Session when the body runs.
 */
internal class ResubmitLambda(
   private val kind: String,
   private val id: Int,
   private val reviewer: Reviewer,
   completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
   private var label: Int = 0

   override fun invokeSuspend(result: Result<Any?>): Any? {
      when (label) {
         0 -> {
            result.throwOnFailure()
            // The match is exact and case-sensitive. "work" calls workResubmit, while any other
            // value, such as "Work" or "case", falls through to caseResubmit.
            if (kind == "work") {
               Api.workResubmit(Session.token, id, reviewer.userId)
            } else {
               Api.caseResubmit(Session.token, id, reviewer.userId)
            }

            // Whatever the Api call returns is discarded. A thrown exception leaves invokeSuspend
            // instead of reaching this line.
            return Unit
         }
         else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
      }
   }

   override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
      @Suppress("UNCHECKED_CAST")
      return ResubmitLambda(kind, id, reviewer, completion as Continuation<Any?>) as Continuation<Unit>
   }

   override operator fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
      return (create(scope, continuation) as ResubmitLambda).invokeSuspend(Result.success(Unit))
   }
}
