package ir.melderel.billingclient.report.models

/**
 * Declared from least to most severe: ReportManager compares ordinals.
 */
enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
