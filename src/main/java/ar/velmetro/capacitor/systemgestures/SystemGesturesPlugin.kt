/*
 * Exposes the gesture helpers to JavaScript as the Capacitor plugin "SystemGestures". Each plugin
 * method reads its arguments from the PluginCall, delegates to one SystemGestures instance and
 * resolves with a JSObject. Any exception is caught and turned into a rejection carrying its
 * message. The inset methods resolve with null instead of an object on versions below Q or when no
 * insets come back.
 */
package ar.velmetro.capacitor.systemgestures

import android.graphics.Rect
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(
    name = "SystemGestures",
)
class SystemGesturesPlugin : Plugin() {
    private val implementation = SystemGestures()

    @PluginMethod
    fun isSupported(call: PluginCall) {
        try {
            val ret = JSObject()
            ret.put("isSupported", implementation.isSupported())
            call.resolve(ret)
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun setSystemGesturesExclusionRects(call: PluginCall) {
        try {
            val rects: MutableList<Rect> = mutableListOf()
            // A missing or non-array "rects" argument rejects the whole call before anything is
            // applied.
            val inRects = call.getArray("rects") ?: throw Exception("rects is not an array")

            for (i in 0 until inRects.length()) {
                val inRect = inRects.getJSONObject(i) ?: throw Exception("rect item is not object")
                // getInt throws when a key is absent or not numeric, so one malformed rect rejects
                // the call and no rects are set.
                val top = inRect.getInt("top")
                val left = inRect.getInt("left")
                val right = inRect.getInt("right")
                val bottom = inRect.getInt("bottom")
                // Values stay in dp here, and the implementation scales them to pixels.
                rects.add(Rect(left, top, right, bottom))
            }

            // The rects are handed over even below Q, where the implementation returns after
            // scaling, so the call still resolves.
            implementation.setSystemGesturesExclusionRects(bridge, rects)
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun getSystemGesturesInsets(call: PluginCall) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                call.resolve(null)
                return
            }

            val insets = implementation.getSystemGesturesInsets(bridge)

            if (insets == null) {
                call.resolve(null)
                return
            }

            val ret = JSObject()

            // Each side comes in px and is converted to dp, and returned under the same key names
            // and in the same unit as the exclusion rects use.
            ret.put("left", implementation.convertPxToDp(context, insets.left))
            ret.put("right", implementation.convertPxToDp(context, insets.right))
            ret.put("top", implementation.convertPxToDp(context, insets.top))
            ret.put("bottom", implementation.convertPxToDp(context, insets.bottom))

            call.resolve(ret)
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun getSystemMandatoryGesturesInsets(call: PluginCall) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                call.resolve(null)
                return
            }

            val insets = implementation.getSystemMandatoryGesturesInsets(bridge)

            if (insets == null) {
                call.resolve(null)
                return
            }

            val ret = JSObject()

            // The mandatory insets are shaped the same way as in getSystemGesturesInsets.
            ret.put("left", implementation.convertPxToDp(context, insets.left))
            ret.put("right", implementation.convertPxToDp(context, insets.right))
            ret.put("top", implementation.convertPxToDp(context, insets.top))
            ret.put("bottom", implementation.convertPxToDp(context, insets.bottom))

            call.resolve(ret)
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }
}
