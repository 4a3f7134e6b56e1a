/*
 * Holds the result of one download-test iteration: average and peak rates, total bytes and time,
 * start and end times, and status. DET and FSA are extra strings that start at null.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

public class DownloadTestDto {
    public long AvgBps = 0;
    public String CampaignId = null;
    public long EndTime = 0;
    public long Iteration = 0;
    public long PeakBps = 0;
    public long StartTime = 0;
    public String DET = null;
    public String FSA = null;
    public String Status = null;
    public long TotalBytes = 0;
    public long TotalTime = 0;
    public String ExtraData = null;
}
