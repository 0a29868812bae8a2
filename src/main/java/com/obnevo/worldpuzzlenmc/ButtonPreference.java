/*
 * Preference shown as a single left-aligned button labelled with its title, instead of the usual
 * preference row. The preference key chooses what a click does: open a store page, show
 * SettingsActivity dialog 100, or call one of two LevelStore methods. Any other key gives a button
 * with no action. The preference stores no value of its own.
 */
package com.obnevo.worldpuzzlenmc;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.buongiorno.wrapper.StartActivity;

public class ButtonPreference extends Preference {
    public ButtonPreference(Context context) {
        super(context);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.LEFT;
        // Weight 1 with wrap_content gives the button the row's spare horizontal space.
        layoutParams.weight = 1.0f;

        layout.setPadding(15, 5, 10, 5);

        layout.setOrientation(LinearLayout.HORIZONTAL);


        Button button = new Button(getContext());
        button.setText(getTitle());
        button.setTextSize(14);
        button.setGravity(Gravity.NO_GRAVITY);
        button.setLayoutParams(layoutParams);
        // Keys are matched exactly and case-sensitively. getKey() must not be null here, or equals
        // throws.
        if (getKey().equals("DONATE_PRESS")) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("market://details?id=com.example.donate"));
                    // The activity starts from Game.instance, so the game must still exist when
                    // the button is clicked.
                    StartActivity.startActivity(Game.instance, intent);
                }
            });
        }

        else if (getKey().equals("RESET")) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dialog 100 is the reset confirmation built in
                    // SettingsActivity.onCreateDialog, and SettingsActivity.instance is set in its
                    // onCreate.
                    SettingsActivity.instance.showDialog(100);
                }
            });
        } else if (getKey().equals("SAVE")) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LevelStore.emptyHint();
                }
            });
        } else if (getKey().equals("LOAD")) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LevelStore.emptyText();
                }
            });
        }

        layout.addView(button);
        layout.setId(android.R.id.widget_frame);

        return layout;
    }

    /**
     * The default value is always 0, whatever the XML attribute holds.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index){
        return 0;
    }

    /**
     * Nothing is restored or persisted, because the button has no state.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue){

    }
}
