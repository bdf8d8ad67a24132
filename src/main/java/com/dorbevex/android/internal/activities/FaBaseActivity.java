/*
 * After the platform's onDestroy work, passes the destroyed activity to
 * CampaignService.campaignsStopped; both campaign activities inherit this unchanged.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;

import com.dorbevex.android.internal.service.CampaignService;

public class FaBaseActivity extends Activity {

    /**
     * Call superclass as well
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        CampaignService.campaignsStopped(this);
    }
}
