/*
 * Shows a stored campaign as one or more modal AlertDialogs hosted by this activity. getIntent
 * puts only the campaign's database id into the intent. onCreate reads that id back and takes the
 * Database from Hub, and the first onPostResume loads the campaign and dispatches on its type. A
 * ClassicCampaign gets one dialog with a dismiss button plus its own buttons. An
 * EvaluationCampaign gets a first dialog whose positive or negative answer opens a second one.
 * Each button that ends the flow logs the campaign identifier with a button identifier through the
 * Hub log manager and then finishes the activity.
 */
package com.dorbevex.android.internal.activities;

import android.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.ClassicCampaign;
import com.dorbevex.android.internal.object.campaigns.EvaluationCampaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.lang.reflect.Field;
import java.util.List;

public class DialogActivity extends FaBaseActivity {

    private static final String TAG = DialogActivity.class.getName();

    /**
     * Key shared by getIntent, which writes the id, and onCreate, which reads it back.
     */
    private static final String EXTRA_CAMPAIGN_DATABASE_ID = "EXTRA_CAMPAIGN_DATABASE_ID";
    private static final String DISMISS_BUTTON = "FACancelBtn";
    private static final String POS_BUTTON = "FAPosBtn";
    private static final String NEG_BUTTON = "FANegBtn";
    private static final String CANCEL_BUTTON = "FACancelBtn";
    private static final String RATE_BUTTON = "FARateBtn";

    private long campaignDatabaseId;
    /**
     * Stays null until onPostResume loads a campaign; a non-null value marks that the dialogs were
     * already built.
     */
    private Campaign campaign;
    private Database database;

    /**
     * Only the database id goes into the intent. The campaign itself is read from the database in
     * the first onPostResume.
     */
    public static Intent getIntent(Context context, long campaignDatabaseId) {
        final Intent intent = new Intent(context, DialogActivity.class);

        intent.putExtra(EXTRA_CAMPAIGN_DATABASE_ID, campaignDatabaseId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme field is looked up by reflection and may be absent on a given platform. Any
        // exception is caught, so the activity still opens with its default theme.
        try {
            setTheme(getHoloDialogTheme());
        } catch (Exception e) {
            Ln.e(TAG, "cannot set app theme", e);
        }

        // getIntent() here is Activity's own no-argument method, not the static overload above.
        // Bundle.getLong gives 0 when the key is absent, so 0 is then the id looked up.
        campaignDatabaseId = getIntent().getExtras().getLong(EXTRA_CAMPAIGN_DATABASE_ID);
        database = Hub.getDatabase();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // This runs on every resume. The dialogs built on the first one stay shown, so a return to
        // the foreground builds no new one.
        if (campaign != null) {
            return;
        }
        // A missing row ends the activity at once, before any dialog exists.
        campaign = database.getCampaign(campaignDatabaseId);
        if (campaign == null) {
            Ln.e(TAG, "No campaign for id : " + campaignDatabaseId);
            finish();
            return;
        }

        handleCampaign(campaign);
    }

    /**
     * Only the two known subtypes get a dialog; any other campaign is passed to Ln.e and no dialog
     * is built.
     */
    private void handleCampaign(Campaign campaign) {
        if (campaign instanceof ClassicCampaign) {
            handleClassicCampaign((ClassicCampaign) campaign);
        } else if (campaign instanceof EvaluationCampaign) {
            handleEvaluationCampaign((EvaluationCampaign) campaign);
        } else {
            Ln.e(TAG, "Campaign not from Classic or evaluation type : " + campaign);
        }
    }

    private void handleClassicCampaign(final ClassicCampaign campaign) {
        launchDialog(campaign);
    }

    private void launchDialog(final ClassicCampaign campaign) {
        final AlertDialog.Builder dialogBuilder = getDialogBuilder();

        dialogBuilder.setTitle(campaign.getTitle());
        dialogBuilder.setMessage(campaign.getText());
        // The neutral button is always present and logs the fixed CANCEL_BUTTON identifier rather
        // than a campaign button's own identifier.
        dialogBuilder.setNeutralButton(campaign.getDismissButtonText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Hub.getLogManager().log(3, Name.AUTO_DISMIS_CLASSIC_CAMPAIGN,
                          new Details(campaign.getIdentifier(), CANCEL_BUTTON));
                finish();
            }
        });

