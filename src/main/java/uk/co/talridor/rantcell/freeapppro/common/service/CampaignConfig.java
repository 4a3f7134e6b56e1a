/*
 * Holds the settings of one test campaign: which tests run, such as call, ping, FTP, HTTP, SMS,
 * stream, web and iperf, and their parameters. It is passed between components as a Parcelable.
 * The constructor that takes a Context fills in defaults and reads MCC and MNC from the current
 * network operator. writeToParcel and the private Parcel constructor must stay in exactly the same
 * field order. hasTest decides whether a test type is configured by checking whether its key field
 * is non-null.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import uk.co.talridor.rantcell.freeapppro.common.R;

public class CampaignConfig implements Cloneable, Parcelable {

  /**
   * Used by Parcel and Intent extras to rebuild the config, as in CallTestService.startCampaign.
   */
  public static final Creator<CampaignConfig> CREATOR = new Creator() {
    public CampaignConfig createFromParcel(Parcel in) {
      return new CampaignConfig(in);
    }

    public CampaignConfig[] newArray(int size) {
      return new CampaignConfig[size];
    }
  };

  public String campaignName;
  public String apn;
  public int iterations;
  public int delay;
  public boolean hasPsCallTest;

  public String mcc;
  public String mnc;
  public String pingHost;
  public int pingPacketSize;

  //FTP variables
  public String ftpServer;
  public String ftpUser;
  public String ftpPassword;
  public boolean savePassword;
  public String ftpFilePath;
  public long ftpFileSize;
  public int ftpConnections;
  public long ftpStopTime;

  //HTTP variables
  public String httpServer;
  public String httpUploadServer;
  public String httpUser;
  public String httpPassword;
  public boolean httpsavePassword;
  public String httpFilePath;
  public long httpFileSize;
  public long httpStopTime;
  public int httpConnections;

  //Call variables
  public String phoneNumber;
  public int callDuration;

  //SMS variables
  public String smsPhoneNumber;
  public int smsWaitDuration;
  public long testStartTime;

  //stream variables
  public String streamUrl;
  public String streamRes;
  public long videoduration;

  public String nonstoptest;
  public long httpUploadFileSize;
  public boolean indoormap;


  public boolean isSsvModeSelected;
  public boolean isDefaultFTPServer;
  public boolean isSurveyTest;

  // web test variables
  public String webtestURL;

  //iperf variables
  public String iperfUrl;
  public boolean isUploadSelectedForIperf;
  public int iperfDuration;
  public boolean iperfIsUDPSelected;
  public String iperfBandwidth;
  public String iperfport;

  /**
   * Defaults: one iteration, a delay of 5, 32-byte pings, one HTTP connection, iperf port 50012,
   * and all test key fields null, so no test is configured yet. With a null context, mcc and mnc
   * stay null.
   */
  public CampaignConfig(Context ctx) {
    httpConnections = 1;
    this.mcc = null;
    this.mnc = null;
    this.streamRes = null;
    this.isDefaultFTPServer = true;
    this.isSsvModeSelected = false;
    this.isSurveyTest = false;

    this.iperfBandwidth = "";
    this.iperfport = "50012";

    this.iterations = 1;
    this.delay = 5;
    this.pingPacketSize = 32;
    this.httpConnections = 1;

    this.ftpStopTime = 0;
    this.httpStopTime = 0;

    if (ctx != null) {
      TelephonyManager telephone = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
      ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);


      // The operator string splits into its first three characters and the rest, e.g. "23410"
      // gives mcc "234" and mnc "10". A string shorter than three characters gives "" for both.
      String operator = telephone.getNetworkOperator();
      this.mcc = (operator != null && operator.length() >= 3) ? operator.substring(0, 3) : "";
      this.mnc = (operator != null && operator.length() >= 3) ? operator.substring(3) : "";

    }
  }

  /**
   * Reads fields in the order writeToParcel writes them. Fields that are not written, such as mcc,
   * mnc, testStartTime and indoormap, keep the values set above or the Java defaults.
   */
  private CampaignConfig(Parcel source) {
    this.httpConnections = 1;
    this.mcc = null;
    this.mnc = null;
    this.streamRes = null;
    this.isDefaultFTPServer = true;
    this.isSsvModeSelected = false;
    this.isSurveyTest = false;
    this.iperfBandwidth = "";
    this.iperfport = "50012";

    this.campaignName = source.readString();
    this.apn = source.readString();
    this.iterations = source.readInt();
    this.delay = source.readInt();
    this.hasPsCallTest = source.readByte() != 0;
    this.pingHost = source.readString();
    this.pingPacketSize = source.readInt();

    this.ftpServer = source.readString();
    this.ftpUser = source.readString();
    this.ftpPassword = source.readString();
    this.savePassword = source.readByte() != 0;
    this.ftpFilePath = source.readString();
    this.ftpFileSize = source.readLong();
    this.ftpConnections = source.readInt();
    this.ftpStopTime = source.readLong();


    this.httpServer = source.readString();
    this.httpUploadServer = source.readString();
    this.httpUser = source.readString();
    this.httpPassword = source.readString();
    this.httpsavePassword = source.readByte() != 0;
    this.httpFilePath = source.readString();
    this.httpFileSize = source.readLong();
    this.httpStopTime = source.readLong();

    // videoduration sits between httpStopTime and httpConnections here and in writeToParcel;
    // moving either side alone would shift every later field.
    this.videoduration = source.readLong();

    this.httpConnections = source.readInt();

    this.phoneNumber = source.readString();
    this.callDuration = source.readInt();

    this.smsPhoneNumber = source.readString();
    this.smsWaitDuration = source.readInt();

    this.streamUrl = source.readString();
    this.streamRes = source.readString();

    this.nonstoptest = source.readString();
    this.httpUploadFileSize = source.readLong();
    this.isSsvModeSelected = source.readByte() != 0;
    this.isDefaultFTPServer = source.readByte() != 0;
    this.isSurveyTest = source.readByte() != 0;

    this.webtestURL = source.readString();

    this.iperfUrl = source.readString();
    this.isUploadSelectedForIperf = source.readByte() != 0;
    this.iperfDuration = source.readInt();
    this.iperfIsUDPSelected = source.readByte() != 0;
    this.iperfBandwidth = source.readString();
    this.iperfport = source.readString();
  }

  /**
   * Shallow copy through Object.clone; CloneNotSupportedException cannot occur because the class
   * implements Cloneable.
   */
  public CampaignConfig clone() {
    try {
      return (CampaignConfig) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError();
    }
  }

  public int describeContents() {
    // 0 means the parcel holds no file descriptors.
    return 0;
  }

  /**
   * Booleans are written as one byte each (1 or 0) and read back as byte != 0. Any field added
   * here needs a matching read at the same position in the Parcel constructor.
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.campaignName);
    dest.writeString(this.apn);
    dest.writeInt(this.iterations);
    dest.writeInt(this.delay);
    dest.writeByte((byte) (this.hasPsCallTest ? 1 : 0));
    dest.writeString(this.pingHost);
    dest.writeInt(this.pingPacketSize);

    dest.writeString(this.ftpServer);
    dest.writeString(this.ftpUser);
    dest.writeString(this.ftpPassword);
    dest.writeByte((byte) (this.savePassword ? 1 : 0));
    dest.writeString(this.ftpFilePath);
    dest.writeLong(this.ftpFileSize);
    dest.writeInt(this.ftpConnections);
    dest.writeLong(this.ftpStopTime);

    dest.writeString(this.httpServer);
    dest.writeString(this.httpUploadServer);
    dest.writeString(this.httpUser);
    dest.writeString(this.httpPassword);
    dest.writeByte((byte) (this.httpsavePassword ? 1 : 0));
    dest.writeString(this.httpFilePath);
    dest.writeLong(this.httpFileSize);
    dest.writeLong(this.httpStopTime);

    dest.writeLong(this.videoduration);
    dest.writeInt(this.httpConnections);

    dest.writeString(this.phoneNumber);
    dest.writeInt(this.callDuration);

    dest.writeString(this.smsPhoneNumber);
    dest.writeInt(this.smsWaitDuration);

    dest.writeString(this.streamUrl);
    dest.writeString(this.streamRes);

    dest.writeString(this.nonstoptest);
    dest.writeLong(this.httpUploadFileSize);
    dest.writeByte((byte) (this.isSsvModeSelected ? 1 : 0));
    dest.writeByte((byte) (this.isDefaultFTPServer ? 1 : 0));
    dest.writeByte((byte) (this.isSurveyTest ? 1 : 0));

    dest.writeString(this.webtestURL);

    dest.writeString(this.iperfUrl);
    dest.writeByte((byte) (this.isUploadSelectedForIperf ? 1 : 0));
    dest.writeInt(this.iperfDuration);
    dest.writeByte((byte) (this.iperfIsUDPSelected ? 1 : 0));
    dest.writeString(this.iperfBandwidth);
    dest.writeString(this.iperfport);
  }

  /**
   * A test counts as configured when its key field is non-null; an empty string still counts.
   * SPEED_TEST is keyed on ftpServer and HTTPSPEED_TEST on httpServer.
   */
  public boolean hasTest(CampaignConfig.TestType type) {
    switch (type) {

      case CALL_TEST:
        return this.phoneNumber != null;
      case PING_TEST:
        return this.pingHost != null;
      case SPEED_TEST:
        return this.ftpServer != null;
      case HTTPSPEED_TEST:
        return this.httpServer != null;
      case SMS_TEST:
        return this.smsPhoneNumber != null;
      case STREAM_TEST:
        return this.streamUrl != null;
      case WEB_TEST:
        return this.webtestURL != null;
      case IPERF_TEST:
        return this.iperfUrl != null;

      default:
        return false;
    }
  }

  public static enum FailedTestType {
    PING_TEST_FAILED,
    SPEED_TEST_FAILED,
    CALL_TEST_FAILED,
    HTTPSPEED_TEST_FAILED,
    SMS_TEST_FAILED,
    STREAM_TEST_FAILED,
    WEB_TEST_FAILED,
    IPERF_TEST_FAILED;

    private FailedTestType() {
    }

    /**
     * Label lookup by ordinal, so the constant order must match the failedtesttype string array;
     * reordering or inserting constants changes which label is shown.
     */
    public String toString(Context ctx) {
      return ctx.getResources().getStringArray(R.array.failedtesttype)[this.ordinal()];
    }
  }

  public static enum TestType {
    PING_TEST,
    SPEED_TEST,
    CALL_TEST,
    HTTPSPEED_TEST,
    SMS_TEST,
    STREAM_TEST,
    WEB_TEST,
    IPERF_TEST;

    private TestType() {
    }

    /**
     * Label lookup by ordinal, so the constant order must match the testtype string array;
     * validate in ContinuosTest also iterates these constants.
     */
    public String toString(Context ctx) {
      return ctx.getResources().getStringArray(R.array.testtype)[this.ordinal()];
    }
  }
}
