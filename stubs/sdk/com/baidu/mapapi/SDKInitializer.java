// Stand-in for the Baidu map SDK initialiser (com.baidu.mapapi.SDKInitializer): nothing to load, only remembers the context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context;
    }
}
