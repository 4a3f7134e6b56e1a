/*
 * Records one named parameter value, taken at a timestamp and coordinate, for one iteration of a
 * campaign. Param and Value form a name/value pair, and both stay null until set.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

public class CampaignEventsDto {
    public String CampaignId = null;
    public String Param = null;
    public long TimeStamp = 0;
    public String Value = null;
    public String Coordinate = null;
    public long Iteration = 0;
    public String TestType = null;
    public String UserEmail = null;
}
