/*
 * Does the same prefixing copy as the analytics a_2 class, using String.valueOf and concat. Each
 * key of the private map gets the prefix put in front of it in a new HashMap, and a null prefix
 * becomes the text "null".
 */
package com.google.android.gms.analytics.n;

import com.google.android.gms.analytics.v;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class c_2
{
    private Map<String, String> a = new HashMap();

    public final Map<String, String> a(String prefix)
    {
        HashMap result = new HashMap();
        Iterator iterator = this.a.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String start = String.valueOf(prefix);
            String key = String.valueOf((String)entry.getKey());
            String fullKey;
            if (key.length() != 0) {
                fullKey = start.concat(key);
            } else {
                // An empty key yields a new copy of the prefix, so the key equals the prefix
                // alone.
                fullKey = new String(start);
            }
            result.put(fullKey, entry.getValue());
        }
        return result;
    }

    @Override
    public String toString()
    {
        return v.a(this.a);
    }
}
