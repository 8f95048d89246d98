/*
 * Holds the state of a suspended FilteringSource emit call. Four untyped slots keep values across
 * suspension points, and result and label record the resumed outcome and the next step.
 * invokeSuspend stores the result, sets label's sign bit and re-enters emit with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package pellevan.saykit.ads

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Resumption point for [FilteringSource]'s `emit`.
 */
class EmitContinuation(val owner: FilteringSource, completion: Continuation<Any?>) :
    ContinuationImpl(completion) {

    var savedValue: Any? = null
    var savedFrame: Any? = null
    var savedItem: Any? = null
    var savedCollector: Any? = null

    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return (owner::emit as (Any?, Continuation<Any?>) -> Any?)(null, this)
    }
}
