// SuspendLambda and Result.throwOnFailure are internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.CaseRecord
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Runs Api.cases with the captured token as a suspend function of a scope and a continuation. The
 * arity 2 given to SuspendLambda matches those two parameters.
 */
internal class CasesLoadLambda(
   private val token: String,
   completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<List<CaseRecord>>, Any?> {
   private var label: Int = 0

   /**
    * The Api call does not suspend, so this returns the list directly and the caller gets a
    * finished value rather than a suspension marker.
    */
   override fun invokeSuspend(result: Result<Any?>): Any? {
      when (label) {
         0 -> {
            // If the coroutine was resumed with a failure, this rethrows it and the request is
            // never sent.
            result.throwOnFailure()
            return Api.cases(token)
         }
         else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
      }
   }

   override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
      @Suppress("UNCHECKED_CAST")
      return CasesLoadLambda(token, completion as Continuation<Any?>) as Continuation<Unit>
   }

   override operator fun invoke(scope: CoroutineScope, continuation: Continuation<List<CaseRecord>>): Any? {
      return (create(scope, continuation) as CasesLoadLambda).invokeSuspend(Result.success(Unit))
   }
}
