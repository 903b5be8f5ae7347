/*
 * Runs two of ApiModelOutline's wrappers under Robolectric. The rects handed to a DefaultTimeBar
 * must come back unchanged from the view. A started PlaybackService, stopped from the foreground
 * with STOP_FOREGROUND_REMOVE, must show as stopped on its shadow.
 */
package com.google.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.graphics.Rect;
import androidx.media3.ui.DefaultTimeBar;
import fm.radiotune.capacitor.media3.PlaybackService;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest {
    @Test
    public void setsExclusionRectsAndStopsForeground() {
        Context context = RuntimeEnvironment.getApplication();
        DefaultTimeBar bar = new DefaultTimeBar(context);
        List<Rect> rects = List.of(new Rect(0, 0, 48, 16));

        ApiModelOutline.setGestureExclusionRects(bar, rects);

        assertEquals(rects, bar.getSystemGestureExclusionRects());

        // startCommand(0, 1) starts the service with flags 0 and start id 1; it is then put in the
        // foreground so stopForeground has something to undo.
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().startCommand(0, 1).get();
        service.startForeground(1, new Notification.Builder(context, "playback").build());

        ApiModelOutline.stopForeground(service, Service.STOP_FOREGROUND_REMOVE);

        assertTrue(shadowOf(service).isForegroundStopped());
        // Destroyed here so the service's sessions end with this test, as PlaybackServiceTest's
        // @After does for its own services.
        service.onDestroy();
    }
}
