package com.dorbevex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;

/**
 * Subclass this to receive the title, URL and custom parameters of a rich campaign broadcast.
 */
public abstract class CustomRichCampaignBaseReceiver extends BroadcastReceiver  {

	public CustomRichCampaignBaseReceiver() {
	}

    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent intent) {

        // The receiver can run before any Activity has called init. A failed init is only logged,
        // and the broadcast is still delivered.
        DorbeVex.initIfNecessary(context);
        Ln.d("BROADCAST_RICH_CAMPAIGN_DATA", "Broadcast received");

        String title = intent.getStringExtra(DorbeVex.EXTRA_FA_TITLE);
        String url = intent.getStringExtra(DorbeVex.EXTRA_FA_URL);
        // The cast is unchecked. A missing extra comes back as null, so title, url and parameters
        // can each reach the subclass as null.
        HashMap<String, String> customBundle = (HashMap<String, String>) intent.getSerializableExtra(DorbeVex.EXTRA_FA_CUSTOM_PARAMS);
        
        onRichCampaignDataReceived(context, title, url, customBundle);
    }

    /**
     * Called when the Broadcast is received with the title, url and the parameters.
     * @param context the current context
     * @param title the title chosen for this <i>rich push</i> campaign from the online-platform
     * @param url the URL chosen for this <i>rich push</i> campaign from the online-platform
     * @param parameters the additional parameters chosen for this <i>rich push</i> campaign from the online-platform
     */
    public abstract void onRichCampaignDataReceived(Context context, String title, String url, HashMap<String, String> parameters);
}
