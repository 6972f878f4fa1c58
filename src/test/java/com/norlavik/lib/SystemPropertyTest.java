/*
 * These tests check how SystemProperty looks up texts, with the activity's native texts taking
 * precedence over the resource texts. They also check how typed app preferences fall back to the
 * caller's default.
 */
package com.norlavik.lib;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.HashMap;

public class SystemPropertyTest extends GameHost {

    @Test
    public void nativeTextsOverrideTheResourceTexts() {
        assertEquals("Notice", SystemProperty.getNativeText("notice_title"));
        assertFalse(SystemProperty._showDebugLog);

        activity.setNativeText("notice_title", "A");
        // A second value for the same key is ignored: the first one stays until clearNativeText.
        activity.setNativeText("notice_title", "B");
        assertEquals("A", SystemProperty.getNativeText("notice_title"));
        activity.clearNativeText();
        assertEquals("Notice", SystemProperty.getNativeText("notice_title"));

        activity.setNativeText("notice_ok", "X");
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("movie_quit", "Q");
        // The map replaces every earlier native text: notice_ok, set to "X" before, reads the
        // resource "OK" again.
        activity.setStringValues(values);
        assertEquals("Q", SystemProperty.getNativeText("movie_quit"));
        assertEquals("OK", SystemProperty.getNativeText("notice_ok"));
        // An unknown key gives an empty string, not null.
        assertEquals("", SystemProperty.getNativeText("no_such_text"));
    }

    @Test
    public void appPreferencesGiveTheDefaultForMissingKeysAndOtherTypes() {
        SystemProperty.setAppPreferences("level", 3);
        SystemProperty.setAppPreferences("name", "hero");
        assertEquals(3, SystemProperty.getAppPreferences("level", 0));
        assertEquals("hero", SystemProperty.getAppPreferences("name", ""));
        assertEquals(9, SystemProperty.getAppPreferences("missing", 9));
        // A stored value of another type than the default also gives the default: an int under
        // "level" read as a String returns "none".
        assertEquals("none", SystemProperty.getAppPreferences("level", "none"));
        assertEquals(5, SystemProperty.getAppPreferences("name", 5));
    }
}
