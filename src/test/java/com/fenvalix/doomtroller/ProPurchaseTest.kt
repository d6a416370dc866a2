/*
 * Buys Pro through BillingManager's purchase callback and checks that only then the unlimited
 * profile can be chosen for an app. Play billing is unavailable under Robolectric, so
 * BillingActivity ends at once and the purchase is fed straight to onPurchasesUpdated.
 */
package com.fenvalix.doomtroller

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * In a class of its own: once bought, Pro stays bought for the process.
 */
@RunWith(RobolectricTestRunner::class)
class ProPurchaseTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun onlyABoughtProUnlocksUnlimited() {
        rule.openAllApps()
        val unlimited = rule.activity.getString(R.string.profile_unlimited)
        rule.onAllNodesWithText(rule.activity.getString(R.string.pro_unlock))[0].performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        // Builds BillingActivity from the very intent the unlock button started, as the system
        // would deliver it.
        val billing = Robolectric.buildActivity(BillingActivity::class.java, intent).setup().get()
        // No Google Play here: billing is unavailable and Pro stays locked.
        assertTrue(billing.isFinishing)
        rule.onAllNodesWithText(unlimited)[0].assertIsNotEnabled()

        // Fakes Play's answer: an OK result with one purchase made from product JSON and an empty
        // signature.
        BillingManager.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            listOf(Purchase("""{"productId":"doom.pro","purchaseToken":"token"}""", ""))
        )
        // Once Pro is bought the unlock buttons leave every row.
        rule.onNodeWithText(rule.activity.getString(R.string.pro_unlock)).assertDoesNotExist()
        rule.onAllNodesWithText(unlimited)[0].assertIsEnabled().performClick()
        assertEquals(AppProfile.UNLIMITED, PrefsManager.getAppProfile(rule.activity, "com.example.feed"))
        // After Feed takes the unlimited profile, three nodes carry that label.
        rule.onAllNodesWithText(unlimited).assertCountEquals(3)
    }
}
