// Stand-in for Google Mobile Ads, which the registry does not serve: no network, no ads.
package com.google.android.gms.ads

import android.content.Context

/**
 * The real initialize passes an InitializationStatus to a listener object and calls it back later.
 */
object MobileAds {
    /** Nothing to set up here, so initialization completes at once. */
    fun initialize(context: Context, listener: () -> Unit) = listener()
}
