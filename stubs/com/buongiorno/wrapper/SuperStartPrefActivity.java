// Stand-in for outside code: the Buongiorno wrapper's base for preference screens, a plain
// PreferenceActivity.
package com.buongiorno.wrapper;

import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public class SuperStartPrefActivity extends PreferenceActivity {
}
