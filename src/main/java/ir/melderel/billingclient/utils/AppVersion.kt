package ir.melderel.billingclient.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * The version code of an installed package (this context's own by default), or -1 when it is not
 * installed.
 */
@Suppress("DEPRECATION")
internal fun Context.getAppVersionCodeSafe(packageName: String = this.packageName): Int =
    try {
        packageManager.getPackageInfo(packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        -1
    }
