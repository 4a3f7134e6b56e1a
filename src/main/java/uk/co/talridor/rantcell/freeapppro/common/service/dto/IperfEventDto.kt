/*
 * Mutable holder for one iperf event, with campaign, user, parameter, transfer, bit rate and
 * coordinate kept as nullable strings.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto

class IperfEventDto(
    var CampaignId : String?=null,
    var TestType : String?=null,
    var UserEmail : String?=null,
    var Iteration : Long=0,
    var TimeStamp : Long=0,
    var Param : String?=null,
    var TransferData : String?=null,
    var BitRate : String?=null,
    var Coordinate : String?=null,
)
