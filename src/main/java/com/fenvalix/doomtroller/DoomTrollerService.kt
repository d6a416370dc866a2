/*
 * Watches accessibility events to count forward scrolls per app. Once an app's count in a
 * one-minute window reaches its profile's limit, it covers the screen with an overlay for the
 * profile's duration and sends the user home. Window-state events remember the foreground package,
 * which scroll events fall back to when they carry none. Scroll events pass ignore, profile,
 * direction and debounce filters before the persisted counts change. The overlay has three states
 * held in isOverlayShowing and isPaused (showing, paused, idle), and companion calls reach the
 * running service through instance and notify one registered listener.
 */
package com.fenvalix.doomtroller

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView

class DoomTrollerService : AccessibilityService() {

    companion object {
        private const val TAG = "DoomTrollerService"
        /**
         * Set in onCreate and cleared in onDestroy; while it is null, the companion's overlay
         * calls do nothing.
         */
        private var instance: DoomTrollerService? = null
        /**
         * Only one listener is held, so registering a second one replaces the first.
         */
        private var listener: OnScrollListener? = null
        /**
         * A scroll event for a package is dropped if it arrives within this many milliseconds of
         * that package's last counted scroll.
         */
        private const val DEBOUNCE_DELAY_MS = 500L

        fun registerListener(l: OnScrollListener) {
            listener = l
        }

        fun unregisterListener() {
            listener = null
        }

        internal fun notifyScrollTracked() {
            listener?.onScrollTracked()
        }

        fun quitTimeout() {
            // Posting to the main looper makes quitActiveTimeout and the hideOverlay inside it run
            // inline on the main thread.
            Handler(Looper.getMainLooper()).post {
                instance?.quitActiveTimeout()
            }
        }

        fun pauseOverlay() {
            instance?.pauseActiveOverlay()
        }

        fun resumeOverlay() {
            instance?.resumeActiveOverlay()
        }
    }

    interface OnScrollListener {
        fun onScrollTracked()
    }

