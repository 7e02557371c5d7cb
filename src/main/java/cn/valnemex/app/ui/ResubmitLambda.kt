// SuspendLambda and Result.throwOnFailure are internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Reviewer
import cn.valnemex.app.data.Session
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * The kind string selects which resubmit endpoint is called, and reviewer supplies the userId sent
 * with it.
 */
internal class ResubmitLambda(
   private final val kind: String,
   private final val id: Int,
   private final val reviewer: Reviewer,
   completion: kotlin.coroutines.Continuation<kotlin.Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
   private var label: Int = 0

   public override fun invokeSuspend(result: Result<Any?>): Any? {
      when (this.label) {
         0 -> {
            result.throwOnFailure()
            // The comparison is exact and case-sensitive. Every value other than "work", including
            // unexpected ones, falls through to caseResubmit.
            if (this.kind == "work") {
               Api.workResubmit(Session.token, this.id, this.reviewer.userId)
            } else {
               // The same id and reviewer are sent here as in the work branch; only the endpoint
               // differs.
               Api.caseResubmit(Session.token, this.id, this.reviewer.userId)
            }

            return Unit
         }
         else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
      }
   }

   /**
    * Every captured field is copied into the new instance so each run is independent.
    */
   public override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> {
      @Suppress("UNCHECKED_CAST")
      return (ResubmitLambda(this.kind, this.id, this.reviewer, completion as Continuation<Any?>)) as kotlin.coroutines.Continuation<kotlin.Unit>
   }

   public override operator fun invoke(scope: CoroutineScope, continuation: kotlin.coroutines.Continuation<kotlin.Unit>): Any? {
      return (this.create(scope, continuation) as ResubmitLambda).invokeSuspend(Result.success(Unit))
   }
}
