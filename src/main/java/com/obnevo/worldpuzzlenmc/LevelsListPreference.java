/*
 * List preference that offers only the levels whose stored flag equals 1. Picking one schedules
 * that level to load. populateEntries parses LevelStore's "id,x,y" lines, keeps the lines whose
 * matching preference key holds 1, and labels each one with a level name and a 1-based number.
 * Choosing an entry stores its id under force_load and closes the settings screen.
 */
package com.obnevo.worldpuzzlenmc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;

public class LevelsListPreference extends ListPreference {
    public LevelsListPreference(Context context) {
        super(context);
        populateEntries();
    }

    public LevelsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateEntries();
    }

    private void populateEntries() {
        // Returns before touching Game.prefs or Game.resources when no game exists, so the entries
        // stay unset.
        if (Game.instance == null) return;
        ArrayList<CharSequence> charSequenceList = new ArrayList<CharSequence>();
        ArrayList<CharSequence> valuesList = new ArrayList<CharSequence>();

        String[] lines = LevelStore.loadLevelList();
        int[][] levels = new int[lines.length][3];
        int n = 0;
        for (String line : lines) {
            // Each line needs at least three comma-separated integers, such as "12,3,0". Other
            // input throws NumberFormatException or ArrayIndexOutOfBoundsException out of the
            // constructor.
            String[] parts = line.split(",");
            levels[n++] = new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
        }

        // A missing level_names array stops the scan, and entries found before it are kept.
        try
        {
            for (int i = 0; i < levels.length; i++)
            {
                int[] level = levels[i];
                if (Game.prefs.getInt(level[0] + "," + level[1] + "," + level[2], 0) == 1)
                {
                    // The label is level_names[x] followed by y + 1, so "12,3,0" shows name index
                    // 3 with "(1)" and stores value "12".
                    charSequenceList.add("" + Game.resources.getStringArray(R.array.level_names)[level[1]] + " (" + (level[2] + 1) + ")");
                    valuesList.add("" + level[0]);
                }
            }
        } catch (Resources.NotFoundException e) {}

        if (charSequenceList.size() > 0)
        {
            CharSequence[] entries = new CharSequence[charSequenceList.size()];
            CharSequence[] values = new CharSequence[valuesList.size()];
            for (int i = 0; i < charSequenceList.size(); i++) {
                entries[i] = charSequenceList.get(i);
                values[i] = valuesList.get(i);
            }
            setEntries(entries);
            setEntryValues(values);
            setEnabled(true);
        }
        else {
            // With no matching level the preference is disabled, so the empty list cannot be
            // opened.
            setEnabled(false);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (Game.instance == null) return;

        if (positiveResult && getValue() != null)
        {
            SharedPreferences.Editor editor = Game.prefs.edit();
            // The stored value is the level line's first field, parsed back to an int.
            editor.putInt("force_load", Integer.parseInt(getValue()));
            editor.apply();
            SettingsActivity.instance.finish();
            populateEntries();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index){
        return 0;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue){

    }
}
