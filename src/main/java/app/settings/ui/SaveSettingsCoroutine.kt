/*
 * Suspends while writing one whole PomodoroConfig to the repository; each instance saves only the
 * config it was built with.
 */
package app.settings.ui

import app.alert.AppStateHolder
import timer.pomodoro.PomodoroConfig

// 在协程里把设置写入仓库
class SaveSettingsCoroutine(
    val repository: AppStateHolder,
    val settings: PomodoroConfig,
) {
    suspend operator fun invoke() {
        repository.saveSettings(settings)
    }
}
