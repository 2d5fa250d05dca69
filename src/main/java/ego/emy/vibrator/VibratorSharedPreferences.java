/*
 * Reads and writes three values in the default shared preferences: the setRating flag, the
 * countPowerOn counter and the nightMode flag, with defaults of false, 0 and false when unset.
 */
package ego.emy.vibrator;

import android.content.Context;
import android.preference.PreferenceManager;

class VibratorSharedPreferences {
    private static final String PREF_SET_RATING = "setRating";
    private static final String PREF_COUNT_POWER_ON = "countPowerOn";
    private static final String PREF_NIGHT_MODE = "nightMode";

    static boolean getPrefSetRating(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SET_RATING, false);
    }

    /**
     * Only ever stores true; nothing here clears the flag.
     */
    static void setPrefSetRating(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SET_RATING, true).apply();
    }

    static int getPrefCountPowerOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_COUNT_POWER_ON, 0);
    }

    /**
     * Reads then increments, so a stored 4 becomes 5; apply writes to disk asynchronously but
     * updates the in-memory value at once.
     */
    static void setPrefPowerOn(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_COUNT_POWER_ON, getPrefCountPowerOn(context) + 1).apply();
    }

    static boolean getPrefNightMode(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_NIGHT_MODE, false);
    }

    static void setPrefNightMode(Context context, boolean nightModeOn){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_NIGHT_MODE, nightModeOn).apply();
    }

}
