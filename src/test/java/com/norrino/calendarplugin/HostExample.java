/*
 * The context goes to each class's static setApplicationContext first, and the instances are then
 * built from the contexts the shadows kept. Downloads run in the background, and their results
 * come back through the (id, status) list that ShadowPlatformApi fills, which the download helper
 * polls.
 */
package com.norrino.calendarplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The start: does the host's part, as the app and the native core would, on input given with -D
 * properties, and prints each result on its own line. See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static String arg(String name) {
        // Returns null for a property that was not given, so the callers that split the value
        // would throw.
        return System.getProperty(name);
    }

    private static void download(PlatformApi api, boolean etag, int id) throws InterruptedException {
        // Counts the callbacks before the call, so the first entry at or past this index belongs
        // to this download.
        final int before = ShadowPlatformApi.callbacks.size();
        if (etag) {
            api.downloadDataWithETagCheck(arg("url"), arg("etagDest"), id);
        } else {
            api.downloadDataWithIfModifiedSinceCheck(arg("url"), arg("dest"), id);
        }
        // Idling the main looper runs the tasks posted to it, so a callback delivered there can be
        // recorded before the size is checked again.
        while (ShadowPlatformApi.callbacks.size() == before) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // callback[0] is the id passed in, and callback[1] is the status.
        final int[] callback = ShadowPlatformApi.callbacks.get(before);
        System.out.println("downloadCallback(" + callback[0] + ", " + callback[1] + ")");
    }

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        PlatformApi.setApplicationContext(app);
        Localization.setApplicationContext(app);
        final PlatformApi api = new PlatformApi(ShadowPlatformApi.context);
        final Localization localization = new Localization(ShadowLocalization.context);

        System.out.println("combinePath: " + api.combinePath(arg("dir"), arg("name")));
        System.out.println("combineCachePath: " + api.combineCachePath(arg("name")));
        System.out.println("combineTempPath: " + api.combineTempPath(arg("name")));
        System.out.println("combineContainerPath: " + api.combineContainerPath(arg("dir"), arg("name")));

        System.out.println("writeTextFile: " + api.writeTextFile(arg("file"), arg("text")));
        System.out.println("readTextFile: " + api.readTextFile(arg("file")));
        System.out.println("writeBinFile: " + api.writeBinFile(arg("binfile"), arg("bytes").getBytes("UTF-8")));
        System.out.println("readBinFile: " + Arrays.toString(api.readBinFile(arg("binfile"))));

        System.out.println("encodeUrl: " + api.encodeUrl(arg("encode")));
        System.out.println("readTextResource: " + api.readTextResource(arg("asset")));

        // Fields and values are comma-separated lists paired by position, written to and read back
        // from the same collection.
        final String[] fields = arg("fields").split(",");
        api.writePreferences(fields, arg("values").split(","), arg("collection"));
        System.out.println("readPreferences: " + Arrays.toString(api.readPreferences(fields, arg("collection"))));

        System.out.println("getTimeZoneOffset: " + api.getTimeZoneOffset(arg("timezone")));
        System.out.println("getLocalTimeZoneName: " + api.getLocalTimeZoneName());

        // Each form of check runs twice on the same destination, with ids 1 to 4, so the second
        // run of each shows how a repeat request against an existing file is reported.
        download(api, false, 1);
        download(api, false, 2);
        download(api, true, 3);
        download(api, true, 4);

        for (String key : arg("keys").split(",")) {
            System.out.println("localize " + key + ": " + localization.localize(key, arg("table")));
        }
    }
}
