/*
 * Wraps the WebView's gesture-exclusion and gesture-inset APIs, which exist only from API 29 (Q).
 * Callers pass rectangles in dp, which are scaled to pixels with the display density before being
 * applied. On older versions the inset getters return null.
 */
package ar.velmetro.capacitor.systemgestures

import android.content.Context
import android.graphics.Insets
import android.graphics.Rect
import android.os.Build
import com.getcapacitor.Bridge
import kotlin.math.roundToInt

class SystemGestures {
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun setSystemGesturesExclusionRects(
        bridge: Bridge,
        rects: List<Rect>,
    ) {
        val pxRects =
            rects.map { r ->
                Rect(
                    convertDpToPx(bridge.context, r.left),
                    convertDpToPx(bridge.context, r.top),
                    convertDpToPx(bridge.context, r.right),
                    convertDpToPx(bridge.context, r.bottom),
                )
            }

        // Scaling happens before this check, so older devices still build the list, but nothing is
        // applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

        bridge.webView.systemGestureExclusionRects = pxRects
    }

    fun getSystemGesturesInsets(bridge: Bridge): Insets? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null

        return bridge.webView.rootWindowInsets.systemGestureInsets
    }

    fun getSystemMandatoryGesturesInsets(bridge: Bridge): Insets? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null

        return bridge.webView.rootWindowInsets.mandatorySystemGestureInsets
    }

    /**
     * Multiplies by the display density and rounds to the nearest integer: with density 2.75, 10
     * dp gives 27.5, which rounds to 28 px.
     */
    fun convertDpToPx(
        context: Context,
        dp: Int,
    ): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    /**
     * Divides by the display density and rounds to the nearest integer, the reverse of
     * convertDpToPx.
     */
    fun convertPxToDp(
        context: Context,
        px: Int,
    ): Int = (px / context.resources.displayMetrics.density).roundToInt()
}
