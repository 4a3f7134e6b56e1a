/*
 * Describes one stored campaign run (database name, start time, status, config), formats its time
 * for display and orders runs with the newest first.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.Context;
import android.text.format.DateUtils;

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;

public class CampaignItems implements Comparable<CampaignItems> {

    private final Context context;
    String dbName;
    long date;
    Database.TestStatus status;
    CampaignConfig config;

    public CampaignItems(Context context) {
        this.context = context;
    }

    public CampaignItems(Context context, String dbName, long date, Database.TestStatus status,
                         CampaignConfig config) {
        this.context = context;
        this.dbName = dbName;
        this.date = date;
        this.status = status;
        this.config = config;
    }

    public String getFormattedDate() {
        return DateUtils.formatDateTime(context, date,
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME |
                        DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Reads config.campaignName, so an item built with the one-argument constructor throws
     * NullPointerException here.
     */
    @Override
    public String toString() {
        return String.format("%s: %s; %s",
                dbName, config.campaignName, getFormattedDate());
    }
    /**
     * Sorts by date in descending order. An item dated 200 returns -1 against one dated 100, so it
     * sorts first, and equal dates return 0. equals and hashCode are not overridden, so sets and
     * list removals compare references.
     */
    @Override
    public int compareTo(CampaignItems other) {
        if (this.date > other.date)
            return(-1);
        else if (this.date < other.date)
            return(1);

        return(0);
    }
}
