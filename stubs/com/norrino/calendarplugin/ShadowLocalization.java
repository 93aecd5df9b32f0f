/*
 * Stand-in for the native calendar core's side of Localization: setApplicationContext keeps the
 * context it is handed, from which the core creates Localization.
 */
package com.norrino.calendarplugin;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Localization.class)
public class ShadowLocalization {

    public static Context context;

    @Implementation
    protected static void setApplicationContext(Context c) {
        context = c;
    }
}
