/*
 * Holds one SMS-test iteration's timing, with separate sent and received times and statuses.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler;

public class SmsTestDto {
    public String CampaignId = null;
    public long Duration = 0;
    public long EndTime = 0;
    public long Iteration = 0;
    public long StartTime = 0;
    public long SentTime = 0;
    public long ReceivedTime = 0;

    public String SentStatus = null;
    public String ReceivedStatus = null;
    /**
     * Status uses ProgressHandler.SmsResult rather than a String, unlike the other test DTOs. This
     * makes the class depend on that nested type.
     */
    public ProgressHandler.SmsResult Status = null;
    public String ExtraData = null;

}
