package com.quaralio.pomodoro

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** Reads and clicks the Compose semantics tree of an activity started with Robolectric. */
@OptIn(DelicateCoroutinesApi::class)
class UiTree(private val activity: Activity) {
    init {
        // Robolectric clears the main looper between tests; a Compose UI dispatcher (one per thread, kept
        // for the whole JVM) whose dispatch was pending then would wait for it forever. Clear its flags and
        // kick it, so this test's compositions run.
        for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
            val dispatcher = context[ContinuationInterceptor] as AndroidUiDispatcher
            for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
                // These flags are private Compose fields reached by reflection. If they are
                // renamed, getDeclaredField throws here.
                AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
            }
            // An empty dispatch sets the trampoline going again now that its flag is clear.
            dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
            // Waiting for one frame asks the frame clock for a frame, which restarts frame
            // dispatch as well.
            dispatcher.frameClock.let { clock -> GlobalScope.launch(dispatcher) { clock.withFrameNanos { } } }
        }
    }

    /**
     * Lets [ms] of main-looper time pass, with real pauses so DataStore and Room work on other threads
     * lands, and draws the window each time: Compose measures and places new content when it draws.
     */
    fun idle(ms: Long = 200) = repeat(4) {
        // Time passes in four steps of real sleep plus looper time, e.g. 200 ms becomes four 50 ms
        // steps.
        Thread.sleep(ms / 4)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 4))
        drawnTexts()
    }

    fun nodes(): List<SemanticsNode> {
        // This relies on the ComposeView being the first child of content, and the Compose root
        // being its first child.
        val composeView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val root = composeView.getChildAt(0) as RootForTest
        return all(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * Depth first, with each parent listed before its children.
     */
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    fun texts(): List<String> = nodes().mapNotNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
    }

    /** The strings the screen draws straight onto its canvas (such as the dial's time), in drawing order. */
    fun drawnTexts(): List<String> {
        val root = activity.window.decorView
        val drawn = mutableListOf<String>()
        // Only the strings sent through drawText(String, …) are recorded; other text drawing calls
        // go by unseen.
        val canvas = object : Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                drawn += text
                super.drawText(text, x, y, paint)
            }
        }
        root.draw(canvas)
        return drawn
    }

    /** Clicks the nearest clickable node at or above the first node whose text or description is [label]. */
    fun click(label: String) {
        // `first` throws if no node carries the label.
        val node = nodes().first { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true ||
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true
        }
        var target: SemanticsNode? = node
        // The labelled node is often inside the clickable one, so the search walks up through its
        // parents.
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        requireNotNull(target) { "nothing clickable around '$label'" }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
