/*
 * Holds one ping iteration's packet counts for sent, received and lost, the minimum, average and
 * maximum round-trip times, jitter, and timing. Every number starts at zero.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

public class PingTestDto {
    public String CampaignId = null;
    public long EndTime = 0;
    public long Iteration = 0;
    public long Lost = 0;
    public long Received = 0;
    public long RTTAvg = 0;
    public long RTTMax = 0;
    public long RTTMin = 0;
    public long Jitter = 0;
    public long Sent = 0;
    public long StartTime = 0;
    public String Status = null;
    public String ExtraData = null;
}
