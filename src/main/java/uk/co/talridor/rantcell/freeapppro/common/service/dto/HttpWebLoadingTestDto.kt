/*
 * Holds the mutable results of one HTTP web loading run, with timings and data size as Longs that
 * default to 0, and campaign, status and extra text nullable.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto

class HttpWebLoadingTestDto(
    @JvmField var CampaignId : String?=null,
    @JvmField var PageLoadingTime : Long=0,
    @JvmField var VisibleTime : Long=0,
    @JvmField var TotalLoadingTime : Long=0,
    @JvmField var Status : String?=null,
    @JvmField var StartTime : Long=0,
    @JvmField var EndTime : Long=0,
    @JvmField var ResponseTime : Long=0,
    @JvmField var Iteration : Long=0,
    @JvmField var TotalData : Long=0,
    @JvmField var ExtraData : String?=null
)
