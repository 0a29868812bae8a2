// Stand-in for outside code: the Buongiorno wrapper's activity starter. It starts the activity.
package com.buongiorno.wrapper;

import android.app.Activity;
import android.content.Intent;

public class StartActivity {
    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