        List<CampaignButton> campaignButtons = campaign.getCampaignButtons();
        if (campaignButtons != null) {
            // AlertDialog.Builder holds one positive and one negative slot, so a later button of
            // the same kind replaces an earlier one. For buttons A positive, B negative, C
            // positive, the dialog shows C and B.
            for (final CampaignButton button : campaignButtons) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button's action runs with this activity as context before the click
                        // is logged and the activity finishes.
                        button.doAction(DialogActivity.this);
                        Hub.getLogManager().log(3, Name.AUTO_DISMIS_CLASSIC_CAMPAIGN,
                                  new Details(campaign.getIdentifier(), button.getIdentifier()));

                        finish();
                    }
                };

                if (button.isPositive()) {
                    dialogBuilder.setPositiveButton(button.getText(), listener);
                } else {
                    dialogBuilder.setNegativeButton(button.getText(), listener);
                }
            }
        }

        // Not cancelable: the back key and outside touches don't close the dialog, so only a
        // button ends it, and each button finishes the activity.
        dialogBuilder.setCancelable(false);
        dialogBuilder.create().show();
    }

    /**
     * Two-step flow. The global dialog's neutral button finishes directly, and its positive button
     * opens a follow-up with dismiss and rate buttons. Its negative button opens a follow-up with
     * only a dismiss button.
     */
    private void handleEvaluationCampaign(final EvaluationCampaign campaign) {
        final AlertDialog.Builder globalDialogBuilder = getDialogBuilder();
        globalDialogBuilder.setTitle(campaign.getGlobalTitle());
        globalDialogBuilder.setMessage(campaign.getGlobalContents());
        globalDialogBuilder.setNeutralButton(campaign.getGlobalDismiss(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Hub.getLogManager().log(3, Name.AUTO_DISMIS_CONVER_CAMPAIGN_GLOBAL, new Details(campaign.getIdentifier(), CANCEL_BUTTON));
                finish();
            }
        });
        globalDialogBuilder.setPositiveButton(campaign.getGlobalPos(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Hub.getLogManager().log(3, Name.AUTO_DISMIS_CONVER_CAMPAIGN_GLOBAL, new Details(campaign.getIdentifier(), POS_BUTTON));
                // The global dialog is closed by hand before the follow-up is shown. The activity
                // is not finished, so it stays open to host the second dialog.
                dialog.dismiss(); //dismiss previous popup

                AlertDialog.Builder positiveDialogBuilder = getDialogBuilder();
                positiveDialogBuilder.setTitle(campaign.getPosTitle());
                positiveDialogBuilder.setMessage(campaign.getPosContents());
                positiveDialogBuilder.setNeutralButton(campaign.getPosDismiss(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Hub.getLogManager().log(3, Name.AUTO_DISMIS_CONVER_CAMPAIGN_POS, new Details(campaign.getIdentifier(), CANCEL_BUTTON));
                        finish();
                    }
                });
                positiveDialogBuilder.setPositiveButton(campaign.getPosRate(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Hub.getLogManager().log(3, Name.AUTO_DISMIS_CONVER_CAMPAIGN_POS, new Details(campaign.getIdentifier(), RATE_BUTTON));
                        // The rate page is opened first; finish then closes this activity, leaving
                        // the store page in front.
                        startStoreRatePage();
                        finish();
                    }
                });

                positiveDialogBuilder.setCancelable(false);
                Dialog positiveDialog = positiveDialogBuilder.create();
                positiveDialog.show();
            }
        });
        globalDialogBuilder.setNegativeButton(campaign.getGlobalNeg(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Hub.getLogManager().log(3, Name.AUTO_DISMIS_CONVER_CAMPAIGN_GLOBAL, new Details(campaign.getIdentifier(), NEG_BUTTON));
                dialog.dismiss(); //dismiss previous popup

                AlertDialog.Builder negativeDialogBuilder = getDialogBuilder();
                negativeDialogBuilder.setTitle(campaign.getNegTitle());
                negativeDialogBuilder.setMessage(campaign.getNegContents());
                negativeDialogBuilder.setNeutralButton(campaign.getNegDismiss(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Hub.getLogManager().log(3, Name.AUTO_DISMIS_CONVER_CAMPAIGN_NEG, new Details(campaign.getIdentifier(), CANCEL_BUTTON));
                        finish();
                    }
                });

                // Like the first dialog, the follow-up can only be closed by its button, which
                // also finishes the activity.
                negativeDialogBuilder.setCancelable(false);
                Dialog negativeDialog = negativeDialogBuilder.create();
                negativeDialog.show();
            }
        });

        globalDialogBuilder.setCancelable(false);
        Dialog globalDialog = globalDialogBuilder.create();
        globalDialog.show();
    }

    /**
     * Tries the store app's market scheme for this app's package first. When no installed app
     * handles it, ActivityNotFoundException is caught and the same details page is opened as a
     * Play Store web address.
     */
    public void startStoreRatePage() {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * A fresh builder bound to this activity serves each dialog, so a follow-up dialog starts with
     * no title, text or buttons from the first.
     */
    private final AlertDialog.Builder getDialogBuilder() {
        return new AlertDialog.Builder(this);
    }

    /**
     * Reads Theme_Holo_Light_Panel from the platform's android.R.style by name; the field is
     * static, so get takes null. NoSuchFieldException or IllegalAccessException reach onCreate,
     * which catches them.
     */
    private int getHoloDialogTheme() throws NoSuchFieldException, IllegalAccessException {

        Field field = R.style.class.getDeclaredField("Theme_Holo_Light_Panel");

        return (Integer) field.get(null);
    }

}
