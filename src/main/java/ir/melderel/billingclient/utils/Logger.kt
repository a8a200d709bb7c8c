/*
 * Writes each message to Android's log under one tag and keeps the latest 50 in memory, so error
 * reports can attach them as diagnostics.
 */
package ir.melderel.billingclient.utils

import android.util.Log

internal object Logger {
    private const val TAG = "MelderelBilling"
    /**
     * With the cap at 50, writing the 51st message drops the oldest one.
     */
    private const val DIAGNOSTIC_LINES = 50

    /**
     * The last lines written, oldest first, attached to error reports by getDiagnostics().
     */
    private val recentLines = ArrayDeque<String>()

    fun v(message: () -> String) = log(Log.VERBOSE, message())

    fun i(message: () -> String) = log(Log.INFO, message())

    fun e(message: () -> String) = log(Log.ERROR, message())

    fun getDiagnostics(): String = synchronized(recentLines) { recentLines.joinToString("\n") }

    private fun log(priority: Int, message: String) {
        Log.println(priority, TAG, message)
        // Locked because messages can arrive from several threads at once, such as
        // GoogleAdIdUtil's fetch thread, while getDiagnostics reads the buffer.
        synchronized(recentLines) {
            recentLines.addLast(message)
            // Removing a single line is enough, since each call adds exactly one.
            if (recentLines.size > DIAGNOSTIC_LINES) recentLines.removeFirst()
        }
    }
}
