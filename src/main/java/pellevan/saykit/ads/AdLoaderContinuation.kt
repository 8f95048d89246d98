/*
 * Holds the state of a suspended AdLoader.load call. The four flags, savedValue and savedIndex
 * carry values across suspension points, while result and label record the resumed outcome and the
 * next step. The Suppress list is needed because this class subclasses the standard library's
 * internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST", "EXPOSED_PARAMETER_TYPE")

package pellevan.saykit.ads

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Resumption point for [AdLoader.load].
 */
class AdLoaderContinuation(val host: AdLoader, completion: ContinuationImpl) : ContinuationImpl(completion) {
    var firstFlag = false
    var secondFlag = false
    var thirdFlag = false
    var fourthFlag = false
    var savedValue: Any? = null
    var savedIndex: Int = 0

    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit of label gives load a flag that tells a resumption apart from a
        // fresh call.
        this.label = this.label or Int.MIN_VALUE
        return (host::load as (Boolean, Boolean, Any?, Continuation<Any?>) -> Any?)(false, false, null, this)
    }
}
