/*
 * Carries a user mail and password in public String fields, both null until set.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.dto;

public class UserInfoDto {
    public String Password = null;
    public String UserMail = null;
}
