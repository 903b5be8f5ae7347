/*
 * Drives PlaybackService through a real MediaController connected under Robolectric. A local HTTP
 * server serves a silent WAV and records each request's path and headers. playing() builds and
 * binds the service, connects the controller and starts a URL whose fragment carries extra
 * headers. Tests then read the recorded requests, change the preferences the service checks (pause
 * deadline, stop-on-task-removed) and inspect player and service state. The @After destroys every
 * service that still has sessions and stops the server.
 */
package fm.radiotune.capacitor.media3

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Uses the same file name the service uses, KEY_PLAYER_PREFS, so edits made here are the ones
     * the service reads.
     */
    private val prefs = context.getSharedPreferences(KEY_PLAYER_PREFS, Context.MODE_MULTI_PROCESS)
    /**
     * Filled on the server's thread under a lock, one entry per HTTP request in arrival order.
     */
    private val requests = mutableListOf<Pair<String, Headers>>()
    private val services = mutableListOf<PlaybackService>()

    /** Serves 60 s of 8 kHz mono 16-bit PCM silence as a WAV file. */
    private val server =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Audio bytes: 8000 samples/s × 2 bytes × 60 s = 960,000; the buffer's remaining bytes
            // stay zero, which is silence.
            val data = 8000 * 2 * 60
            // The 44-byte header: RIFF size 36 + data, a 16-byte fmt chunk with PCM format 1, 1
            // channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2 and 16 bits, then the
            // data chunk's size.
            val wav =
                ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
                    .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
                    .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                    .put("data".toByteArray()).putInt(data).array()
            // Each request, whatever its path, is recorded first and then answered with a 200 and
            // the whole WAV.
            createContext("/") { exchange ->
                synchronized(requests) { requests.add(exchange.requestURI.toString() to exchange.requestHeaders) }
                exchange.sendResponseHeaders(200, wav.size.toLong())
                // runCatching swallows the write error raised when the player closes the
                // connection before reading everything.
                runCatching { exchange.responseBody.use { it.write(wav) } }
            }
            start()
        }

    @After
    fun stop() {
        // Sessions are registered process-wide by id, so each service must end with its test
        services.filter { it.sessions.isNotEmpty() }.forEach { it.onDestroy() }
        server.stop(0)
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Gives up after 20 s; each round advances the main looper 10 ms and sleeps 10 ms of real
        // time so the player and server threads can move on.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Does the system's part of binding and the controller's part of connecting, then plays. */
    private fun playing(fragment: String = ""): Pair<PlaybackService, MediaController> {
        val service = Robolectric.buildService(PlaybackService::class.java).create().get().also(services::add)
        val component = ComponentName(context, PlaybackService::class.java)
        // Plays the system's part: binding this component now hands back the binder the service
        // returned for the media3 service interface.
        shadowOf(context).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        // buildAsync connects over that binding; the future completes only as the main looper
        // runs, hence waitUntil.
        val future = MediaController.Builder(context, SessionToken(context, component)).buildAsync()
        waitUntil { future.isDone }
        val controller = future.get()
        // The port is the one the system picked for port 0; the part after # never reaches the
        // server, as the path assertion below shows.
        controller.setMediaItem(MediaItem.fromUri("http://127.0.0.1:${server.address.port}/live.wav#$fragment"))
        controller.play()
        waitUntil { controller.playbackState == Player.STATE_READY && controller.isPlaying }
        return service to controller
    }

    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun playsWithTheFragmentsHeadersAndStopsOnPause() {
        // Each pair is name:value with both sides Base64, pairs split by ';'. X-Bad's value A is
        // not valid Base64, and that header must be dropped. Encoding lets X-Token's value a:b
        // keep its colon.
        val (_, controller) = playing("${base64("X-Station")}:${base64("country")};${base64("X-Bad")}:A;${base64("X-Token")}:${base64("a:b")}")

        val (path, headers) = requests.single()
        assertEquals("/live.wav", path)
        assertEquals("country", headers.getFirst("X-Station"))
        assertEquals("a:b", headers.getFirst("X-Token"))
        assertFalse(headers.containsKey("X-Bad"))

        // Pausing drops to STATE_IDLE rather than staying READY, and playing again makes a second
        // request, so the stream is closed on pause and reopened on play.
        controller.pause()
        waitUntil { controller.playbackState == Player.STATE_IDLE }
        controller.play()
        waitUntil { controller.playbackState == Player.STATE_READY && controller.isPlaying }
        assertEquals(2, requests.size)

        val commands = controller.availableCommands
        assertTrue(commands.contains(Player.COMMAND_PLAY_PAUSE))
        val seeks = intArrayOf(Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD, Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_NEXT)
        assertFalse(commands.containsAny(*seeks))
    }

    @Test
    fun pausesOnceThePauseDeadlinePasses() {
        val (_, controller) = playing()
        // A deadline of now is already due; the service must pause on its next check and reset the
        // key to 0.
        prefs.edit().putLong(KEY_PAUSE_AT, System.currentTimeMillis()).commit()

        waitUntil { controller.playbackState == Player.STATE_IDLE }

        assertFalse(controller.playWhenReady)
        assertEquals(0L, prefs.getLong(KEY_PAUSE_AT, -1))
    }

    @Test
    fun outlivesTheTaskOnlyWhenToldNotToStop() {
        // Each case pairs a stored setting with whether the service should stop; null removes the
        // key, so the default (stop) applies.
        for ((setting, stops) in listOf(NOT_STOP_ON_TASK_REMOVED to false, null to true, STOP_ON_TASK_REMOVED to true)) {
            val (service, _) = playing()
            prefs.edit().apply { if (setting == null) remove(KEY_STOP_ON_TASK_REMOVED) else putInt(KEY_STOP_ON_TASK_REMOVED, setting) }.commit()

            service.onTaskRemoved(null)

            // isStoppedBySelf records whether the service called stopSelf while handling
            // onTaskRemoved.
            assertEquals("stopOnTaskRemoved $setting", stops, shadowOf(service).isStoppedBySelf)
            // Destroyed each round so the next round's service is the only one holding a session.
            service.onDestroy()
        }
    }

    @Test
    fun destroyReleasesThePlayerAndTheSession() {
        val (service, controller) = playing()
        val session = service.sessions.single()
        val controllerInfo = session.connectedControllers.first()
        // The session's player is a ForwardingPlayer around the ExoPlayer; unwrapping it lets the
        // test check that the ExoPlayer itself was released.
        val player = (session.player as ForwardingPlayer).wrappedPlayer as ExoPlayer

        service.onDestroy()
        waitUntil { !controller.isConnected }

        assertTrue(player.isReleased)
        assertNull(service.onGetSession(controllerInfo))

        // The pause deadline is no longer polled
        prefs.edit().putLong(KEY_PAUSE_AT, 1).commit()
        // After a second of main-looper time the past deadline 1 must still be stored; a live
        // check would have reset it to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1L, prefs.getLong(KEY_PAUSE_AT, 0))
    }
}
