/*
 * Declares one public final method, a(), typed to return a map of strings to strings.
 */
package com.google.android.gms.analytics.n;

import java.util.Map;

public class b_2
{
    public final Map<String, String> a()
    {
        throw null;
    }
}
