/*
 * Holds the state of a suspended MutexOwner.lock call. key and mutex keep the AdKey and its Mutex
 * across the suspension, and result and label record the resumed outcome and the next step.
 * invokeSuspend sets label's sign bit and re-enters lock with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST", "EXPOSED_PARAMETER_TYPE")

package pellevan.saykit.ads

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

/**
 * Resumption point for [MutexOwner.lock].
 */
class MutexLockContinuation(
    val owner: MutexOwner,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {

    var key: AdKey? = null
    var mutex: Mutex? = null

    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return (owner::lock as (Any?, Continuation<Any?>) -> Any?)(null, this)
    }
}
