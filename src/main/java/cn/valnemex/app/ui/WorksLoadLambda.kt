// SuspendLambda and Result.throwOnFailure are internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.WorkRecord
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * The token is fixed at construction, and each call to create copies that same token into the new
 * instance.
 */
internal class WorksLoadLambda(
   private final val token: String,
   completion: kotlin.coroutines.Continuation<kotlin.Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<List<WorkRecord>>, Any?> {
   private var label: Int = 0

   public override fun invokeSuspend(result: Result<Any?>): Any? {
      when (this.label) {
         0 -> {
            result.throwOnFailure()
            // This is called as a plain function, not a suspend one, so it runs to completion on
            // the current thread before returning.
            val works: List<WorkRecord> = Api.works(this.token)
            return works
         }
         else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
      }
   }

   /**
    * Each invocation gets its own instance, so its label starts at 0.
    */
   public override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> {
      @Suppress("UNCHECKED_CAST")
      return (WorksLoadLambda(this.token, completion as Continuation<Any?>)) as kotlin.coroutines.Continuation<kotlin.Unit>
   }

   public override operator fun invoke(scope: CoroutineScope, continuation: kotlin.coroutines.Continuation<List<WorkRecord>>): Any? {
      return (this.create(scope, continuation) as WorksLoadLambda).invokeSuspend(Result.success(Unit))
   }
}
