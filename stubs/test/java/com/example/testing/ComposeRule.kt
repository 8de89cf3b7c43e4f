package com.example.testing

// STAND-IN for androidx.compose.ui:ui-test-junit4 (not served by the registry here):
// same call shapes (createAndroidComposeRule, onNodeWithText, performClick, performTextInput,
// waitUntil, onRoot().captureToImage()), built on public Compose UI + Robolectric APIs.

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Recomposer
import androidx.lifecycle.ViewModelProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.CancellationException
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

inline fun <reified A : ComponentActivity> createAndroidComposeRule(cancelInfiniteAnimations: Boolean = true): AndroidComposeTestRule<A> =
    AndroidComposeTestRule(A::class.java, cancelInfiniteAnimations)

class AndroidComposeTestRule<A : ComponentActivity>(
    private val activityClass: Class<A>,
    private val cancelInfiniteAnimations: Boolean = true,
) : TestRule {
    private val roots = mutableListOf<ViewRootForTest>()
    private var controller: ActivityController<A>? = null
    val activity: A get() = controller!!.get()

    /** Like ui-test: infinite animations (popup position polling, cursor blink, spinners) are cancelled,
     *  otherwise the UI is never idle and Robolectric's looper never drains. */
    private object NoInfiniteAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R =
            throw CancellationException("Infinite animations are disabled in tests")
    }

    @OptIn(InternalComposeUiApi::class)
    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            val previous = ViewRootForTest.onViewCreatedCallback
            ViewRootForTest.onViewCreatedCallback = { synchronized(roots) { roots += it } }
            val previousFactory = if (!cancelInfiniteAnimations) null else WindowRecomposerPolicy.getAndSetFactory(
                WindowRecomposerFactory { view -> view.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations) }
            )
            try {
                // lifecycle's AndroidViewModelFactory keeps the first Application it saw in a static; each test
                // has its own Application (database, settings), so drop it before the activity asks for view models.
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                    .apply { isAccessible = true }.set(null, null)
                controller = Robolectric.buildActivity(activityClass).setup()
                waitForIdle()
                base.evaluate()
            } finally {
                controller?.let { runCatching { it.pause().stop().destroy() } }
                // Drain the main looper before Robolectric resets it: Compose's per-thread AndroidUiDispatcher
                // outlives the test, and a dispatch message dropped by that reset leaves it "scheduled" forever,
                // which freezes every later test in the same sandbox.
                runCatching { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) }
                ViewRootForTest.onViewCreatedCallback = previous
                previousFactory?.let { WindowRecomposerPolicy.setFactory(it) }
            }
        }
    }

    /** Ends the activity as a process end would (its ViewModel goes too) and starts a new one. */
    fun restartActivity() {
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(activityClass).setup()
        waitForIdle()
    }

    internal fun attachedRoots(): List<ViewRootForTest> =
        synchronized(roots) { roots.filter { it.view.isAttachedToWindow } }

    /** Pumps the main looper in 16 ms virtual-time steps until Compose has nothing left to do. */
    fun waitForIdle(maxFrames: Int = 200) {
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        repeat(maxFrames) {
            Snapshot.sendApplyNotifications()
            looper.idleFor(Duration.ofMillis(16))
            // Robolectric has no real Surface, so ViewRootImpl never draws and Compose's draw-time
            // measure/layout pass (offset animations, LazyColumn items, ...) would never run: force it.
            attachedRoots().forEach { it.measureAndLayoutForTest() }
            val busy = Recomposer.runningRecomposers.value.any { it.hasPendingWork } ||
                attachedRoots().any { it.hasPendingMeasureOrLayout || it.view.isLayoutRequested }
            quiet = if (busy || !looper.isIdle) 0 else quiet + 1
            if (quiet >= 2) return
        }
    }

    /** Waits (real time, for background threads such as Room's) until [condition] holds. */
    fun waitUntil(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            waitForIdle(maxFrames = 5)
            if (condition()) { waitForIdle(); return }
            if (System.currentTimeMillis() > deadline) throw AssertionError("Condition not met in $timeoutMillis ms")
            Thread.sleep(10)
        }
    }

    fun <T> runOnIdle(block: () -> T): T { waitForIdle(); return block() }

    fun onNode(description: String, useUnmergedTree: Boolean = false, matcher: (SemanticsNode) -> Boolean) =
        NodeInteraction(this, description, useUnmergedTree, matcher)

    fun onAllNodes(useUnmergedTree: Boolean = false, matcher: (SemanticsNode) -> Boolean): List<SemanticsNode> {
        waitForIdle()
        return allNodes(useUnmergedTree).map { it.first }.filter(matcher)
    }

    fun onNodeWithText(text: String, substring: Boolean = false, ignoreCase: Boolean = false, useUnmergedTree: Boolean = false) =
        onNode("text '$text'", useUnmergedTree) { hasText(it, text, substring, ignoreCase) }

    fun onAllNodesWithText(text: String, substring: Boolean = false, useUnmergedTree: Boolean = false) =
        onAllNodes(useUnmergedTree) { hasText(it, text, substring, false) }

    fun onNodeWithContentDescription(label: String, useUnmergedTree: Boolean = false) =
        onNode("contentDescription '$label'", useUnmergedTree) {
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true
        }

    fun onNodeWithTag(tag: String, useUnmergedTree: Boolean = false) =
        onNode("tag '$tag'", useUnmergedTree) { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun onRoot() = RootInteraction(this)

    /** Debug aid: every tracked root and the text/description of each semantics node. */
    fun dump(): String = buildString {
        synchronized(roots) { roots.toList() }.forEach { r ->
            appendLine("root ${r.view.javaClass.simpleName} attached=${r.view.isAttachedToWindow} shown=${r.view.isShown}")
            fun walk(n: SemanticsNode, d: Int) {
                val t = (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                    listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.let { "edit:" + it.text })
                val cd = n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()
                appendLine("  ".repeat(d + 1) + "#${n.id} text=$t cd=$cd bounds=${n.boundsInRoot}")
                n.children.forEach { walk(it, d + 1) }
            }
            walk(r.semanticsOwner.rootSemanticsNode, 0)
        }
    }

    internal fun allNodes(useUnmergedTree: Boolean): List<Pair<SemanticsNode, ViewRootForTest>> {
        val out = mutableListOf<Pair<SemanticsNode, ViewRootForTest>>()
        fun walk(n: SemanticsNode, r: ViewRootForTest) { out += n to r; n.children.forEach { walk(it, r) } }
        for (r in attachedRoots()) {
            walk(if (useUnmergedTree) r.semanticsOwner.unmergedRootSemanticsNode else r.semanticsOwner.rootSemanticsNode, r)
        }
        return out
    }

    companion object {
        fun hasText(n: SemanticsNode, text: String, substring: Boolean, ignoreCase: Boolean): Boolean {
            val texts = buildList<AnnotatedString> {
                n.config.getOrNull(SemanticsProperties.Text)?.let { addAll(it) }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { add(it) }
            }
            return texts.any { if (substring) it.text.contains(text, ignoreCase) else it.text.equals(text, ignoreCase) }
        }
    }
}

