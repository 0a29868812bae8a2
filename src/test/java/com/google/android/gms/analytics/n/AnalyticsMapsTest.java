/*
 * Fills the private map field "a" of a_2 and c_2 by reflection, then checks the map that a(String)
 * returns, the object's toString and, for b_2, that a() throws NullPointerException. Each test
 * builds its own object, so no stored state passes from one test to the next.
 */
package com.google.android.gms.analytics.n;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AnalyticsMapsTest {
    /** The private map "a" that both classes keep, filled here since they have no setter. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> stored(Object owner) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not inherited.
        Field field = owner.getClass().getDeclaredField("a");
        field.setAccessible(true);
        return (Map<String, String>) field.get(owner);
    }

    @Test
    public void a2GivesPrefixedCopyAndListsEntries() throws Exception {
        a_2 maps = new a_2();
        stored(maps).put("cd", "Menu");
        Map<String, String> copy = maps.a("&");
        assertEquals(Collections.singletonMap("&cd", "Menu"), copy);
        // Clearing the returned map and then reading the stored one shows that the two are
        // separate maps.
        copy.clear();
        assertEquals(Collections.singletonMap("cd", "Menu"), stored(maps));
        assertEquals("{cd=Menu}", maps.toString());
    }

    @Test
    public void c2GivesPrefixedCopyAndListsEntries() throws Exception {
        c_2 maps = new c_2();
        stored(maps).put("cd", "Menu");
        stored(maps).put("", "All");
        Map<String, String> expected = new HashMap<>();
        expected.put("&cd", "Menu");
        expected.put("&", "All");
        assertEquals(expected, maps.a("&"));
        // A null prefix is expected to give the key "nullcd", the text that Java string
        // concatenation makes of null followed by "cd".
        assertEquals("Menu", maps.a(null).get("nullcd"));
        // Both calls to a leave the stored map with its two entries.
        assertEquals(2, stored(maps).size());
        assertEquals(stored(maps).toString(), maps.toString());
    }

    @Test(expected = NullPointerException.class)
    public void b2Throws() {
        new b_2().a();
    }
}
