/*
 * Keeps an in-memory list of the current campaigns and the app launch count, and decides which
 * campaigns trigger or get canceled. loadCampaigns, or setCampaigns with setAppLaunchCount, must
 * run first, since every other method walks the campaigns list. Logged events feed two paths:
 * incrementEventCountForLog bumps counters on matching trigger-event configurations, and
 * trigUnlessEventForLog flags matching unless events of triggered campaigns.
 * processTriggeredCampaigns and processCanceledCampaigns then read those states through each
 * campaign, write any change back to the Database and log it.
 */
package com.dorbevex.android.internal.campaign;

import android.location.Location;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.storage.Database;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class dealing with the campaign triggering mechanism.
 *
 */

public class CampaignTriggerManager {

    private final Database database;
    /**
     * Null until loadCampaigns or setCampaigns runs; the campaign objects are changed in place and
     * saved back one by one.
     */
    private List<Campaign> campaigns;
    private LogManager logManager;

    /**
     * Snapshot taken at load time; it is not refreshed until loadCampaigns runs again.
     */
    private int appLaunchCount;

    public CampaignTriggerManager(Database database) {
        this.database = database;
        this.logManager = Hub.getLogManager();
    }

    public void loadCampaigns() {
        /*
         * Load campaigns from database.
         */
        campaigns = database.getCurrentCampaigns(true);
        // Read together with the campaigns, so trigger checks compare against the count at load
        // time.
        appLaunchCount = Configuration.getAppLaunchCount();
    }

    /**
     * @return list of all geofences which might trigger campaigns.
     */
    public List<Geofence> getAllGeofencingAreas() {
        // Geofences of every loaded campaign in list order; duplicates between campaigns are kept.
        final List<Geofence> geofencingAreas = new ArrayList<Geofence>();

        for (final Campaign campaign : campaigns) {
            geofencingAreas.addAll(campaign.getAllGeofences());
        }

        return geofencingAreas;
    }

    /**
     * An untriggered campaign whose shouldTrigger is true is logged, marked, saved and returned.
     * Once triggered, a one-time campaign is skipped on later calls. An every-time campaign is
     * checked again and returned on each call where shouldTrigger holds.
     */
    public List<Campaign> processTriggeredCampaigns(final Location location) {
        final List<Campaign> triggeredCampaigns = new ArrayList<Campaign>();

        for (final Campaign campaign : campaigns) {
            final boolean currentCampaignIsTriggered = campaign.isTriggered();

            if (currentCampaignIsTriggered && !campaign.isEveryTime()) {
                //already triggered and not meant to be displayed every time
                continue;
            }

            final boolean shouldTrigger = campaign.shouldTrigger(location, appLaunchCount);

            if (shouldTrigger) {
                // A fresh trigger is always logged; a campaign that was already triggered is
                // logged again only when it is marked canceled.
                if (!currentCampaignIsTriggered || campaign.isCanceled()) {
                    logManager.log(3, Name.AUTO_TRIGGER_REACHED, new Details(campaign.getIdentifier()));
                }

                campaign.setTriggered(true);
                // Saved on every trigger, including repeats where the flag was already true.
                database.updateCampaign(campaign);

                triggeredCampaigns.add(campaign);
            }
        }

        return triggeredCampaigns;
    }

    public List<Campaign> processCanceledCampaigns() {
        final List<Campaign> canceledCampaigns = new ArrayList<Campaign>();

        for (Campaign campaign : campaigns) {
            /*
             * If not already triggered, the "trigUnlessEvent" condition are ignored.
             * If already canceled, no need to reevaluate the "trigUnlessEvent" condition.
             */
            if (campaign.isTriggered() && !campaign.isCanceled()) {
                final boolean shouldCancel = campaign.shouldCancel();

                // The canceled flag is set and saved here and never cleared in this class, so
                // later calls skip this campaign.
                if (shouldCancel) {
                    campaign.setCanceled(true);

                    database.updateCampaign(campaign);
                    canceledCampaigns.add(campaign);

                    logManager.log(3, Name.AUTO_UNLESS_CONDITION_REACHED, new Details(campaign.getIdentifier()));
                }
            }
        }

        return canceledCampaigns;
    }

