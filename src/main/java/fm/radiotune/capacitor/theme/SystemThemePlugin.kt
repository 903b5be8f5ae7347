/*
 * Answers JavaScript getPreference calls by reading the activity's resources and mapping
 * SystemTheme's result to a lowercase string under the key preference. Any failure rejects the
 * call with the exception message.
 */
package fm.radiotune.capacitor.theme

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "SystemTheme")
class SystemThemePlugin: Plugin() {

    /**
     * Kept for the plugin's lifetime, so the night-mode setup runs once per plugin.
     */
    private val implementation = SystemTheme()

    @PluginMethod
    fun getPreference(call: PluginCall) {
        try {
            val resources = this.activity.resources
            val result = JSObject()

            result.put("preference", when (this.implementation.getPreference(resources)) {
                Preference.LIGHT -> "light"
                Preference.DARK -> "dark"
                Preference.NO_PREFERENCE -> "no-preference"
            })

            call.resolve(result)
        } catch (error: Exception) {
            call.reject(error.message)
        }
    }
}
