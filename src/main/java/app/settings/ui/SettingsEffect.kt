package app.settings.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import anim.ChildDisposer
import anim.TransitionNode
import content.EntryDisposer
import content.EntryHolder

// kind 0：把子节点加入父节点的子列表，释放交给 ChildDisposer；其余：返回列表条目的 EntryDisposer
class SettingsEffect(val kind: Int, val owner: Any, val value: Any?, val extra: Any?) : (DisposableEffectScope) -> DisposableEffectResult { override fun invoke(s: DisposableEffectScope): DisposableEffectResult = when (kind) {
    // The child is added when the effect runs. ChildDisposer receives both nodes so that disposal
    // can pair with this add.
    0 -> run { val parent = owner as TransitionNode; val child = value as TransitionNode; parent.children.add(child); ChildDisposer(parent, child) }
    else -> @Suppress("UNCHECKED_CAST") run { EntryDisposer(owner as SnapshotStateList<Any?>, value, extra as EntryHolder) }
} }
