// Stand-in for Google Mobile Ads, which the registry does not serve: no network, no ads.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        /**
         * The real Builder also has targeting setters such as addKeyword; this one only builds an
         * empty request.
         */
        fun build() = AdRequest()
    }
}
