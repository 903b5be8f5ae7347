/*
 * Names the preferences file and keys used by PlaybackService, plus the integer codes it stores
 * for the stop-on-task-removed flag.
 */
package fm.radiotune.capacitor.media3

const val KEY_PLAYER_PREFS = "player-prefs"

const val KEY_PAUSE_AT = "pauseAt"

const val KEY_STOP_ON_TASK_REMOVED = "stopOnTaskRemoved"

const val DEFAULT_STOP_ON_TASK_REMOVED = true

const val STOP_ON_TASK_REMOVED_NOT_SET = 3

const val STOP_ON_TASK_REMOVED = 1

const val NOT_STOP_ON_TASK_REMOVED = 2
