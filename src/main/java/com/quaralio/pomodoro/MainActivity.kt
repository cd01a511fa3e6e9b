package com.quaralio.pomodoro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.alert.PomodoroController
import app.main.ui.MainComposableSingletons
import theme.TomatoTheme

/** The launcher: the app theme around the root frame. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PomodoroController.attach(this)
        setContent {
            TomatoTheme(content = MainComposableSingletons.rootFrameLambda)
        }
    }
}
