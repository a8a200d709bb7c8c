package ir.melderel.billingclient

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import ir.melderel.billingclient.network.OkHttpClientProvider
import ir.melderel.billingclient.web.activities.CustomTabLauncherActivity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A MockWebServer that answers each path as told and keeps every request. */
class TestServer : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this; it.start() }
    private val answers = mutableMapOf<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    fun url(path: String) = server.url(path).toString()

    fun answer(path: String, body: String, code: Int = 200, delayMs: Long = 0) {
        answers[path] = MockResponse().setResponseCode(code).setBody(body).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS)
    }

    fun reports() = requests.filter { it.path == "/report" }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        return answers[request.path] ?: MockResponse().setResponseCode(404)
    }
}

/** Waits until every call on the library's client, and so its callbacks, has finished. */
fun awaitIdle() {
    while (OkHttpClientProvider.get().dispatcher.runningCallsCount() > 0) Thread.sleep(10)
}

/** Installs a browser that takes https VIEW intents, and so Custom Tabs. */
fun installBrowser() {
    val browser = ComponentName("org.example.browser", "org.example.browser.Main")
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.addActivityIfNotPresent(browser)
    packageManager.addIntentFilterForActivity(
        browser,
        IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("https")
        },
    )
}

/** Launches the activity that the library started, as Android would. */
fun launchStartedActivity(): ActivityController<CustomTabLauncherActivity> {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(CustomTabLauncherActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(CustomTabLauncherActivity::class.java, intent).setup()
}

/** The browser follows the callback URI, which the manifest resolves to the activity under the tab. */
fun returnFromBrowser(controller: ActivityController<CustomTabLauncherActivity>, uri: String) {
    val back = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
    val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(back, 0)!!.activityInfo
    assertEquals(CustomTabLauncherActivity::class.java.name, target.name)
    controller.pause().newIntent(back).resume()
    awaitIdle()
}
