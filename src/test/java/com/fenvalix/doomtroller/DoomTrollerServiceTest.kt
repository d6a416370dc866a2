/*
 * Drives DoomTrollerService under Robolectric by feeding accessibility events straight to it, then
 * checks PrefsManager's counts, the overlay window and the global actions the service performs.
 * The file-level helpers find the overlay among the window manager's root views and move the main
 * looper's clock, so block countdowns run without real waiting. Only the scroll debounce, which
 * reads the wall clock, needs Thread.sleep. blockNextScroll sets up a block in one call and is
 * reused across tests.
 */
package com.fenvalix.doomtroller

import android.accessibilityservice.AccessibilityService
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import android.content.Context
import org.junit.After
import org.junit.Before
import org.robolectric.android.controller.ServiceController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

private const val FEED = "com.example.feed"

/**
 * The overlay window that DoomTrollerService added, if one is up.
 */
internal fun overlay(): View? = advance(0).let { WindowManagerGlobal.getInstance() }.let { global ->
    global.viewRootNames.map { global.getRootView(it) }.firstOrNull { it.findViewById<View>(R.id.overlay_title) != null }
}

/**
 * Null when no overlay is up or it lacks the view. overlay() first runs advance(0), so work
 * already posted to the main looper, such as adding or removing the window, is seen; it then picks
 * the first root view holding overlay_title.
 */
internal fun overlayText(id: Int): String? = overlay()?.findViewById<TextView>(id)?.text?.toString()

/**
 * Lets time pass for the main looper: timers and frames.
 */
internal fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Each test gets a freshly created service. advance() moves the paused main looper's clock with
 * idleFor, so a 90 s block runs out in milliseconds of real time.
 */
@RunWith(RobolectricTestRunner::class)
class DoomTrollerServiceTest {
    private lateinit var context: Context
    private lateinit var controller: ServiceController<DoomTrollerService>
    private lateinit var service: DoomTrollerService

    @Before
    fun create() {
        context = ApplicationProvider.getApplicationContext()
        controller = Robolectric.buildService(DoomTrollerService::class.java).create()
        service = controller.get()
    }

    @After
    fun destroy() {
        controller.destroy()
    }