    private var windowManager: WindowManager? = null
    private var overlayView: View? = null
    /**
     * Used as the package for scroll events that carry no package name.
     */
    private var lastActivePackage: String = ""
    private var countDownTimer: CountDownTimer? = null
    /**
     * Kept only in memory, keyed by package; entries are never removed.
     */
    private val lastScrollTimestamps = mutableMapOf<String, Long>()
    private var isOverlayShowing = false
    private var isPaused = false
    private var currentlyBlockedPackage: String? = null
    /**
     * Holds the millisUntilFinished of the last countdown tick, which resumeActiveOverlay uses to
     * restart a paused block.
     */
    var remainingMillis: Long = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        BillingManager.init(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                event.packageName?.toString()?.let { packageName ->
                    if (!shouldIgnore(packageName)) {
                        lastActivePackage = packageName
                        Log.d(TAG, "Active package changed to: $packageName")
                    }
                }
            }
            AccessibilityEvent.TYPE_VIEW_SCROLLED -> {
                val packageName = event.packageName?.toString() ?: lastActivePackage
                if (shouldIgnore(packageName)) {
                    return
                }

                val profile = PrefsManager.getAppProfile(this, packageName)
                if (profile == AppProfile.UNLIMITED) {
                    return
                }

                if (Build.VERSION.SDK_INT >= 30) {
                    val dy = event.getScrollDeltaY()
                    val dx = event.getScrollDeltaX()
                    val isVertical = Math.abs(dy) > Math.abs(dx)
                    val isHorizontal = Math.abs(dx) > Math.abs(dy)

                    // Only downward vertical scrolls (dy > 0) and leftward horizontal scrolls (dx
                    // < 0) are counted; equal magnitudes, including 0 and 0, are dropped. Example:
                    // dy = 120, dx = 5 is vertical and counted, while dy = -80 is dropped. On
                    // older SDKs every scroll event passes this step.
                    if ((isVertical && dy <= 0) || (isHorizontal && dx >= 0) || (!isVertical && !isHorizontal)) {
                        return
                    }
                }

                // Anti-bounce / debounce check
                val currentTime = System.currentTimeMillis()
                val lastScrollTime = lastScrollTimestamps[packageName] ?: 0L
                // Events at 1000, 1300 and 1600 ms count only 1000 and 1600, because the timestamp
                // updates only when a scroll is counted.
                if (currentTime - lastScrollTime < DEBOUNCE_DELAY_MS) {
                    return
                }
                lastScrollTimestamps[packageName] = currentTime

                // Counted before the window below: on a new day this clears every count and window,
                // which would otherwise drop the day's first scroll.
                PrefsManager.incrementTotalScrolls(this, packageName)

                // 1-minute scroll count window, restarted once it has expired
                val firstTimestamp = PrefsManager.getFirstScrollTimestamp(this, packageName)
                // The window is fixed from its first scroll rather than sliding. With a first
                // scroll at t = 0, a scroll at 61000 resets the count and starts a new window, so
                // it counts as 1.
                if (firstTimestamp == 0L || (currentTime - firstTimestamp) > 60000L) {
                    PrefsManager.resetScrollCount(this, packageName)
                    PrefsManager.setFirstScrollTimestamp(this, packageName, currentTime)
                }

                val newCount = PrefsManager.incrementScrollCount(this, packageName)
                val limit = PrefsManager.getProfileLimit(this, profile)
                Log.d(TAG, "Scroll tracked for $packageName. Count: $newCount / $limit (Profile: ${profile.name})")
                notifyScrollTracked()

                // While paused, isOverlayShowing is false, so reaching the limit again starts a
                // new overlay.
                if (newCount >= limit) {
                    if (!isOverlayShowing) {
                        showOverlay(packageName, PrefsManager.getProfileDuration(this, profile))
                    }
                }
            }
        }
    }

    override fun onInterrupt() {
        Log.d(TAG, "Service Interrupted")
    }

    /**
     * Matching is case-insensitive and by substring, so any package whose name contains
     * "launcher", "settings" or "systemui" is never counted.
     */
    private fun shouldIgnore(packageName: String): Boolean {
        if (packageName.isBlank()) return true
        
        // Always ignore our own app
        if (packageName == "com.fenvalix.doomtroller") return true

        // Ignore launcher, settings and system UI packages
        val lowerPkg = packageName.lowercase()
        return lowerPkg.contains("launcher") || 
                lowerPkg.contains("settings") || 
                lowerPkg.contains("systemui")
    }

    /**
     * Runs the action inline on the main thread, so callers there see its state changes at once;
     * other threads have it posted.
     */
    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            Handler(Looper.getMainLooper()).post { action() }
        }
    }

    private fun showOverlay(blockedPackage: String, blockDurationSeconds: Int) = runOnMainThread {
        // The guard is repeated here because several posted calls can queue up before the first
        // one sets the flag.
        if (isOverlayShowing) return@runOnMainThread

        isOverlayShowing = true
        currentlyBlockedPackage = blockedPackage
        // This is counted before the view is added, so it counts even when addView below fails.
        PrefsManager.incrementTotalPauses(this, blockedPackage)
        // Inflating through the app theme rather than the bare service context gives the layout
        // its styled attributes.
        val themedContext = ContextThemeWrapper(this, R.style.Theme_DoomTroller)
        val inflater = LayoutInflater.from(themedContext)
        overlayView = inflater.inflate(R.layout.overlay_blocker, null)

        // Prevent taps from passing through or dismissing
        overlayView?.setOnTouchListener { _, _ -> true }
        overlayView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        val timerText = overlayView?.findViewById<TextView>(R.id.overlay_timer)
        val titleText = overlayView?.findViewById<TextView>(R.id.overlay_title)
        val lottieView = overlayView?.findViewById<LottieAnimationView>(R.id.overlay_lottie)
        val quitBtn = overlayView?.findViewById<View>(R.id.btn_buy_quit)
        quitBtn?.setOnClickListener {
            val intent = Intent(this@DoomTrollerService, BillingActivity::class.java)
            intent.putExtra("extra_product_id", "doom.quit")
            // A service has no task of its own, so starting an activity from it needs this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            Log.d(TAG, "Quit: Starting Billing activity")
        }

        try {
            val sentences = resources.getStringArray(R.array.fun_advice)
            if (sentences.isNotEmpty()) {
                // The same index selects both the sentence and the asset
                // anim_fun_advice_<index>.json. With five sentences, for example, the files for
                // indices 0 to 4 are expected. A failure here is only logged, and the overlay is
                // still shown.
                val index = sentences.indices.random()
                val randomSentence = sentences[index]
                titleText?.text = randomSentence
                
                val lottieFileName = "anim_fun_advice_$index.json"
                lottieView?.setAnimation(lottieFileName)
                lottieView?.repeatCount = com.airbnb.lottie.LottieDrawable.INFINITE
                lottieView?.playAnimation()
                
                Log.d(TAG, "Selected index: $index, Sentence: \"$randomSentence\", Lottie: $lottieFileName")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load random funny sentence and Lottie", e)
        }

        // The accessibility overlay type lets this service draw above other apps, and not being
        // focusable leaves key events to the windows below.
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    or WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.TRANSLUCENT
        )

        try {
            windowManager?.addView(overlayView, layoutParams)

            // Formats the countdown as seconds below one minute, otherwise as minutes and seconds
            fun getCountdownText(seconds: Int): String {
                // For example, 45 gives the seconds form, and 125 gives m = 2 and s = 5.
                return if (seconds < 60) {
                    getString(R.string.blocking_countdown_text, seconds)
                } else {
                    val m = seconds / 60
                    val s = seconds % 60
                    getString(R.string.blocking_countdown_text_minutes, m, s)
                }
            }

            timerText?.text = getCountdownText(blockDurationSeconds)

            // Start Countdown Timer
            countDownTimer = object : CountDownTimer((blockDurationSeconds * 1000).toLong(), 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    remainingMillis = millisUntilFinished
                    // Rounds up, so a tick at 29990 ms shows 30 and the display never reads 0
                    // before onFinish.
                    val secondsLeft = (millisUntilFinished / 1000).toInt() + 1
                    timerText?.text = getCountdownText(secondsLeft)
                }

                override fun onFinish() {
                    // A block that runs out ends like a quit: the overlay is removed, the count is
                    // reset, and the listener is told.
                    hideOverlay()
                    PrefsManager.resetScrollCount(this@DoomTrollerService, blockedPackage)
                    notifyScrollTracked()
                }
            }.start()
            Log.d(TAG, "Overlay shown successfully for $blockedPackage")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to show overlay", e)
            // If addView throws, no timer is started, and clearing these flags lets the next
            // scroll past the limit try again.
            isOverlayShowing = false
            overlayView = null
        }
        try {
            // Runs even when the overlay could not be added, so the user still leaves the app.
            performGlobalAction(GLOBAL_ACTION_HOME)
        } catch (e: Exception) {
            // Safe fallback if performGlobalAction fails
        }
    }

    fun pauseActiveOverlay()  = runOnMainThread {
        // Pausing keeps currentlyBlockedPackage and remainingMillis so that resumeActiveOverlay
        // can restart the block.
        if (isOverlayShowing && !isPaused) {
            isPaused = true
            isOverlayShowing = false

            countDownTimer?.cancel()
            countDownTimer = null

            if (overlayView != null) {
                try {
                    if (overlayView?.isAttachedToWindow == true) {
                        windowManager?.removeView(overlayView)
                        Log.d(TAG, "Overlay temporarily paused/removed")
                    } else {
                        Log.w(TAG, "Overlay view was not attached to window manager when trying to pause")
                    }
                } catch (e: IllegalArgumentException) {
                    Log.e(TAG, "Failed to temporarily remove overlay (not attached)", e)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to temporarily remove overlay", e)
                }
                // The view is dropped either way, and resuming inflates a fresh one.
                overlayView = null
            }
        }
    }

    fun resumeActiveOverlay() {
        // This log runs on the caller's thread, before the state change is scheduled on the main
        // thread.
        Log.d(TAG, "Resume overlay $isPaused")
        runOnMainThread {
            if (isPaused) {
                isPaused = false
                val blockedPackage = currentlyBlockedPackage
                Log.d(TAG, "Resume overlay main $blockedPackage $remainingMillis")
                // Restarts with whole seconds rounded down: 4700 ms remaining gives a 4-second
                // block, and 1000 ms or less ends the block.
                if (blockedPackage != null && remainingMillis > 1000L) {
                    val secondsLeft = (remainingMillis / 1000).toInt()
                    showOverlay(blockedPackage, secondsLeft)
                } else {
                    // Too little time is left, so the block ends without showing the overlay and,
                    // as on a normal finish, the count is reset.
                    quitActiveTimeout()
                    currentlyBlockedPackage = null
                    remainingMillis = 0L
                }
            }
        }
    }

    internal fun hideOverlay() = runOnMainThread {
        // Hiding also ends a paused block, because the paused state is cleared below.
        if (!isOverlayShowing && !isPaused) return@runOnMainThread

        isOverlayShowing = false
        isPaused = false
        // currentlyBlockedPackage is left set, so a later quitActiveTimeout can still reset that
        // package's count.
        remainingMillis = 0L

        countDownTimer?.cancel()
        countDownTimer = null

        if (overlayView != null) {
            try {
                if (overlayView?.isAttachedToWindow == true) {
                    windowManager?.removeView(overlayView)
                    Log.d(TAG, "Overlay removed successfully")
                } else {
                    Log.w(TAG, "Overlay view was not attached to window manager when trying to hide")
                }
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "Failed to remove overlay (not attached)", e)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to remove overlay", e)
            }
            overlayView = null
        }
    }

    fun quitActiveTimeout() {
        // The package is read before hiding so that its count can be reset afterwards.
        val pkg = currentlyBlockedPackage
        hideOverlay()
        if (pkg != null) {
            PrefsManager.resetScrollCount(this, pkg)
            notifyScrollTracked()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view is removed and the timer stopped before instance is cleared, so no overlay
        // outlives the service.
        hideOverlay()
        instance = null
    }
}
