package live.matrixminds.modforge.ui

import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import live.matrixminds.modforge.MainActivity
import live.matrixminds.modforge.stubs.AndroidKeyStoreStub
import live.matrixminds.modforge.stubs.HomeNodeStub
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * Base for UI tests: the Home Node stand-in runs in-process (fresh per test), MainActivity starts as
 * the app does, and the helpers read and drive the Compose semantics tree of every window root
 * (popups and dialogs are roots of their own). VM work runs on Dispatchers.IO, so waitUntil drains
 * the main looper and sleeps until a condition holds and the IO workers are parked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
abstract class AppTestSupport {
    lateinit var node: HomeNodeStub
    private lateinit var controller: ActivityController<MainActivity>
    private val roots = mutableListOf<ViewRootForTest>()
    val activity: MainActivity get() = controller.get()
    val vm: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]
    val state: AppState get() = vm.state.value

    @Before fun startApp() {
        AndroidKeyStoreStub.install()
        node = HomeNodeStub.start(Integer.getInteger("homenode.port", 0))
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        launch()
    }

    @After fun stopApp() {
        controller.pause().stop().destroy()
        runCatching { node.stop() }
        roots.clear()
        // Work left on IO threads writes Compose state; its dispatch must run before Robolectric clears the looper, or Compose in this JVM waits for it for good.
        waitUntil { true }
        ViewRootForTest.onViewCreatedCallback = null
    }

    /** Starts MainActivity; the Choreographer is paused after set-up so shown popups cannot stall idle(). */
    fun launch() {
        ShadowChoreographer.setPaused(false)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowChoreographer.setPaused(true)
        waitUntil { !state.loading }
    }

    /** A new activity (and so a new AppViewModel) over the same app data, as after a restart. */
    fun relaunch() {
        controller.pause().stop().destroy()
        roots.clear()
        launch()
    }

    /** Runs a few frames; lazy lists compose their items in layout, which nothing draws here, so it is run too. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition() && ioParked()) return idle()
            check(System.currentTimeMillis() < end) { "Timed out; screen ${state.screen}, error ${state.error}, text:\n${allText()}" }
            Thread.sleep(15)
        }
    }

    /** True when every DefaultDispatcher worker is parked: a state write from an IO thread has then posted its Compose dispatch, which the next idle() runs. */
    private fun ioParked() = Thread.getAllStackTraces().none { (t, stack) -> t.name.startsWith("DefaultDispatcher-worker") && stack.none { it.methodName == "park" && it.className.endsWith("CoroutineScheduler\$Worker") } }

    /** Waits for the VM to settle, then for [text] on screen. */
    fun waitForText(text: String) = waitUntil { !state.loading && allText().contains(text) }

    fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }

    private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)

    fun texts(n: SemanticsNode): List<String> = with(n.config) {
        getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.text) +
            getOrElse(SemanticsProperties.ContentDescription) { emptyList() }
    }

    /** True when some node's text is exactly [text]. */
    fun shows(text: String) = nodes().any { text in texts(it) }

    fun allText(): String = nodes().flatMap(::texts).joinToString("\n")

    /** The first node showing [text] (exact text preferred) that has [clickable] or [editable] actions; waits a while for it to compose. */
    fun findNode(text: String, clickable: Boolean = false, editable: Boolean = false): SemanticsNode {
        fun find() = nodes().filter {
            (!clickable || SemanticsActions.OnClick in it.config) && (!editable || SemanticsActions.SetText in it.config)
        }.let { candidates -> candidates.firstOrNull { text in texts(it) } ?: candidates.firstOrNull { n -> texts(n).any { it.contains(text) } } }
        return find() ?: runCatching { waitUntil(5_000) { find() != null } }.let { find() }
            ?: error("No node '$text' in:\n${allText()}")
    }

    fun click(text: String, nth: Int = 0) {
        (if (nth == 0) findNode(text, clickable = true) else nodes().filter { SemanticsActions.OnClick in it.config && text in texts(it) }[nth]).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun setText(label: String, value: String) = setText(findNode(label, editable = true), value)

    fun setText(index: Int, value: String) = setText(nodes().filter { SemanticsActions.SetText in it.config }[index], value)

    private fun setText(n: SemanticsNode, value: String) {
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Connects to the stand-in by URL and signs in as the seed member. */
    fun signIn(user: String = "ada", password: String = "forge-password-1") {
        connect()
        setText("Username", user)
        setText("Password", password)
        click("SIGN IN")
        waitUntil { !state.loading && state.screen != Screen.Login }
    }

    fun connect() {
        setText("Home Node URL", node.url)
        click("CONNECT")
        waitUntil { !state.loading && state.screen == Screen.Login }
    }
}
