/*
 * Stand-in for Google's Places SDK entry point com.google.android.libraries.places.api.Places (the served
 * versions lack this API): there is no Places service here, so initialising only records the API key.
 * Written from this app's calls.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static String sApiKey;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static boolean isInitialized() {
        return sApiKey != null;
    }
}
