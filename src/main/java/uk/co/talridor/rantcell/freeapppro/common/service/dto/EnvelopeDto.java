/*
 * Bundles the results of one campaign into a single container. It has one slot for each
 * test-result type and an array of campaign events. Every slot starts null, so an envelope can
 * carry any mix of filled results, and a reader must null-check each slot before use.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfDownloadTestDto;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfUploadTestDto;

public class EnvelopeDto {
    public CallTestDto CallTest = null;
    public SmsTestDto SmsTest = null;
    public DownloadTestDto DownloadTest = null;
    public UploadTestDto UploadTest = null;
    public HttpDownloadTestDto HttpDownloadTest = null;
    public HttpUploadTestDto HttpUploadTest = null;
    public PingTestDto PingTest = null;
    public StreamTestDto StreamTest = null;
    /**
     * Only the events slot is an array, so it can hold many events. Each other slot holds at most
     * one result.
     */
    public CampaignEventsDto[] CampaignEvents = null;
    public WebTestLoadingTestDto HttpWebTest=null;
    public IperfUploadTestDto IperfUploadTest=null;
    public IperfDownloadTestDto IperfDownloadTest=null;
}
