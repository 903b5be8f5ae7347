/*
 * Runs media playback as a Media3 MediaSessionService. onCreate builds an ExoPlayer that fetches
 * streams through Cronet, with request headers carried in the URI fragment. It wraps the player in
 * a ForwardingPlayer that turns play into a restart from the default position and pause into a
 * full stop, then publishes it through one MediaSession. A main-thread loop polls shared
 * preferences every 250 ms for a pause deadline, and onTaskRemoved reads another preference to
 * decide whether playback outlives the task.
 */
package fm.radiotune.capacitor.media3

import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.MoreExecutors
import org.chromium.net.CronetEngine

@UnstableApi
@Suppress("unused")
class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null
    private var cronetEngine: CronetEngine? = null
    private val handler = Handler(Looper.getMainLooper())

    object cronetSync

    /**
     * Builds the engine once under the lock and returns the cached one afterwards; the in-memory
     * HTTP cache is 5 × 1024 × 1024 bytes.
     */
    private fun getCronetEngine(): CronetEngine {
        synchronized(cronetSync) {
            var result = cronetEngine
            if (result == null) {
                result =
                    CronetEngine
                        .Builder(this)
                        .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_IN_MEMORY, 5L * 1024 * 1024)
                        .enableHttp2(true)
                        .enableQuic(true)
                        .enableBrotli(true)
                        .build()
                cronetEngine = result
            }
            return result
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The arguments are min buffer, max buffer, buffer before playback starts and buffer after
        // a rebuffer, all in ms.
        val loadControl =
            DefaultLoadControl
                .Builder()
                .setBufferDurationsMs(5_000, 16_000, 5_000, 5_000)
                .build()

        val audioAttributes =
            AudioAttributes
                .Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build()

        val cronetEngine = getCronetEngine()

        val cronetDataSourceFactory =
            CronetDataSource
                .Factory(cronetEngine, MoreExecutors.directExecutor())
                .setHandleSetCookieRequests(true)

        // Request headers travel in the URI fragment as ';'-separated "base64(name):base64(value)" pairs
        val headersDataSourceFactory =
            ResolvingDataSource.Factory(cronetDataSourceFactory) { dataSpec ->
                val fragment = dataSpec.uri.fragment ?: ""

                val headersFragment = fragment.trimStart('#')

                val headers =
                    headersFragment
                        .split(";")
                        .map { headerString ->
                            val headerStringParts = headerString.trim().split(":").map { part -> part.trim() }

                            // Only the first two ':'-separated parts are used, so text after a
                            // second ':' is ignored. An entry without ':' yields a null value and
                            // is dropped.
                            val encodedName = headerStringParts.getOrNull(0)
                            val encodedValue = headerStringParts.getOrNull(1)

                            if (encodedName == null || encodedValue == null) {
                                return@map null
                            }

                            // Catches entries such as "A:" or ":B", whose missing side comes back
                            // as an empty string rather than null.
                            if (encodedName == "" || encodedValue == "") {
                                return@map null
                            }

                            // Invalid Base64 makes decode throw, and runCatching turns that into
                            // null, so the entry is skipped and the load does not fail.
                            val decodedName = runCatching { Base64.decode(encodedName, Base64.DEFAULT).decodeToString() }.getOrNull()
                            val decodedValue = runCatching { Base64.decode(encodedValue, Base64.DEFAULT).decodeToString() }.getOrNull()

                            if (decodedName == null || decodedValue == null) {
                                return@map null
                            }

                            Pair(decodedName, decodedValue)
                        }.filterNotNull()
                        .toMap()

                // The fragment is cleared so it is not part of the request URI, and the decoded
                // pairs are added as extra headers; for a repeated name, toMap keeps the last
                // value.
                dataSpec
                    .withUri(dataSpec.uri.buildUpon().fragment(null).build())
                    .withAdditionalHeaders(headers)
            }

        // Live streams aim to play 12 s behind the live edge and at most 30 s behind.
        val mediaSourceFactory =
            DefaultMediaSourceFactory(this)
                .setDataSourceFactory(headersDataSourceFactory)
                .setLiveMaxOffsetMs(30_000)
                .setLiveTargetOffsetMs(12_000)

        val renderersFactory =
            DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        // Passing true with the audio attributes lets the player manage audio focus; noisy-audio
        // handling pauses when output becomes noisy, such as headphones being unplugged.
        val basePlayer =
            ExoPlayer
                .Builder(this)
                .setHandleAudioBecomingNoisy(true)
                .setLoadControl(loadControl)
                .setAudioAttributes(audioAttributes, true)
                .setMediaSourceFactory(mediaSourceFactory)
                .setRenderersFactory(renderersFactory)
                .build()

        basePlayer.addAnalyticsListener(
            EventLogger("player"),
        )

        // The session is built on this wrapper, so its overrides govern every play and pause that
        // controllers send.
        val player =
            object : ForwardingPlayer(basePlayer) {
                override fun setPlayWhenReady(playWhenReady: Boolean) {
                    if (playWhenReady) {
                        play()
                    } else {
                        pause()
                    }
                }

                // Restarts from the default position, which for a live stream is the live edge,
                // and prepares again because pause leaves the player stopped.
                override fun play() {
                    super.setPlayWhenReady(true)
                    super.seekToDefaultPosition()
                    super.prepare()
                    super.play()
                }

                override fun pause() {
                    super.setPlayWhenReady(false)
                    // Stopping releases the loaded media, so a later play has to prepare anew.
                    stop()
                }

                // Seek and skip commands are withdrawn so controllers do not offer them, and
                // play/pause is always offered.
                override fun getAvailableCommands(): Player.Commands =
                    super
                        .getAvailableCommands()
                        .buildUpon()
                        .remove(COMMAND_SEEK_BACK)
                        .remove(COMMAND_SEEK_FORWARD)
                        .remove(COMMAND_SEEK_TO_PREVIOUS)
                        .remove(COMMAND_SEEK_TO_NEXT)
                        .add(COMMAND_PLAY_PAUSE)
                        .build()
            }

        val sessionActivityIntent = applicationContext.packageManager?.getLaunchIntentForPackage(applicationContext.packageName)

        val mediaSessionBuilder =
            MediaSession
                .Builder(this, player)
                .setCallback(
                    // The session hands controllers the commands that the base player reports as
                    // they change, so the seek and skip commands are withdrawn here as well.
                    object : MediaSession.Callback {
                        override fun onConnect(
                            session: MediaSession,
                            controller: MediaSession.ControllerInfo,
                        ): MediaSession.ConnectionResult =
                            MediaSession.ConnectionResult
                                .AcceptedResultBuilder(session)
                                .setAvailablePlayerCommands(
                                    MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
                                        .buildUpon()
                                        .removeAll(
                                            Player.COMMAND_SEEK_BACK,
                                            Player.COMMAND_SEEK_FORWARD,
                                            Player.COMMAND_SEEK_TO_PREVIOUS,
                                            Player.COMMAND_SEEK_TO_NEXT,
                                        ).build(),
                                ).build()
                    },
                )

        if (sessionActivityIntent != null) {
            mediaSessionBuilder.setSessionActivity(
                PendingIntent.getActivity(this, 0, sessionActivityIntent, PendingIntent.FLAG_IMMUTABLE),
            )
        }

        mediaSession = mediaSessionBuilder.build()

        // The runnable reposts itself every 250 ms on the main looper until onDestroy removes it,
        // so a deadline fires at most about 250 ms late.
        handler.postDelayed(
            object : Runnable {
                override fun run() {
                    val pauseAtLocal = getPauseAt()

                    // Clearing the deadline before pausing makes it fire only once;
                    // mediaSession.player is the forwarding wrapper, so this pause also stops
                    // playback.
                    if (pauseAtLocal != null && System.currentTimeMillis() >= pauseAtLocal) {
                        setPauseAt(null)
                        mediaSession?.player?.pause()
                    }

                    handler.postDelayed(this, 250)
                }
            },
            250,
        )
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player

        // Only an explicit false keeps the service alive, and only while it is actually playing
        // with a media item loaded; an unset preference stops it.
        if (player != null && getStopOnTaskRemoved() == false) {
            if (
                player.playbackState == Player.STATE_READY && player.playWhenReady && player.currentMediaItem != null
            ) {
                return
            }
        }

        stopSelf()
    }

    override fun onDestroy() {
        // The polling loop stops first. The player is released before the session that wraps it,
        // and the field is nulled so onGetSession returns null afterwards.
        handler.removeCallbacksAndMessages(null)
        mediaSession?.run {
            player.release()
            release()
            mediaSession = null
        }
        super.onDestroy()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    private fun getSharedPrefs() = getSharedPreferences(KEY_PLAYER_PREFS, MODE_MULTI_PROCESS)

    /**
     * Zero stands for no deadline, so a stored 0 and a missing key both read as null.
     */
    private fun getPauseAt(): Long? = getSharedPrefs().getLong(KEY_PAUSE_AT, 0).takeIf { it != 0L }

    private fun setPauseAt(value: Long?) =
        getSharedPrefs()
            .edit()
            .apply {
                // null is stored as 0 to match the getter's sentinel, and commit writes
                // synchronously.
                putLong(KEY_PAUSE_AT, value ?: 0)
                commit()
            }

    private fun getStopOnTaskRemoved(): Boolean? =
        when (getSharedPrefs().getInt(KEY_STOP_ON_TASK_REMOVED, STOP_ON_TASK_REMOVED_NOT_SET)) {
            STOP_ON_TASK_REMOVED -> true
            NOT_STOP_ON_TASK_REMOVED -> false
            else -> null
        }

    private fun setStopOnTaskRemoved(value: Boolean?) =
        getSharedPrefs()
            .edit()
            .apply {
                // null removes the key instead of storing a value, so the getter then returns
                // null.
                when (value) {
                    true -> putInt(KEY_STOP_ON_TASK_REMOVED, STOP_ON_TASK_REMOVED)
                    false -> putInt(KEY_STOP_ON_TASK_REMOVED, NOT_STOP_ON_TASK_REMOVED)
                    null -> remove(KEY_STOP_ON_TASK_REMOVED)
                }
            }
}
