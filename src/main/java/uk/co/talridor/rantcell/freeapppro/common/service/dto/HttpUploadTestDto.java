/*
 * Holds one HTTP upload iteration's average and peak rates, byte and time totals, start and end
 * times, and status. It has the upload fields without DET and FSA.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

public class HttpUploadTestDto {
    public long AvgBps = 0;
    public String CampaignId = null;
    public long EndTime = 0;
    public long Iteration = 0;
    public long PeakBps = 0;
    public long StartTime = 0;
    public String Status = null;
    public long TotalBytes = 0;
    public long TotalTime = 0;
    public String ExtraData = null;
}
