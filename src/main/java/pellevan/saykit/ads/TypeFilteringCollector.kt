package pellevan.saykit.ads

class TypeFilteringCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<AdEvent>) : kotlinx.coroutines.flow.FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // Values that are not an AdEvent are dropped silently.
        if (value is AdEvent) {
            collector.emit(value)
        }
    }
}
