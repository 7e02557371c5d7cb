// SuspendLambda and Result.throwOnFailure are internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.WorkRecord
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the work records for the captured token, following the same steps as the case list
 * loader but calling Api.works instead of Api.cases.
 */
internal class WorksLoadLambda(
   private val token: String,
   completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<List<WorkRecord>>, Any?> {
   private var label: Int = 0

   override fun invokeSuspend(result: Result<Any?>): Any? {
      when (label) {
         0 -> {
            result.throwOnFailure()
            // Called without suspending, so the list is returned straight from invokeSuspend and,
            // through invoke, straight to whoever started the lambda.
            return Api.works(token)
         }
         else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
      }
   }

   override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
      @Suppress("UNCHECKED_CAST")
      return WorksLoadLambda(token, completion as Continuation<Any?>) as Continuation<Unit>
   }

   override operator fun invoke(scope: CoroutineScope, continuation: Continuation<List<WorkRecord>>): Any? {
      // create builds a new instance bound to the given continuation, and running that instance
      // leaves this one's label untouched.
      return (create(scope, continuation) as WorksLoadLambda).invokeSuspend(Result.success(Unit))
   }
}
