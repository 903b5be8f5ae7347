/*
 * Static helpers that each build one Android platform object or forward a single call to an object
 * the caller passes in. No state is kept between calls, and no call depends on another.
 */
package com.google.common.base;

import android.graphics.Rect;
import android.view.SurfaceControl;
import android.webkit.TracingConfig;
import android.window.SurfaceSyncGroup;

import androidx.media3.session.MediaSessionService;
import androidx.media3.ui.DefaultTimeBar;

import dalvik.system.DelegateLastClassLoader;

import java.util.List;

public final class ApiModelOutline {
    // Intentionally empty.
    public static void doNothing() {
    }

    public static SurfaceControl.Transaction createSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static TracingConfig.Builder createTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static SurfaceSyncGroup createSurfaceSyncGroup(String name) {
        return new SurfaceSyncGroup(name);
    }

    /**
     * The loader searches the classes at dexPath before asking the parent, which reverses the
     * usual parent-first order.
     */
    public static DelegateLastClassLoader createDelegateLastClassLoader(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    /**
     * The int is passed straight to the platform stopForeground flags overload.
     */
    public static void stopForeground(MediaSessionService mediaSessionService, int notificationBehavior) {
        mediaSessionService.stopForeground(notificationBehavior);
    }

    /**
     * The rects replace any exclusion rects already set on the time bar.
     */
    public static void setGestureExclusionRects(DefaultTimeBar defaultTimeBar, List<Rect> rects) {
        defaultTimeBar.setSystemGestureExclusionRects(rects);
    }
}
