/*
 * The host's part for tests: Robolectric has no installed WebView package and no
 * ServiceWorkerController, which Capacitor's bridge asks for at start. JavaScript's side of the
 * bridge is played by posting to the "androidBridge" message handler, as native-bridge.js does.
 */
package fm.radiotune.country.au

import android.content.pm.PackageInfo
import android.os.HandlerThread
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController =
            object : ServiceWorkerController() {
                override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()

                override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
            }
    }
}

/** Starts the app the way a launcher does: through its launcher intent. */
fun launchApp(): MainActivity {
    ShadowWebView.setCurrentWebViewPackage(
        PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.0.0"
        },
    )
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** Calls a plugin method as JavaScript does and returns the answer the bridge sends back. */
fun Bridge.call(
    pluginId: String,
    methodName: String,
    options: JSONObject = JSONObject(),
): JSONObject {
    val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    val message =
        JSONObject()
            .put("type", "message")
            .put("callbackId", "$pluginId.$methodName")
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options)
    handler.postMessage(message.toString())
    shadowOf(ReflectionHelpers.getField<HandlerThread>(this, "handlerThread").looper).idle()
    shadowOf(Looper.getMainLooper()).idle()
    val script = shadowOf(webView).lastEvaluatedJavascript
    return JSONObject(script.substringAfter("fromNative(").substringBeforeLast(")"))
}
