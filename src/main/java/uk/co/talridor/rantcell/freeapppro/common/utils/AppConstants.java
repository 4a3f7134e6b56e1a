/*
 * Holds shared constants that other classes read, either as preference key names or as fixed
 * default values; the class has no methods and no state. In the code shown here, only
 * IS_CUSTOM_UUID_ENABLED and CUSTOM_UUID are read, by AppDetails, as keys passed to
 * ApplicationSettings.getPref. Every field except RUN_COUNT and DATA_CONNECTED is a compile-time
 * constant. Java copies those values into each class that uses them, so a change here takes effect
 * only after those classes are recompiled.
 */
package uk.co.talridor.rantcell.freeapppro.common.utils;

public class AppConstants {
    //logs
  public   final static String LOGFREE="true";

  //below settings for logging.
    public static final String USER_NAME = "user_name";
    public static final String USER_EMAIL = "user_email";
    public static final int UID=0;
    public static final String COMPANY="company";
    public static final String SERVER_IP_ADDRESS ="ip_address";
    public static final String SERVER_URL="url_address" ;
    public static final String SECONDARY_SERVER_IP_ADDRESS ="secondary_ip";
    public static final String GET_PREVIOUS_APP_VERSION = "PreviouslyInstalledAppVersion";
    public static final String VERSION_IP_ADDRESS = "version_ip";


    //NON_REGISTERD USER

    public static final String ISP_IP="unknown";
    /**
     * Like ISP_IP above, a number of constants in this class hold plain values such as "unknown",
     * "null", "not" or "NO" rather than key-like names. Comparisons against them match only that
     * exact text.
     */
    public static final String ISP_CITY="unknown";
    public static final String SIGNUP="unknown";

    /**
     * AppDetails.createCustomUUIDIfSelected reads this key. When the flag below is true and this
     * key has a stored value, that value replaces the last five characters of the device ID.
     */
    public static final String CUSTOM_UUID = "CustomUUID";
    /**
     * This Boolean preference key is read with a default of false, so the custom UUID stays off
     * until true is stored under it.
     */
    public static final String IS_CUSTOM_UUID_ENABLED = "IsCustomUUIDIsSelected";



    //REGISTERD USER
    public static final String  IMEI_REGISTERED ="imei_registered";
    public static final String   EMAIL_REGISTERED="email_registered";
    public static final String   REGISTRATION_STATUS="resgistration_status";
    public static final String LOGIN_FAILED="login_failed";
    public static final String LOGIN_SUCCESS="login_success";
    public  static  final String  LATITUDE = "latitude";
    public  static final String   LONGITUDE ="longitude";



    //new regostration

    public static final String R_PLANNOT_CHOOSED ="Plan not choosed";
    public static final String R_LOGIN_FAILED="r_login_failed";
    public static final String R_EMAIL_REGISTERED="reg_email_registered";
    public static final String  R_IMEI_REGISTERED="reg_imei_registered";
    public static final String R_LOGIN_SUCCESS="r_login_success";
    public static final String R_LICENSE_ISSUE="license not matching";
    public static final String R_EMAIL_REG_INVALID="invalid";
    public static final String  R_DEVICELIMIT_CROSSED="false";


    public static final String RANDOM_STRING="random";
    public static final String DEFAULT_HTTP_WEB_URL  ="https://www.google.com";
    /**
     * This is the four-letter text "null", not a null reference, so a check such as value == null
     * never matches it. RUN_COUNT below, by contrast, really is null.
     */
    public static final String SMS_SENT_STATUS="null";

 //SMS_TEST_RUNNING
 public static final String    SMS_TEST_RUNNING = "not";
 public static final String   DEVIDEID_ADDED ="null";
    public  static final  String   DEVICE_TOKEN="device_token";
    public static final String DEVICE_ID = "null";


    public static final String DEVICENAME="device_name";
    public static final String   ServiceState="unknown";
    public static final String   ISP_REGION="unknown";
    public static final String   ISP_Country="unknown";
    public static final String   ISP="unknown";
    public static final  String   SAMPLING_INTERVAL="sampling_interval";
    /**
     * This is a real null reference typed as String. It is not a constant expression, so it is
     * read at run time instead of being copied into callers.
     */
    public static final  String     RUN_COUNT=null;
    public static final  String   CURRENT_TEST="DLY";
    public static final String ALLOWSHARE="no";
    public static final String CDMA="cdma";
    public static final String EXPORT_COUNT="exportcount";
    public static final String LAUNCHED="NO";

    //LOGIN_STATUS
public static final String LOGIN_STATUS="login_status";

    //schedulaes
    public static final String SUNDAY_SCHEDULE_LIST="ScheduleListArrayForSunday";
    public static final String  MONDAY_SCHEDULE_LIST="ScheduleListArrayForMonday";
    public static final String TUESDAY_SCHEDULE_LIST="ScheduleListArrayForTuesday";
    public static final String  WEDNESDAY_SCHEDULE_LIST="ScheduleListArrayForWednesday";
    public static final String  THURSDAY_SCHEDULE_LIST="ScheduleListArrayForThursday";
    public static final String   FRIDAY_SCHEDULE_LIST="ScheduleListArrayForFriday";
    public  static final String   SATURDAY_SCHEDULE_LIST="ScheduleListArrayForSaturday";
    public static final String CAN_SEND ="canSend";


    /**
     * This is a boxed Boolean set to null, so unboxing it into a boolean, as in if
     * (DATA_CONNECTED), throws NullPointerException.
     */
    public  static  final  Boolean DATA_CONNECTED=null;


    public static final String HANDOVER_VOICE_ALERT_FLAG="hand_over_enabled";


    public  static final  String S3_ACTIVE_FILE="s3ActiveFileDetails";
    public static final String S3_PASSIVE_FILE="s3PassiveFileDetails";
    public static final String S3_USER_FEEDBACK="s3UserFeedBackDetails";
    public  static  final  String S3_POOL_ID = "s3PoolIdDetails";
    public static final String S3_HOUR_DATA = "s3HourDataDetails";

    public static final String   IS_UPLOAD_ENABLED="UploadPref";


}
