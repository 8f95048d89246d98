/*
 * Holds the state of a suspended call to the top-level resumeSuspendedState. Since that function
 * needs no receiver, resuming passes only a null argument and this object. savedValue carries one
 * value across the suspension, and label's sign bit is set before re-entry.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST", "EXPOSED_PARAMETER_TYPE")

package pellevan.saykit.ads

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Resumption point for [resumeSuspendedState].
 */
class SuspendedStateContinuation(completion: ContinuationImpl) : ContinuationImpl(completion) {
    var savedValue: Any? = null
    var result: Result<Any?> = Result.success(null)
    var label = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return (::resumeSuspendedState as (Any?, Continuation<Any?>) -> Any?)(null, this)
    }
}
