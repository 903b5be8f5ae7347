/*
 * Calls the SystemTheme and SystemGestures plugins as JavaScript would, through Bridge.call on a
 * freshly launched app, and checks their answers and their effect on the WebView. Robolectric
 * qualifiers set the night mode or screen density a case needs. The insets case first feeds the
 * WebView's insets controller a made-up InsetsState.
 */
package fm.radiotune.country.au

import android.graphics.Rect
import android.os.Looper
import android.view.InsetsSource
import android.view.InsetsState
import android.view.WindowInsets
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    /**
     * Builds a JSON object from side names to numbers, e.g. {left: 0, top: 10, right: 20, bottom:
     * 30}.
     */
    private fun rect(vararg sides: Pair<String, Int>) = JSONObject(sides.toMap())

    @Test
    fun themePreferenceIsLightByDay() {
        val answer = launchApp().bridge.call("SystemTheme", "getPreference")
        assertEquals("light", answer.getJSONObject("data").getString("preference"))
    }

    @Test
    @Config(qualifiers = "night")
    fun themePreferenceIsDarkAtNight() {
        val answer = launchApp().bridge.call("SystemTheme", "getPreference")
        assertEquals("dark", answer.getJSONObject("data").getString("preference"))
    }

    @Test
    fun gesturesAreSupported() {
        val answer = launchApp().bridge.call("SystemGestures", "isSupported")
        assertEquals(true, answer.getJSONObject("data").getBoolean("isSupported"))
    }

    @Test
    @Config(qualifiers = "440dpi")
    fun exclusionRectsLandOnTheWebViewInPixels() {
        val bridge = launchApp().bridge
        val rects =
            JSONArray()
                .put(rect("left" to 0, "top" to 10, "right" to 20, "bottom" to 30))
                .put(rect("left" to 5, "top" to 40, "right" to 100, "bottom" to 41))

        val answer = bridge.call("SystemGestures", "setSystemGesturesExclusionRects", JSONObject().put("rects", rects))

        // success sits at the top level of the answer, beside data.
        assertEquals(true, answer.getBoolean("success"))
        // At 440 dpi the density is 2.75 and each dp side is scaled and rounded: top 10 → 27.5 →
        // 28, right 20 → 55, bottom 30 → 82.5 → 83; 5 → 13.75 → 14, 40 → 110, 100 → 275, 41 →
        // 112.75 → 113.
        assertEquals(listOf(Rect(0, 28, 55, 83), Rect(14, 110, 275, 113)), bridge.webView.systemGestureExclusionRects)
    }

    @Test
    fun malformedExclusionRectsAreRejectedAndSetNothing() {
        val bridge = launchApp().bridge
        val noBottom = JSONArray().put(rect("left" to 0, "top" to 0, "right" to 1))

        // Sent with no options at all, so rects is missing.
        val withoutRects = bridge.call("SystemGestures", "setSystemGesturesExclusionRects")
        val withoutBottom = bridge.call("SystemGestures", "setSystemGesturesExclusionRects", JSONObject().put("rects", noBottom))

        assertEquals("rects is not an array", withoutRects.getJSONObject("error").getString("message"))
        assertEquals("No value for bottom", withoutBottom.getJSONObject("error").getString("message"))
        // Neither failing call leaves any rect on the WebView.
        assertEquals(emptyList<Rect>(), bridge.webView.systemGestureExclusionRects)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun gestureInsetsComeFromTheRootWindowInsetsInDp() {
        val bridge = launchApp().bridge
        // The system's part, in px at density 2: a 60 px gesture area on the left and a 100 px
        // mandatory one at the bottom
        val insetsController = bridge.webView.viewRootImpl.insetsController
        val state = InsetsState(insetsController.state, true)
        // Frames in px: the left strip is 60 wide, and the bottom strip runs from 840 to 940, so
        // it is 100 tall.
        state.addSource(InsetsSource(1, WindowInsets.Type.systemGestures()).setFrame(0, 0, 60, 940))
        state.addSource(InsetsSource(2, WindowInsets.Type.mandatorySystemGestures()).setFrame(0, 840, 640, 940))
        insetsController.onStateChanged(state)
        // Lets the changed state reach the WebView before the plugin reads its insets.
        shadowOf(Looper.getMainLooper()).idle()

        val gestures = bridge.call("SystemGestures", "getSystemGesturesInsets").getJSONObject("data")
        val mandatory = bridge.call("SystemGestures", "getSystemMandatoryGesturesInsets").getJSONObject("data")

        val sides = listOf("left", "top", "right", "bottom")
        // xhdpi means density 2: 60 px → 30 dp on the left, 100 px → 50 dp at the bottom. The
        // general insets also report 50 at the bottom because mandatory gesture areas count among
        // the system gesture insets.
        assertEquals(listOf(30, 0, 0, 50), sides.map(gestures::getInt))
        assertEquals(listOf(0, 0, 0, 50), sides.map(mandatory::getInt))
    }
}
