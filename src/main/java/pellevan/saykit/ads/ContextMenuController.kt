package pellevan.saykit.ads

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Forwards [ContextMenuDeps] to the [AppComponent] and holds the [contextMenuEnabled] flow.
 */
class ContextMenuController(app: AppComponent) : ContextMenuHost, ContextMenuDeps by app {

    val contextMenuEnabled = MutableStateFlow(false)

    /**
     * Resolves the context-menu flag from the runtime state and applies it on [ioScope].
     */
    suspend fun refreshContextMenu() {
        val enabled = ContextMenuFlags.resolve(PlatformImpl.state.runtime.context_menu_enabled)
        // The flag is applied on ioScope, so refreshContextMenu may return before it takes effect.
        ioScope().launch {
            applyContextMenu(enabled)
        }
    }
}
