/*
 * The three theme answers the system-theme lookup can report.
 */
package fm.radiotune.capacitor.theme

enum class Preference {
    LIGHT, DARK, NO_PREFERENCE
}
