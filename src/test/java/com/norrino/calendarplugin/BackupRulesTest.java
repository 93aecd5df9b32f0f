/*
 * Checks under Robolectric that the backup_rules XML resource has full-backup-content as its root
 * element, and that the app's manifest points fullBackupContent at that same resource.
 */
package com.norrino.calendarplugin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.norrino.StarWalk2Free.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {

    @Test
    public void manifestNamesTheBackupRules() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final XmlResourceParser parser = app.getResources().getXml(R.xml.backup_rules);
        // Skips START_DOCUMENT and any other events before the first element, so getName reads the
        // root tag.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        assertEquals("full-backup-content", parser.getName());
        assertEquals(R.xml.backup_rules, app.getApplicationInfo().fullBackupContent);
    }
}
