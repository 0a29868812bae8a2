// Stand-in for outside code: Google Analytics' helper that writes a parameter map as text.
package com.google.android.gms.analytics;

import java.util.Map;

public class v {
    /** The map as text, one key=value per entry, e.g. "{&cd=Menu, &t=screenview}". */
    public static String a(Map<String, String> map) {
        return String.valueOf(map);
    }
}
