package fm.radiotune.country.au

import ar.velmetro.capacitor.systemgestures.SystemGesturesPlugin
import com.getcapacitor.PluginHandle
import fm.radiotune.capacitor.theme.SystemThemePlugin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsTheBridgeWithBothPlugins() {
        val activity = launchApp()
        val bridge = activity.bridge
        // plugins is a private Bridge field, read by reflection only to print the registered ids.
        val plugins = ReflectionHelpers.getField<Map<String, PluginHandle>>(bridge, "plugins")

        println("Started ${activity.javaClass.name}")
        println("Serving the page from ${bridge.webView.url}")
        println("Registered plugins: ${plugins.keys.sorted().joinToString()}")

        assertEquals(SystemThemePlugin::class.java, bridge.getPlugin("SystemTheme").instance.javaClass)
        assertEquals(SystemGesturesPlugin::class.java, bridge.getPlugin("SystemGestures").instance.javaClass)
        assertEquals("https://localhost", bridge.webView.url)
    }
}
