/*
 * Applies a mode choice to the app's preferences DataStore by handing a SettingsCollectBlock built
 * from mode to edit.
 */
package app.settings.ui

import androidx.datastore.preferences.core.edit
import data.AppStateHolder
import data.SettingItem
import data.SettingsCollectBlock
import app.data.dataStore

internal class SettingsFlowCollector(private val viewModel: AppStateHolder, private val mode: SettingItem) {
    suspend operator fun invoke() {
        val collector = SettingsCollectBlock(mode)
        // edit suspends until the write finishes, so this must run inside a coroutine.
        viewModel.context.dataStore.edit(collector)
    }
}
