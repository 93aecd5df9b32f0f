/*
 * Stand-in for the native calendar core's side of PlatformApi. Its static methods stand for the
 * native ones: setApplicationContext keeps the context it is handed, and downloadCallback records
 * each (id, status) pair it receives, in order, for the example and the tests to read.
 */
package com.norrino.calendarplugin;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PlatformApi.class)
public class ShadowPlatformApi {

    public static Context context;
    public static final List<int[]> callbacks = new ArrayList<>();

    @Implementation
    protected static void setApplicationContext(Context c) {
        context = c;
    }

    @Implementation
    protected static void downloadCallback(int callbackId, int status) {
        callbacks.add(new int[] {callbackId, status});
    }
}
