/*
 * Library operations that an error report can name as failing.
 */
package ir.melderel.billingclient.report.models

enum class Method {
    CONNECT,
    PURCHASE,
    GET_INVOICE,
    CONSUME,
    GET_SKUS,
}
