/*
 * Reads the night-mode bits of the current configuration and maps them to a Preference. The first
 * lookup on each instance switches AppCompat to follow the system night setting, guarded by a
 * private lock.
 */
package fm.radiotune.capacitor.theme

import android.content.res.Configuration
import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate

class SystemTheme {

    private class Lock
    private val lock = Lock()
    /**
     * Read and set only inside the lock, so setDefaultNightMode runs at most once per instance.
     */
    private var inited = false

    private fun init() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        this.inited = true
    }

    fun getPreference(resources: Resources): Preference {
        synchronized(this.lock) {
            if (!this.inited) {
                this.init()
            }
        }

        // The night bit is checked first, so it wins if both bits are set
        val uiMode = resources.configuration.uiMode
        return when {
            (uiMode and Configuration.UI_MODE_NIGHT_YES) != 0 -> Preference.DARK
            (uiMode and Configuration.UI_MODE_NIGHT_NO) != 0 -> Preference.LIGHT
            else -> Preference.NO_PREFERENCE
        }
    }
}
