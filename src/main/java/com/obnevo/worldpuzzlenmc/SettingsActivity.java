/*
 * Preference screen built from R.xml.preferences. It publishes itself in the static instance,
 * which ButtonPreference and LevelsListPreference use to show dialog 100 and to finish the screen.
 * onCreateDialog supplies two dialogs: 100 confirms a progress reset, and 101 shows dialogTitle
 * and dialogMessage with an Ok button.
 */
package com.obnevo.worldpuzzlenmc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import com.buongiorno.wrapper.SuperStartPrefActivity;

@SuppressWarnings("deprecation")
public class SettingsActivity extends SuperStartPrefActivity {
    private String dialogTitle;
    private String dialogMessage;

    /**
     * Set in onCreate, so it refers to the most recently created settings screen.
     */
    static public SettingsActivity instance;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        instance = this;
    }


    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder adb;
        // Button labels come from this activity's resources, while the title and message come from
        // Game.resources.
        Resources res = this.getResources();
        switch(id)
        {
            case 100:
                adb = new AlertDialog.Builder(this)
                        .setTitle(Game.resources.getString(R.string.warning))
                        .setMessage(Game.resources.getString(R.string.reset_text_info))
                        .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Parses the same "id,x,y" level list as LevelsListPreference and
                                // removes each level's flag key, so every level drops out of that
                                // list.
                                String[] lines = LevelStore.loadLevelList();
                                int[][] levels = new int[lines.length][3];
                                int n = 0;
                                for (String line : lines) {
                                    String[] parts = line.split(",");
                                    levels[n++] = new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
                                }
                                SharedPreferences.Editor editor = Game.prefs.edit();
                                for (int[] level : levels) {
                                    editor.remove(level[0]+","+level[1]+","+level[2]);
                                }
                                // force_load and current_level both go back to 0 in the same
                                // apply, and then the screen closes.
                                editor.putInt("force_load", 0);
                                editor.putInt("current_level", 0);

                                editor.apply();
                                SettingsActivity.instance.finish();
                            }
                        })
                        .setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener()
                        {
                            // Choosing No only dismisses the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                return adb.create();
            case 101:
                // Managed dialogs are created once per id, so the title and message are read only
                // the first time dialog 101 is built.
                adb = new AlertDialog.Builder(this)
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });

                return adb.create();
            default:
                // Any other id gets no dialog.
                return null;
        }
    }
}