class NodeInteraction(
    private val rule: AndroidComposeTestRule<*>,
    private val description: String,
    private val useUnmergedTree: Boolean,
    private val matcher: (SemanticsNode) -> Boolean,
) {
    private fun findOrNull(): Pair<SemanticsNode, ViewRootForTest>? {
        rule.waitForIdle()
        val found = rule.allNodes(useUnmergedTree).filter { matcher(it.first) }
        if (found.size > 1) throw AssertionError("Expected one node with $description, found ${found.size}")
        return found.firstOrNull()
    }

    private fun find() = findOrNull() ?: throw AssertionError("No node with $description")

    fun fetchSemanticsNode(): SemanticsNode = find().first
    fun assertExists() = apply { find() }
    fun assertDoesNotExist() = apply { if (findOrNull() != null) throw AssertionError("Node with $description exists") }
    fun assertIsDisplayed() = apply {
        val (node, root) = find()
        val b: Rect = node.boundsInRoot
        if (!root.view.isShown || b.width <= 0f || b.height <= 0f) throw AssertionError("Node with $description is not displayed")
    }

    /** Injects a real tap (down + up) at the node's centre. */
    fun performClick() = apply {
        val (node, root) = find()
        val c = node.boundsInRoot.center
        val view: View = root.view
        val t = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0)
        val up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y, 0)
        view.dispatchTouchEvent(down); view.dispatchTouchEvent(up)
        down.recycle(); up.recycle()
        rule.waitForIdle()
    }

    /** Focuses the field and inserts text (like typing), via the text field's semantics actions. */
    fun performTextInput(text: String) = apply {
        val (node, _) = find()
        node.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        rule.waitForIdle()
        val (focused, _) = find()
        val insert = focused.config.getOrNull(SemanticsActions.InsertTextAtCursor)?.action
        if (insert != null) insert(AnnotatedString(text))
        else {
            val current = focused.config.getOrNull(SemanticsProperties.EditableText)?.text ?: ""
            focused.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(current + text))
        }
        rule.waitForIdle()
    }
}

class RootInteraction(private val rule: AndroidComposeTestRule<*>) {
    /** Draws the activity's window into a bitmap (real pixels under @GraphicsMode(NATIVE)). */
    fun captureToImage(): ImageBitmap {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.asImageBitmap()
    }
}
