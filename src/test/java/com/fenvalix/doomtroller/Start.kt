/*
 * Runs the app by hand under Robolectric and dumps what it shows, as text on standard output and
 * as PNG images under target. The main screen is always shown first; with the package system
 * property set, it also marks the accessibility service as enabled while the activity is paused,
 * starts the service and sends the given number of scroll events, letting the main looper run
 * between them. show paints every window into one bitmap the size of the activity's window, then
 * prints the texts of plain View windows and of every Compose semantics root.
 */
package com.fenvalix.doomtroller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app in Robolectric, in Android's place, and does the host's part.
 *
 *     mvn -q test -Dtest=Start [-Dpackage=com.example.feed -Dscrolls=40]
 *
 * Creates MainActivity as the launcher would, prints what the screen shows and saves it as
 * target/main-screen.png. Given a package and a number of scrolls, it starts DoomTrollerService as
 * Android does once the user enables it, delivers that many forward scroll events for the package,
 * half a second apart, then prints and saves (target/after-scrolls.png) what shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        show("main-screen")
        // Without a package property the run ends after the main screen.
        val packageName = System.getProperty("package") ?: return
        // The scrolls property defaults to one; a value that is not a number throws
        // NumberFormatException.
        val scrolls = System.getProperty("scrolls", "1").toInt()
        // The user turns the service on in the system settings and comes back.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        Settings.Secure.putString(
            rule.activity.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.fenvalix.doomtroller/.DoomTrollerService"
        )
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        val service = Robolectric.setupService(DoomTrollerService::class.java)
        repeat(scrolls) {
            val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED)
            event.packageName = packageName
            event.scrollDeltaY = 120
            // Each event goes through the main thread, where the service would receive it.
            rule.runOnUiThread { service.onAccessibilityEvent(event) }
            // Waiting just over half a second, then idling the main looper, runs any work the
            // service posted with a delay of up to 510 ms.
            Thread.sleep(510)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // Reports whether the service asked the system to go to the home screen at any point
        // during the scrolls.
        println("Home sent: ${android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME in shadowOf(service).globalActionsPerformed}")
        show("after-scrolls")
    }

    /**
     * Prints the text of every window, top last, and draws them all into target/NAME.png.
     */
    private fun show(name: String) {
        // Lets Compose and the main looper finish pending work, so the dump shows settled windows.
        rule.waitForIdle()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("== $name")
        // All windows in the window manager, activity and dialogs alike, in the order it lists
        // them, so later ones paint on top.
        val windows = WindowManagerGlobal.getInstance().viewRootNames.map { WindowManagerGlobal.getInstance().getRootView(it) }
        val screen = rule.activity.window.decorView
        // The bitmap takes the activity window's size in pixels, so larger windows are cut off at
        // its edges.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows) {
            // Robolectric lays every window out at the top left; Android centres the smaller ones.
            canvas.save()
            // For a 400 pixel wide screen and a 300 pixel wide window the shift is 50 pixels to
            // the right.
            canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
            // Windows hosting a ComposeView are left to the semantics pass below, which reads
            // their texts from the semantics tree.
            if (window !is ViewGroup || window.getChildAt(0) !is ComposeView) printTexts(window)
        }
        // The unmerged tree gives each node's own text rather than texts merged into a parent.
        for (root in rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()) printTexts(root)
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(saved target/$name.png)")
    }

    private fun printTexts(node: SemanticsNode) {
        // Joins a node's text parts and content descriptions, printing a parent's line before its
        // children's.
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        if (texts.isNotEmpty()) println("  " + texts.joinToString(" "))
        node.children.forEach(::printTexts)
    }

    private fun printTexts(view: View) {
        // A hidden view and its whole subtree print nothing; only TextView text is printed.
        if (!view.isShown) return
        when (view) {
            is TextView -> println("  ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
