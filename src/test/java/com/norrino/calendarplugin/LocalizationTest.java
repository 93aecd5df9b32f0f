/*
 * Checks Localization's table lookup with the device locale set to German (Germany): a key is
 * looked up in the locale's table, then the language's, then English, and a missing key or table
 * yields the key itself.
 */
package com.norrino.calendarplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class LocalizationTest {

    private Localization localization;

    @Before
    public void setUp() {
        // The static handover must come first, because the instance is built from the context the
        // shadow kept.
        Localization.setApplicationContext(RuntimeEnvironment.getApplication());
        localization = new Localization(ShadowLocalization.context);
    }

    @Test
    public void fallsBackFromLocaleToLanguageToEnglish() {
        // de_DE_main is taken over de_main, de_week over en_week, and en_month is the only month table.
        assertEquals("Servus", localization.localize("hi"));
        assertEquals("Guten Morgen", localization.localize("good morning"));
        assertEquals("Tag", localization.localize("day", "week"));
        assertEquals("January", localization.localize("jan", "month"));
    }

    @Test
    public void missingKeyOrTableGivesKey() {
        assertEquals("absent", localization.localize("absent", "main"));
        assertEquals("hi", localization.localize("hi", "nowhere"));
    }
}
