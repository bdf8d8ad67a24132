/*
 * Opens a rich campaign's URL in a full-window WebView with an X button that closes it. getIntent
 * targets the handler the campaign names for display and fills the URL, title and campaign
 * identifier extras. onCreate reads back only the URL, builds the layout in code and loads the
 * page.
 */
package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.object.campaigns.RichCampaign;

public class RichCampaignActivity extends FaBaseActivity {

    public static final String FA_DELEGATE = "FADelegate";
    public static final String FA_SDK = "FASDK";

    private static final String TAG = RichCampaignActivity.class.getName();

    public static final Intent getIntent(Context context, RichCampaign campaign) {
        Intent intent = new Intent(campaign.getIntentTargetHandlerForDisplay(context));

        fillIntentExtras(intent, campaign);

        return intent;
    }

    /**
     * Public so a caller can put the same three extras on an intent it built elsewhere.
     */
    public static final void fillIntentExtras(Intent intent, RichCampaign campaign) {
        intent.putExtra(DorbeVex.EXTRA_FA_URL, campaign.getUrl());
        intent.putExtra(DorbeVex.EXTRA_FA_TITLE, campaign.getTitle());
        intent.putExtra(DorbeVex.EXTRA_FA_CAMPAIGN_ID, campaign.getIdentifier());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since the platform rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Intent intent = getIntent();
        final String url = intent.getStringExtra(DorbeVex.EXTRA_FA_URL);

        RelativeLayout overallLayout = new RelativeLayout(this);
        overallLayout.setBackgroundColor(Color.WHITE);
        // Create webview for displaying web page
        WebView webView = new WebView(this);
        // Returning true after loading the link in the same view keeps followed links inside this
        // WebView instead of handing them to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        overallLayout.addView(webView);

        //Create close button
        Button closeButton = new Button(this);
        // The button wraps its text and is pinned to the parent's right edge. With no vertical
        // rule it sits at the top, giving the top-right corner.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                  RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The button is added after the WebView so it is drawn on top of it.
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeButton.setLayoutParams(rl);
        closeButton.setTypeface(Typeface.DEFAULT_BOLD);
        closeButton.setText("X");
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View theButton){
                // Closing the page finishes the activity, which then runs the inherited onDestroy
                // call to CampaignService.
                finish();
            }
        });
        overallLayout.addView(closeButton);


        setContentView(overallLayout);
        // The page starts loading only after the views are attached.
        webView.loadUrl(url);
    }
}
