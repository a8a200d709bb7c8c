/*
 * Checks that ReportManager posts an error report only when the fetched config enables reporting,
 * the report's level reaches the config's threshold and its error code is one the manager reports.
 * It also checks how errorDataFromThrowable turns each kind of throwable into a code and message.
 */
package ir.melderel.billingclient

import ir.melderel.billingclient.network.errorDataFromThrowable
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.network.models.HttpException
import ir.melderel.billingclient.network.models.InvalidJsonResponseException
import ir.melderel.billingclient.report.ReportManager
import ir.melderel.billingclient.report.models.LogLevel
import ir.melderel.billingclient.report.models.Method
import ir.melderel.billingclient.report.models.Scenario
import ir.melderel.billingclient.report.service.CONFIG_URL_PROPERTY
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportManagerTest {
    /**
     * Each test instance gets its own MockWebServer, which records every request.
     */
    private val server = TestServer()

    /**
     * The sample rate is fixed at 100 percent, so every report that passes the checks is sent and
     * the counts below are exact.
     */
    private fun config(enabled: Boolean, level: LogLevel, stackTrace: Boolean) {
        server.answer(
            "/config",
            """{"reportEnabled":$enabled,"reportUrl":"${server.url("/report")}","reportSampleRate":100,""" +
                """"reportLogLevel":"$level","includeStackTrace":$stackTrace}""",
        )
        // Calling init again fetches the newly answered config.
        ReportManager.init(RuntimeEnvironment.getApplication(), "ir.example.market")
        // Waits for the config call and its callback, so the new config is in place before the
        // next report.
        awaitIdle()
    }

    private fun report(code: Int, level: LogLevel) {
        ReportManager.reportErrorIfNeeded(Scenario.WEB, Method.CONSUME, code, "failed", logLevel = level)
        // Reports are sent asynchronously, so each one is awaited before the server's request list
        // is read.
        awaitIdle()
    }

    @Test
    fun reportsOnlyWhatTheConfigAllows() {
        // Must be set before config() runs, so init fetches from the local server.
        System.setProperty(CONFIG_URL_PROPERTY, server.url("/config"))
        config(enabled = true, level = LogLevel.WARN, stackTrace = false)
        // Under a WARN threshold, codes 0 and -1005 send nothing even at ERROR, and the INFO
        // report is below the threshold.
        report(0, LogLevel.ERROR)
        report(-1005, LogLevel.ERROR)
        report(400, LogLevel.INFO)
        assertTrue(server.reports().isEmpty())
        // ERROR passes the WARN threshold. With stack traces off, diagnostics is null, so the
        // field is missing from the body.
        report(400, LogLevel.ERROR)
        assertFalse(server.reports().single().body.readUtf8().contains("diagnostics"))

        // A DEBUG threshold with stack traces on sends the next report with the logger's recent
        // lines as diagnostics.
        config(enabled = true, level = LogLevel.DEBUG, stackTrace = true)
        report(400, LogLevel.DEBUG)
        assertTrue(server.reports()[1].body.readUtf8().contains("\"diagnostics\""))

        // With reporting disabled, even an ERROR report is dropped, so the count stays at two.
        config(enabled = false, level = LogLevel.DEBUG, stackTrace = true)
        report(400, LogLevel.ERROR)
        assertEquals(2, server.reports().size)
    }

    @Test
    fun errorCodesOfThrowables() {
        // HttpException keeps its own status and message, while the other two kinds get fixed
        // negative codes with the exception's message.
        assertEquals(404 to "HTTP 404", errorDataFromThrowable(HttpException(ErrorDto(404, "HTTP 404"))))
        assertEquals(-1300 to "bad body", errorDataFromThrowable(InvalidJsonResponseException("bad body")))
        assertEquals(-1301 to "reset", errorDataFromThrowable(IOException("reset")))
    }
}
