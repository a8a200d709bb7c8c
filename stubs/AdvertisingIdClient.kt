// Stand-in for Google's AdvertisingIdClient (play-services-ads-identifier, an ad service that no
// registry here serves), with only what GoogleAdIdUtil calls. It answers as a device whose user has
// opted out of ad personalisation: the all-zero id.
package com.google.android.gms.ads.identifier

import android.content.Context

class AdvertisingIdClient {
    class Info(val id: String?)

    companion object {
        @JvmStatic
        fun getAdvertisingIdInfo(context: Context): Info = Info("00000000-0000-0000-0000-000000000000")
    }
}
