/*
 * Holds the state of a suspended TaskProcessor.process call, storing only result and label with no
 * saved locals. invokeSuspend records the result, sets label's sign bit and re-enters process with
 * this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST", "EXPOSED_PARAMETER_TYPE")

package pellevan.saykit.ads

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Resumption point for [TaskProcessor.process].
 */
class TaskProcessorContinuation(val owner: TaskProcessor, completion: ContinuationImpl) :
    ContinuationImpl(completion) {

    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return (owner::process as (Continuation<Any?>) -> Any?)(this)
    }
}