    // Calls onAccessibilityEvent directly with a scroll event; the default dy of 100 with no dx is
    // a plain forward scroll.
    private fun scroll(packageName: String?, dy: Int = 100, dx: Int = 0) {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED)
        event.packageName = packageName
        event.scrollDeltaY = dy
        event.scrollDeltaX = dx
        service.onAccessibilityEvent(event)
    }

    /** Puts FEED one scroll short of HARD's limit of 6, within the current minute. */
    private fun blockNextScroll(durationSeconds: Int) {
        Thread.sleep(550) // past the debounce of any scroll before; it reads the wall clock
        PrefsManager.checkAndResetDailyStats(context)
        PrefsManager.setAppProfile(context, FEED, AppProfile.HARD)
        PrefsManager.setProfileLimit(context, AppProfile.HARD, 6)
        PrefsManager.setProfileDuration(context, AppProfile.HARD, durationSeconds)
        PrefsManager.setFirstScrollTimestamp(context, FEED, System.currentTimeMillis())
        repeat(5) { PrefsManager.incrementScrollCount(context, FEED) }
        // The sixth scroll in the minute meets the limit of 6 and starts a block of
        // durationSeconds.
        scroll(FEED)
    }

    @Test
    fun countsForwardScrollsOnly() {
        // Counts listener calls, which the test expects only for counted scrolls.
        var told = 0
        DoomTrollerService.registerListener(object : DoomTrollerService.OnScrollListener {
            override fun onScrollTracked() { told++ }
        })
        scroll(FEED)
        assertEquals(1, PrefsManager.getScrollCount(context, FEED))
        assertEquals(1, told)
        // Within 500 ms of the last counted scroll: dropped.
        scroll(FEED)
        // Past the debounce, so each scroll up to org.sample.free is dropped for its own reason:
        // backward, positive horizontal, diagonal, launcher, this app, and an UNLIMITED app.
        Thread.sleep(550)
        scroll(FEED, dy = -100)
        scroll(FEED, dy = 0, dx = 100)
        scroll(FEED, dy = 50, dx = 50)
        scroll("com.android.launcher3")
        scroll("com.fenvalix.doomtroller")
        PrefsManager.setAppProfile(context, "org.sample.free", AppProfile.UNLIMITED)
        scroll("org.sample.free")
        assertEquals(mapOf(FEED to 1), PrefsManager.getAllScrollCounts(context))
        // A mostly horizontal scroll with dx < 0 counts; so does one with no package, for the last
        // app that came to the front.
        scroll(FEED, dy = 0, dx = -100)
        val window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        window.packageName = "org.sample.news"
        service.onAccessibilityEvent(window)
        // Counted even though it comes right after FEED's counted scroll, so the test expects the
        // 500 ms gap to apply per app.
        scroll(null)
        assertEquals(mapOf(FEED to 2, "org.sample.news" to 1), PrefsManager.getAllScrollCounts(context))
        assertEquals(listOf(DailyAppStat(FEED, 2, 0), DailyAppStat("org.sample.news", 1, 0)), PrefsManager.getAllTotalStats(context))
        assertEquals(3, told)
    }

    @Test
    fun newMinuteRestartsTheCount() {
        PrefsManager.checkAndResetDailyStats(context)
        repeat(3) { PrefsManager.incrementScrollCount(context, FEED) }
        // Setting the timestamp 61 s back puts the stored minute in the past, so this scroll
        // restarts the count at 1. The total holds only the scroll that went through the service.
        PrefsManager.setFirstScrollTimestamp(context, FEED, System.currentTimeMillis() - 61_000)
        scroll(FEED)
        assertEquals(1, PrefsManager.getScrollCount(context, FEED))
        assertEquals(1, PrefsManager.getTotalScrolls(context, FEED))
    }

    @Test
    fun limitShowsOverlayUntilTheBlockEnds() {
        blockNextScroll(90)
        val overlay = overlay()
        assertNotNull(overlay)
        val advice = context.resources.getStringArray(R.array.fun_advice)
        assertTrue(overlayText(R.id.overlay_title) in advice)
        // A 90 s block reads as 1 min 30 s.
        assertEquals(context.getString(R.string.blocking_countdown_text_minutes, 1, 30), overlayText(R.id.overlay_timer))
        // Reaching the limit also sends the user home, once.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        assertEquals(1, PrefsManager.getTotalPauses(context, FEED))
        // Scrolls past the limit add no second overlay.
        Thread.sleep(550)
        scroll(FEED)
        assertEquals(1, PrefsManager.getTotalPauses(context, FEED))

        // Halfway between ticks, the timer shows what the last tick set: 90 − 30 = 60 s, shown as
        // 1 and 0. After another 30 s it shows 90 − 60 = 30.
        advance(30_500) // between two ticks
        assertEquals(context.getString(R.string.blocking_countdown_text_minutes, 1, 0), overlayText(R.id.overlay_timer))
        advance(30_000)
        assertEquals(context.getString(R.string.blocking_countdown_text, 30), overlayText(R.id.overlay_timer))
        val lottie = overlay!!.findViewById<LottieAnimationView>(R.id.overlay_lottie)!!
        // The Lottie composition loads off the main thread; sleeping lets it finish, and
        // advance(0) runs its delivery on the main looper.
        while (lottie.composition == null) {
            Thread.sleep(10) // loaded on a worker thread
            advance(0)
        }
        // Robolectric leaves windows added this way hidden, where the window manager shows them;
        // once shown, the animation plays (to its end: Robolectric makes INFINITE one repeat).
        overlay.viewRootImpl.dispatchAppVisibility(true)
        advance(100)
        assertTrue(lottie.frame > 0)
        // About 90.6 s have now passed, beyond the 90 s block: the overlay is gone and the
        // minute's count is back to 0.
        advance(30_000)
        assertNull(overlay())
        assertEquals(0, PrefsManager.getScrollCount(context, FEED))
    }

    @Test
    fun pauseResumeQuitAndDestroy() {
        blockNextScroll(30)
        advance(9_500)
        DoomTrollerService.pauseOverlay()
        assertNull(overlay())
        // With 20.5 s left, the timer shows 20. Resuming counts a second pause and performs home
        // again.
        DoomTrollerService.resumeOverlay()
        assertEquals(context.getString(R.string.blocking_countdown_text, 20), overlayText(R.id.overlay_timer))
        assertEquals(2, PrefsManager.getTotalPauses(context, FEED))
        assertEquals(2, shadowOf(service).globalActionsPerformed.size)

        // Too little time left: resuming ends the block, as its end would.
        advance(19_200)
        DoomTrollerService.pauseOverlay()
        DoomTrollerService.resumeOverlay()
        assertNull(overlay())
        assertEquals(0, PrefsManager.getScrollCount(context, FEED))

        blockNextScroll(30)
        // advance(0) runs work posted to the main looper before the check.
        DoomTrollerService.quitTimeout()
        advance(0)
        assertNull(overlay())
        assertEquals(0, PrefsManager.getScrollCount(context, FEED))

        blockNextScroll(30)
        advance(1000)
        controller.destroy()
        assertNull(overlay())
        // With the service gone, the companion calls do nothing.
        DoomTrollerService.resumeOverlay()
        assertNull(overlay())
    }

    @Test
    fun skipButtonBuysAndOnlyABoughtQuitEndsTheBlock() {
        blockNextScroll(30)
        advance(9_500)
        // The skip button hands the purchase to BillingActivity with the quit product rather than
        // ending the block itself.
        overlay()!!.findViewById<View>(R.id.btn_buy_quit)!!.performClick()
        val intent = shadowOf(service).nextStartedActivity
        assertEquals(BillingActivity::class.java.name, intent.component?.className)
        assertEquals("doom.quit", intent.getStringExtra("extra_product_id"))
        // setup() runs onCreate through onResume, where buy reports false at once because billing
        // is not ready.
        val billing = Robolectric.buildActivity(BillingActivity::class.java, intent).setup().get()
        // No Google Play here: billing is unavailable, nothing is bought and the block goes on.
        assertTrue(billing.isFinishing)
        assertEquals(context.getString(R.string.blocking_countdown_text, 20), overlayText(R.id.overlay_timer))
        // The count stays at the limit while the block goes on.
        assertEquals(6, PrefsManager.getScrollCount(context, FEED))

        // A Purchase parsed from JSON with no purchaseState. Since handlePurchase acts only on
        // PURCHASED, the block ending shows the purchase is read as PURCHASED.
        BillingManager.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            listOf(Purchase("""{"productId":"doom.quit","purchaseToken":"token"}""", ""))
        )
        assertNull(overlay())
        assertEquals(0, PrefsManager.getScrollCount(context, FEED))
    }
}
