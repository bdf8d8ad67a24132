/*
 * Receives the campaign data passed to it and only writes one info line to the log under TAG; the
 * context is not used.
 */
package com.dorbevex.example;

import android.content.Context;
import android.util.Log;

import com.dorbevex.android.CustomRichCampaignBaseReceiver;

import java.util.HashMap;

/**
 * Gets the rich campaigns that are not displayed by the SDK, and shows what it got in the log.
 */
public class ExampleRichCampaignReceiver extends CustomRichCampaignBaseReceiver {

    public static final String TAG = "ExampleRichCampaign";

    @Override
    public void onRichCampaignDataReceived(Context context, String title, String url, HashMap<String, String> parameters) {
        // String concatenation prints a null title, url or parameters map as "null" and does not
        // throw.
        Log.i(TAG, "title=" + title + " url=" + url + " parameters=" + parameters);
    }
}
