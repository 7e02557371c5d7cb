// SuspendLambda and Result.throwOnFailure are internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Deletes the work record with the captured id. The token is taken from Session at run time, so a
 * token changed after construction is the one sent.
 */
internal class WorkDeleteLambda(
   private val id: Int,
   completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
   private var label: Int = 0

   override fun invokeSuspend(result: Result<Any?>): Any? {
      when (label) {
         0 -> {
            result.throwOnFailure()
            // An exception thrown here leaves invokeSuspend before Unit is returned, so the caller
            // sees the failure rather than a completed deletion.
            Api.workDelete(Session.token, id)
            return Unit
         }
         else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
      }
   }

   override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
      // Only the id is carried into the new instance; the scope argument is ignored.
      @Suppress("UNCHECKED_CAST")
      return WorkDeleteLambda(id, completion as Continuation<Any?>) as Continuation<Unit>
   }

   override operator fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
      return (create(scope, continuation) as WorkDeleteLambda).invokeSuspend(Result.success(Unit))
   }
}
