/*
 * Records one stream-test sample at a timestamp for a campaign iteration. It holds the resolution,
 * test status, coordinate and DlByteRate, which starts at zero.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

public class StreamCampaignEventsDto {
    public String CampaignId = null;
    public String StreamResolution = null;
    public long TimeStamp = 0;
    public String TestStatus = null;
    public String Coordinate = null;
    public long Iteration = 0;
    public long DlByteRate = 0;
    public String TestType = null;
    public String UserEmail = null;
}
