/*
 * Hosts one purchase in the foreground. The overlay is paused before billing starts, and the
 * single result of buy decides whether the overlay returns; the activity always finishes
 * afterwards.
 */
package com.fenvalix.doomtroller

import android.app.Activity
import android.os.Bundle

/**
 * Buys the product named by extra_product_id. The block overlay is paused meanwhile so that the
 * purchase can be seen; when nothing is bought it comes back with the time that remained.
 */
class BillingActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        val productId = intent.getStringExtra("extra_product_id")
        if (productId == null) {
            finish()
            return
        }
        DoomTrollerService.pauseOverlay()
        BillingManager.init(this)
        // When billing is not ready, buy reports false at once, still within onCreate, so the
        // overlay resumes and the activity finishes before it shows.
        BillingManager.buy(this, productId) { bought ->
            runOnUiThread {
                // A bought "doom.quit" has already ended the block through quitTimeout.
                if (!bought) DoomTrollerService.resumeOverlay()
                finish()
            }
        }
    }
}
