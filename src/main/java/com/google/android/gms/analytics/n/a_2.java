/*
 * Holds a private string map and returns prefixed copies of it: a(prefix) builds a new HashMap in
 * which prefix "p" and key "k" become key "pk", leaving the stored map unchanged, and toString
 * passes the map to v.a.
 */
package com.google.android.gms.analytics.n;

import com.google.android.gms.analytics.v;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class a_2 {
    private Map<String, String> a = new HashMap<>();

    public final Map<String, String> a(String prefix) {
        HashMap<String, String> result = new HashMap<String, String>();
        Iterator<Entry<String, String>> iterator = this.a.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            result.put(prefix + entry.getKey(), entry.getValue());
        }
        return result;
    }

    @Override
    public String toString() {
        return v.a(this.a);
    }
}
