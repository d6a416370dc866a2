/*
 * Keeps one BillingClient per process. init connects and replays owned purchases, buy looks up a
 * product and launches the Play purchase sheet, and onPurchasesUpdated processes new purchases and
 * answers the single waiting buy callback. handlePurchase is the one place where purchases take
 * effect, whether they come from the restore query or from a new sale.
 */
package com.fenvalix.doomtroller

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * One Play Billing connection for the whole app. "doom.quit" is consumed and ends the running
 * block; the Pro product is kept and unlocks UNLIMITED.
 */
object BillingManager : PurchasesUpdatedListener {
    private const val TAG = "BillingManager"
    const val QUIT_PRODUCT_ID = "doom.quit"
    const val PRO_PRODUCT_ID = "doom.pro"

    /**
     * Null until the first init. It is set before the connection finishes, so a later init returns
     * even while setup is still under way.
     */
    private var billingClient: BillingClient? = null
    /**
     * Told once whether the purchase that BillingActivity started was made.
     */
    private var purchaseCallback: ((Boolean) -> Unit)? = null

    /**
     * Compose state, so the screens offer UNLIMITED as soon as Pro is bought.
     */
    var isProPurchased by mutableStateOf(false)
        private set

    /**
     * MainActivity and DoomTrollerService both call this; the first call connects.
     */
    fun init(context: Context) {
        if (billingClient != null) return
        // The application context keeps the long-lived client from holding the calling activity.
        val client = BillingClient.newBuilder(context.applicationContext)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                Log.d(TAG, "Billing setup: ${result.responseCode} ${result.debugMessage}")
                // After a failed setup nothing is restored and isProPurchased stays false.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) return
                // Restores what was bought before, and finishes a purchase left unhandled.
                val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                client.queryPurchasesAsync(params) { _, purchases -> purchases.forEach(::handlePurchase) }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected")
            }
        })
    }

    /**
     * Buys productId and tells onResult whether it was bought. Unavailable billing, an unknown
     * product, a cancel or an error all report false.
     */
    fun buy(activity: Activity, productId: String, onResult: (Boolean) -> Unit) {
        val client = billingClient
        // When the client is not connected, onResult(false) runs at once on the caller's thread,
        // before buy returns.
        if (client == null || !client.isReady) {
            onResult(false)
            return
        }
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        client.queryProductDetailsAsync(params) { result, details ->
            val productDetails = details.firstOrNull()
            // An empty details list, which an unknown product ID gives, counts the same as an
            // error.
            if (result.responseCode != BillingClient.BillingResponseCode.OK || productDetails == null) {
                onResult(false)
                return@queryProductDetailsAsync
            }
            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build())
                )
                .build()
            // Stored before launching, because the outcome comes later through onPurchasesUpdated.
            // If the sheet cannot be launched, the callback is cleared and false is reported
            // straight away.
            purchaseCallback = onResult
            if (client.launchBillingFlow(activity, flowParams).responseCode != BillingClient.BillingResponseCode.OK) {
                purchaseCallback = null
                onResult(false)
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // True only for an OK result with at least one PURCHASED entry: a cancel, an error or a
        // purchase still pending all give false.
        val bought = result.responseCode == BillingClient.BillingResponseCode.OK &&
            purchases.orEmpty().any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases.orEmpty().forEach(::handlePurchase)
        }
        // Called at most once and then cleared; updates with no buy waiting only process
        // purchases.
        purchaseCallback?.invoke(bought)
        purchaseCallback = null
    }

    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        // Quit ends the block before consuming, so the block is ended whatever the consume
        // returns. Consuming lets the product be bought again, and the result is only logged.
        if (QUIT_PRODUCT_ID in purchase.products) {
            DoomTrollerService.quitTimeout()
            val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            billingClient?.consumeAsync(params) { result, _ -> Log.d(TAG, "Consumed: ${result.responseCode}") }
        }
        if (PRO_PRODUCT_ID in purchase.products) {
            isProPurchased = true
            // Play refunds one-time purchases left unacknowledged, so a Pro purchase is
            // acknowledged once. The two product checks are independent of each other.
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient?.acknowledgePurchase(params) { result -> Log.d(TAG, "Acknowledged: ${result.responseCode}") }
            }
        }
    }
}
