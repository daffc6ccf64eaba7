// Stand-in for Google Mobile Ads, which the registry does not serve: an empty view that a layout
// can hold; it loads nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * The real loadAd throws when the ad size or ad unit ID is unset; this stub makes no such
     * check.
     */
    fun loadAd(request: AdRequest) {}
}
