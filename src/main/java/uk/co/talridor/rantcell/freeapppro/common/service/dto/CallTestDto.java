/*
 * Holds the outcome of one call-test iteration in public mutable fields; numbers start at zero and
 * text fields at null.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

public class CallTestDto {
    public String CampaignId = null;
    public long Duration = 0;
    public long EndTime = 0;
    public long Iteration = 0;
    public long SetupTime = 0;
    public long StartTime = 0;
    public String Status = null;
    public String ExtraData = null;
}
