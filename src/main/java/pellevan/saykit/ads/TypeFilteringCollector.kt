/*
 * Passes only AdEvent values on to the wrapped collector and silently drops everything else,
 * including null.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.FlowCollector

class TypeFilteringCollector(private val collector: FlowCollector<AdEvent>) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        if (value is AdEvent) {
            collector.emit(value)
        }
    }
}
