/*
 * Holds one stream-test iteration. It repeats the HTTP transfer fields and adds playback timings,
 * per-resolution counts and a rating.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

public class StreamTestDto {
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
    /**
     * InitializedTime, LagsTime and LoadedTime are longs that start at zero. LagCounts is a count,
     * so it is kept apart from LagsTime.
     */
    public long InitializedTime = 0;
    public long LagsTime = 0;
    public long LoadedTime = 0;
    public long LagCounts = 0;
    /**
     * There are six ...ResolutionCount tallies, one per named resolution. Each starts at zero and
     * the class does not enforce any link between them.
     */
    public long SmallResolutionCount = 0;
    public long MediumResolutionCount = 0;
    public long LargeResolutionCount = 0;
    public long Hd720ResolutionCount = 0;
    public long Hd1080ResolutionCount = 0;
    public long HighResolutionCount = 0;
    /**
     * PerformanceRating is free text that stays null until set.
     */
    public String PerformanceRating = null;
}
