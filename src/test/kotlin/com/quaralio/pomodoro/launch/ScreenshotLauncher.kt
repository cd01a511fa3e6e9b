package com.quaralio.pomodoro.launch

import android.graphics.Bitmap
import android.graphics.Canvas
import com.quaralio.pomodoro.MainActivity
import com.quaralio.pomodoro.UiTree
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: starts the app under Robolectric, prints the texts on screen and writes a PNG.
 * Excluded from `mvn test`; run it with `mvn test -Plaunch [-Dlauncher.tap=LABEL] [-Dlauncher.out=/path/x.png]`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScreenshotLauncher {
    @Test
    fun launch() {
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = UiTree(activity)
        // 500 ms gives the first composition and data loads time to land before anything is read.
        ui.idle(500)
        // -Dlauncher.tap=稍后再说,统计 taps those labels first, in order, e.g. to show another tab.
        System.getProperty("launcher.tap")?.split(",")?.forEach { ui.click(it); ui.idle(500) }
        println("LAUNCHER texts on screen:")
        ui.texts().forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The default path is relative to the working directory; making it absolute makes the
        // printed path the full one.
        val out = File(System.getProperty("launcher.out", "target/launcher/screen.png")).absoluteFile
        // The folder is created first so the first run can write the file.
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("LAUNCHER wrote $out")
    }
}
