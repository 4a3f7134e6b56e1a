/*
 * Links a device's id and model to a user mail and an AppGCMId; each field starts at null.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

public class DeviceInfoDto {
    public String DeviceId = null;
    public String ModelInfo = null;
    public String UserMail = null;
    public String AppGCMId = null;
}
