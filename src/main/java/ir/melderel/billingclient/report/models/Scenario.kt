/*
 * Payment flow a report belongs to; WEB is the only value.
 */
package ir.melderel.billingclient.report.models

enum class Scenario {
    WEB,
}