    /**
     * A null log or one with no name is ignored. Otherwise each trigger-event configuration of
     * every loaded campaign, triggered or not, is tested against it.
     */
    public void incrementEventCountForLog(final Log log, final Location currentLocation) {
        if (log == null || log.getName() == null) {
            return;
        }

        final List<CampaignTriggerEventConf> events = getCampaignTriggerEventConfList(); // all events are computed, the filter check the event only

        for (final CampaignTriggerEventConf event : events) {
            incrementEventCountForLogIfNecessary(log, event, currentLocation);
        }
    }

    public void trigUnlessEventForLog(final Log log, final Location currentLocation) {
        if (log == null || log.getName() == null) {
            return;
        }

        // Only triggered campaigns contribute unless events, so a log cannot flag the unless
        // events of a campaign that has not triggered yet.
        final List<CampaignTriggerEvent> events = getCampaignTriggerUnlessEventList(appLaunchCount);

        for (final CampaignTriggerEvent event : events) // all events are computed
        {
            trigUnlessEventForLogIfNecessary(log, event, currentLocation);
        }
    }

    /**
     * @return list of CampaignTriggerEventConf for all running campaigns
     */
    public List<CampaignTriggerEventConf> getCampaignTriggerEventConfList() {
        final List<CampaignTriggerEventConf> campaignTriggerEventConfList = new ArrayList<CampaignTriggerEventConf>();

        for (final Campaign campaign : campaigns) {
            final List<CampaignTriggerEventConf> events = campaign.getAllTriggerEventConfs();
            if (events != null) {
                campaignTriggerEventConfList.addAll(events);
            }
        }

        return campaignTriggerEventConfList;
    }

    /**
     * @return list of CampaignTriggerEvents for all triggered, to be canceled campaigns.
     */
    public List<CampaignTriggerEvent> getCampaignTriggerUnlessEventList(int appLaunchCount) {
        final List<CampaignTriggerEvent> campaignTriggerUnlessEventList = new ArrayList<CampaignTriggerEvent>();

        for (final Campaign campaign : campaigns) {
            if (campaign.isTriggered()) {
                final List<CampaignTriggerEvent> events = campaign.getAllUnlessEvents();

                if (events != null) {
                    campaignTriggerUnlessEventList.addAll(events);
                }
            }
        }

        return campaignTriggerUnlessEventList;
    }

    /**
     * Each matching log adds one and saves at once; for example, a stored count of 2 becomes 3. A
     * configuration with no event is skipped.
     */
    public void incrementEventCountForLogIfNecessary(Log log, CampaignTriggerEventConf eventConf, Location currentLocation) {
        final CampaignTriggerEvent event = eventConf.getEvent();

        if (event != null && event.isTriggeredByLog(log, currentLocation)) {
            eventConf.setCount(eventConf.getCount() + 1);

            database.updateCampaignEventConf(eventConf);
        }
    }

    /**
     * The flag is only ever set to true here and saved; nothing in this class clears it.
     */
    public void trigUnlessEventForLogIfNecessary(Log log, CampaignTriggerEvent unlessEvent, Location currentLocation) {
        if (unlessEvent != null && unlessEvent.isTriggeredByLog(log, currentLocation)) {
            unlessEvent.setUnlessEventTriggered(true);

            database.updateCampaignEvent(unlessEvent);
        }
    }

    /**
     * Setters let a caller supply the campaigns, log manager and launch count directly instead of
     * through loadCampaigns and Hub.
     */
    public void setCampaigns(List<Campaign> campaigns) {
        this.campaigns = campaigns;
    }

    public void setLogManager(LogManager logManager) {
        this.logManager = logManager;
    }

    public void setAppLaunchCount(int appLaunchCount) {
        this.appLaunchCount = appLaunchCount;
    }
}
