/*
 * Wires the SDK's shared services: the component owns the logger, the analytics recorder and the
 * load reporter, hands them out through the dependency interfaces, and holds the scope for
 * background work. Handlers track events into AnalyticsImpl, which queues and logs them, and the
 * load reporter writes through the same analytics. Runtime flags live in one process-wide config
 * object.
 */
package pellevan.saykit.ads

import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

interface AdDeps {
    fun logger(): Logger
    fun analytics(): Analytics
    fun loadReporter(): AdLoadReporter
}

interface InPlayDeps

interface ContextMenuHost

interface ContextMenuDeps {
    fun ioScope(): CoroutineScope
    fun applyContextMenu(enabled: Boolean)
}

/** The SDK's component: creates its parts and hands them to whoever asks; [scope] runs its background work. */
class AppComponent(private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)) : AdDeps, ContextMenuDeps {
    /**
     * Order matters: these fields are set before contextMenu, so the controller receives a
     * component whose services already exist.
     */
    private val logger = Logger()
    private val analytics = AnalyticsImpl(logger)
    private val loadReporter = AdLoadReporterImpl(this)
    val contextMenu = ContextMenuController(this)

    override fun logger() = logger
    override fun analytics(): Analytics = analytics
    override fun loadReporter(): AdLoadReporter = loadReporter
    override fun ioScope() = scope
    fun scope() = scope

    override fun applyContextMenu(enabled: Boolean) {
        contextMenu.contextMenuEnabled.value = enabled
    }
}

class Logger {
    /**
     * The message is written as method: message, and a null message prints as null.
     */
    fun log(tag: String, method: String, message: String?) = Log.i(tag, "$method: $message")

    fun warn(tag: String, method: String, message: String) = Log.w(tag, "$method: $message")
}

enum class LogLevel { Debug, Info, Warning, Error }

interface Analytics {
    fun track(name: String, value1: Long? = null, value2: Long? = null, text1: String? = null, text2: String? = null)
}

data class AnalyticsEvent(val name: String, val value1: Long?, val value2: Long?, val text1: String?, val text2: String?)

/** Records each event in [events], in order, and logs it. */
class AnalyticsImpl(private val logger: Logger) : Analytics {
    val events = ConcurrentLinkedQueue<AnalyticsEvent>()

    /** The level configured for an event name; Info where none is. */
    val levels = HashMap<String, LogLevel>()

    override fun track(name: String, value1: Long?, value2: Long?, text1: String?, text2: String?) {
        val event = AnalyticsEvent(name, value1, value2, text1, text2)
        events.add(event)
        logger.log("Analytics", "track", event.toString())
    }

    fun publish(name: String, value: Long? = null, text1: String? = null, text2: String? = null) = track(name, value, null, text1, text2)

    fun isEnabled(name: String, level: LogLevel) = level >= (levels[name] ?: LogLevel.Info)
}

interface AdLoadReporter

class LoadReportConfig(var enabled: Boolean = true)

/** Reports ad load times as "sk_ad_load" events through the component's analytics. */
class AdLoadReporterImpl(val deps: AppComponent) : AdLoadReporter {
    val config = LoadReportConfig()

    /**
     * value1 is the load time in milliseconds and value2 the caller's type code; e.g. a banner
     * loaded in 1900 ms gives 1900 and 0.
     */
    fun sendLoadEvent(adUnitId: String, loadTime: Duration, type: Int, adKey: String) =
        deps.analytics().track("sk_ad_load", value1 = loadTime.inWholeMilliseconds, value2 = type.toLong(), text1 = adUnitId, text2 = adKey)
}

/** Flags of the remote runtime config; null where it set none. */
class RuntimeConfig {
    var context_menu_enabled: Boolean? = null
    var saypay_fail_popup: Boolean? = null
}

class SdkStateImpl {
    val runtime = RuntimeConfig()
}

object PlatformImpl {
    val state = SdkStateImpl()
}

object ContextMenuFlags {
    /**
     * Only an explicit true enables the menu; null and false both disable it.
     */
    fun resolve(value: Boolean?) = isEnabled(value)
}
