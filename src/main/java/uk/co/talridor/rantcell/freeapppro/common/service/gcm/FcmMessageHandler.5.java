package uk.co.talridor.rantcell.freeapppro.common.service.gcm;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;
import androidx.preference.PreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

/**
 * Reads the incoming FCM message extras into the 2G fields and builds the
 * CampaignConfig from them.
 */
public class FcmMessageHandler extends FirebaseMessagingService implements ServiceConnection {
    private CampaignConfig m2gConfig;
    static String inComingCampaignName;
    String inComingIterations;
    String inComingNonStopTest2g;
    String inComingDelay;
    String inComingPingHost2g;
    String inComingPingPacketSize2g;
    String inComingFtpServer2g, inComingFtpUser2g, inComingFtpPassword2g, inComingSavePassword2g;
    String inComingFtpConnections2g;
    String inComingUploadFileSize2g;
    String inComingFtpStopTime2g;
    String inComingFtpFileSize2g;
    String inComingCallDuration2g;
    String inComingSmsDuration2g,inComingSmsPhoneNumber2g;
    String inComingFtpFilePath2g;
    String inComingPhoneNumber2g;
    String inComingHttpDownloadFileSize2g;
    String inComingHttpUploadFileSize2g;
    String inComingHttpUrl2g;
    String inComingWebUrl2g;
    String inComingHttpConnections2g;
    String inComingHttpStopTime2g;
    String inComingStreamUrl2g;
    String inComingStreamRes2g;
    String inComingIperfUrl2g;
    String inComingIperfPort2g;
    String inComingIperfDuration2g;
    String inComingIperfBandwidth2g;
    String inComingIperfUploadSelected2g;
    String inComingIperfUDPTest2g;
    String nearestServerHttp;
    String IsDefaultNonYoutubeSelected2g;


    String DefaultServer="203.0.113.10";
    String SingaporeServer="203.0.113.11";
    String BrasilServer="203.0.113.12";
    String EuropeServer="203.0.113.13";
    String Ireland = "203.0.113.13";
    String OhioServer = "203.0.113.14";
    String LondonServer = "203.0.113.13";
    String AustraliaServer = "203.0.113.11";
    String NVirginiaServer = "203.0.113.15";

    /**
     * Copies the 2G test parameters from the intent extras into the fields and builds a
     * CampaignConfig from them. The fields keep the last message's values after return, and
     * inComingCampaignName is static, so it is shared across instances.
     */
    public CampaignConfig restoreContinuousTest2gConfig(Intent intent) {

        Bundle bundle = intent.getExtras();

        // Without extras, no config is built here, and the method returns whatever the previous
        // call stored in m2gConfig, which is null before the first call.
        if (bundle != null) {

            inComingCampaignName = bundle.getString("CampaignName");
            inComingIterations = bundle.getString("Iterations");
            inComingNonStopTest2g = bundle.getString("NonStopTest");
            inComingDelay = bundle.getString("Delay");
            inComingPingHost2g = bundle.getString("PingHost2g");
            inComingPingPacketSize2g = bundle.getString("PingPacketSize2g");
            inComingFtpConnections2g = bundle.getString("FtpConnections2g");
            inComingFtpFilePath2g = bundle.getString("FilePath2g");
            inComingFtpFileSize2g = bundle.getString("FileSize2g");
            inComingFtpPassword2g = bundle.getString("FtpPassword2g");
            inComingFtpServer2g = bundle.getString("FtpServer2g");
            inComingSavePassword2g = bundle.getString("SavePassword2g");
            inComingFtpUser2g = bundle.getString("FtpUser2g");
            inComingFtpStopTime2g = bundle.getString("ftptimetorun2g");
            inComingUploadFileSize2g = bundle.getString("UploadFileSize2g");
            inComingCallDuration2g = bundle.getString("CallDuration2g");
            inComingPhoneNumber2g = bundle.getString("PhoneNumber2g");
            inComingSmsDuration2g = bundle.getString("SmsWaitDuration2g");
            inComingSmsPhoneNumber2g = bundle.getString("SmsPhoneNumber2g");
            inComingHttpDownloadFileSize2g = bundle.getString("HttpFileSize2g");
            inComingHttpUrl2g = bundle.getString("HttpUrl2g");
            inComingHttpUploadFileSize2g = bundle.getString("HttpUploadFileSize2g");
            inComingHttpConnections2g = bundle.getString("HttpConnections2g");
            inComingHttpStopTime2g = bundle.getString("httptimetorun2g");
            inComingStreamUrl2g = bundle.getString("streamVideoUrl2g");
            inComingStreamRes2g = bundle.getString("streamVideoRes2g");
            IsDefaultNonYoutubeSelected2g = bundle.getString("IsDefaultNonYoutubeSelected2g");


            long stopTime = 0;
            long httpStopTime = 0;
            // A fresh config is built on every call with a bundle. Keys that are absent or fail to
            // parse leave the CampaignConfig defaults in place.
            m2gConfig = new CampaignConfig(getApplicationContext());
            m2gConfig.campaignName = inComingCampaignName;
            if (inComingDelay != null) {
                try {
                    m2gConfig.delay = Integer.parseInt(inComingDelay);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingIterations != null) {
                try {
                    m2gConfig.iterations = Integer.parseInt(inComingIterations);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingNonStopTest2g != null) {
                try {
                    m2gConfig.nonstoptest = inComingNonStopTest2g;
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingPingHost2g != null) {
                m2gConfig.pingHost = inComingPingHost2g;
            }
            if (inComingPingPacketSize2g != null) {
                // This parse has no catch, so a non-numeric packet size throws out of the method
                // instead of being logged.
                m2gConfig.pingPacketSize = Integer.parseInt(inComingPingPacketSize2g);
            }
            if (inComingFtpConnections2g != null)
            {
                if (inComingFtpConnections2g != null) {
                    try {
                        m2gConfig.ftpConnections = Integer.parseInt(inComingFtpConnections2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                // This is read only when FtpConnections2g is present, so the whole FTP block is
                // skipped for messages without that key.
                String string = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                if (inComingSavePassword2g != null) {
                    try {
                        m2gConfig.savePassword = Boolean.parseBoolean(inComingSavePassword2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                // With no FTP server in the message, the server comes from the stored
                // "NearestServer" preference, which falls back to SingaporeServer. The user is
                // fixed, and a password is chosen only when that host matches one of the known
                // server addresses. Any other stored host leaves ftpPassword unset.
                if (inComingFtpServer2g == null) {
                    m2gConfig.ftpServer = string;
                    m2gConfig.ftpUser = "sample_user";
                    m2gConfig.isDefaultFTPServer = true;
                    // A missing stop time is stored as 0. A non-numeric one throws, because
                    // Long.parseLong is not guarded here.
                    if(inComingFtpStopTime2g == null){
                        stopTime = 0;
                    }else {
                        stopTime = Long.parseLong(inComingFtpStopTime2g);
                    }
                    m2gConfig.ftpStopTime = stopTime;
                    if(m2gConfig.ftpServer.equals(DefaultServer)){
                        m2gConfig.ftpPassword = "PASSWORD_PLACEHOLDER_1";
                    }else if(m2gConfig.ftpServer.equals(SingaporeServer)
                            ||m2gConfig.ftpServer.equals(BrasilServer)
                            ||m2gConfig.ftpServer.equals(EuropeServer)
                            ||m2gConfig.ftpServer.equals(OhioServer)
                            ||m2gConfig.ftpServer.equals(Ireland)
                            ||m2gConfig.ftpServer.equals(LondonServer)
                            ||m2gConfig.ftpServer.equals(AustraliaServer)
                            ||m2gConfig.ftpServer.equals(NVirginiaServer)){
                        m2gConfig.ftpPassword = "PASSWORD_PLACEHOLDER_2";
                    }

                    if (inComingFtpFileSize2g != null && !(inComingFtpFileSize2g.equals(" "))) {
                        m2gConfig.ftpFilePath = inComingFtpFileSize2g;
                    }
                } else if (inComingFtpFilePath2g != null && inComingFtpServer2g != null) {
                    m2gConfig.ftpFilePath = inComingFtpFilePath2g;
                    m2gConfig.ftpPassword = inComingFtpPassword2g;
                    m2gConfig.ftpServer = inComingFtpServer2g;
                    m2gConfig.ftpUser = inComingFtpUser2g;
                    m2gConfig.isDefaultFTPServer = false;
                    if(inComingFtpStopTime2g == null){
                        stopTime = 0;
                    }else {
                        stopTime = Long.parseLong(inComingFtpStopTime2g);
                    }
                    m2gConfig.ftpStopTime = stopTime;
                    // A single-space server value means "use the default server". It overrides the
                    // custom server, user and password assigned just above, but keeps the custom
                    // file path unless a non-blank FileSize2g replaces it.
                    if (inComingFtpServer2g.equals(" ")) {
                        m2gConfig.ftpServer = string;
                        m2gConfig.ftpUser = "sample_user";
                        m2gConfig.isDefaultFTPServer = true;
                        if(m2gConfig.ftpServer.equals(DefaultServer)){
                            m2gConfig.ftpPassword = "PASSWORD_PLACEHOLDER_1";
                        }else if(m2gConfig.ftpServer.equals(SingaporeServer)
                                ||m2gConfig.ftpServer.equals(BrasilServer)
                                ||m2gConfig.ftpServer.equals(EuropeServer)
                                ||m2gConfig.ftpServer.equals(OhioServer)
                                ||m2gConfig.ftpServer.equals(Ireland)
                                ||m2gConfig.ftpServer.equals(LondonServer)
                                ||m2gConfig.ftpServer.equals(AustraliaServer)
                                ||m2gConfig.ftpServer.equals(NVirginiaServer)){
                            m2gConfig.ftpPassword = "PASSWORD_PLACEHOLDER_2";
                        }

                        if (inComingFtpFileSize2g != null && !(inComingFtpFileSize2g.equals(" "))) {
                            m2gConfig.ftpFilePath = inComingFtpFileSize2g;
                        }
                    }
                }
            }
            if (inComingUploadFileSize2g != null) {
                try {
                    // A value with a fraction is read as megabytes and scaled by 1048576, so "1.5"
                    // becomes 1572864 bytes. Any other value goes to the integer branch, so "2"
                    // becomes 2 * 1024 * 1024 = 2097152 bytes. Either parse failure is only
                    // logged, and ftpFileSize keeps its prior value.
                    if(isDouble(inComingUploadFileSize2g)){
                        double size=Double.parseDouble(inComingUploadFileSize2g);
                        m2gConfig.ftpFileSize = (long) (size*1048576);
                    }else{
                        int size=Integer.parseInt(inComingUploadFileSize2g);
                        m2gConfig.ftpFileSize = size * 1024* 1024;
                    }

                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            // The call settings are applied only when both the number and the duration arrive. A
            // bad duration is logged, but the number is still stored.
            if(inComingPhoneNumber2g != null && inComingCallDuration2g != null){
                if (inComingCallDuration2g != null) {
                    try {
                        m2gConfig.callDuration = Integer.parseInt(inComingCallDuration2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                m2gConfig.phoneNumber = inComingPhoneNumber2g;
            }
            // The SMS settings follow the same rule: both keys are required, and the phone number
            // is kept even if the wait value fails to parse.
            if(inComingSmsPhoneNumber2g != null && inComingSmsDuration2g != null){
                if (inComingSmsDuration2g != null) {
                    try {
                        m2gConfig.smsWaitDuration = Integer.parseInt(inComingSmsDuration2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                m2gConfig.smsPhoneNumber = inComingSmsPhoneNumber2g;
            }

            // The explicit HttpUrl2g takes precedence. HttpFileSize2g is only consulted when no
            // URL is given, and then names a file on the nearest server at port 5551.
            if(inComingHttpUrl2g != null)
            {
                if(inComingHttpStopTime2g == null){
                    httpStopTime = 0;
                }else {
                    httpStopTime = Long.parseLong(inComingHttpStopTime2g);
                }
                m2gConfig.httpStopTime = httpStopTime;
                m2gConfig.httpServer = inComingHttpUrl2g;
                // With no connection count, one connection is used. An unparsable count is only
                // logged and leaves the field unchanged rather than setting it to 1.
                if(inComingHttpConnections2g != null) {
                    try {
                        m2gConfig.httpConnections = Integer.parseInt(inComingHttpConnections2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }else{
                    m2gConfig.httpConnections = 1;
                }
                if(inComingHttpUploadFileSize2g != null) {
                    m2gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    // The upload size is whole megabytes scaled to bytes, so "3" gives 3145728.
                    // Unlike the FTP size, it is parsed without a catch, so a fraction or a
                    // non-number throws.
                    m2gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize2g) * 1048576;
                }
            }
            else if(inComingHttpDownloadFileSize2g != null)
            {
                if(inComingHttpStopTime2g == null){
                    httpStopTime = 0;
                }else {
                    httpStopTime = Long.parseLong(inComingHttpStopTime2g);
                }
                m2gConfig.httpStopTime = httpStopTime;
                m2gConfig.httpServer = "http://" + nearestServerHttp + ":5551/" + inComingHttpDownloadFileSize2g;
                if(inComingHttpConnections2g != null) {
                    try {
                        m2gConfig.httpConnections = Integer.parseInt(inComingHttpConnections2g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }else{
                    m2gConfig.httpConnections = 1;
                }
                if(inComingHttpUploadFileSize2g != null) {
                    m2gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    m2gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize2g) * 1048576;
                }
            }
            if(inComingStreamUrl2g != null ){
                m2gConfig.streamUrl = inComingStreamUrl2g ;
                if(inComingStreamRes2g != null) {
                    m2gConfig.streamRes = inComingStreamRes2g;
                    if (IsDefaultNonYoutubeSelected2g != null && Boolean.parseBoolean(IsDefaultNonYoutubeSelected2g)){
                        // The URL is split on the text "videos", and everything after its first
                        // occurrence is kept. The path is then re-rooted on the nearest-server
                        // host at port 5551, so "x/videos/a.mp4" becomes ".../videos/a.mp4". A URL
                        // that does not contain "videos" leaves no element 1 to read.
                        String [] filename =  inComingStreamUrl2g.split("videos");
                        m2gConfig.streamUrl =  "http://" + nearestServerHttp + ":5551/videos" + filename[1];
                    }
                }
            }
            // The web test URL is copied only when present, so a missing key keeps the
            // CampaignConfig default.
            String httpWebUrl = bundle.getString("httpWebUrl2g");
            inComingWebUrl2g = httpWebUrl;
            if (httpWebUrl != null) {
                m2gConfig.webtestURL = inComingWebUrl2g;
            }

            // Boolean.valueOf returns false for a missing key, so the explicit IperfUrl2g and
            // IperfPort2g are used unless the flag is exactly "true", ignoring case. The default
            // path takes the nearest-server preference and a random port from UtilsFunction.
            Boolean isIperfDefaultServer2g = Boolean.valueOf(bundle.getString("IperfDefaultServer2g"));
            if (isIperfDefaultServer2g) {
                inComingIperfUrl2g = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                inComingIperfPort2g = String.valueOf(UtilsFunction.getRandomPort());



            } else {
                inComingIperfUrl2g = bundle.getString("IperfUrl2g");
                inComingIperfPort2g = bundle.getString("IperfPort2g");
            }

            inComingIperfDuration2g = bundle.getString("IperfDuration2g");
            inComingIperfBandwidth2g = bundle.getString("IperfBandwidth2g");
            inComingIperfUploadSelected2g = bundle.getString("IperfUploadSelected2g");
            inComingIperfUDPTest2g = bundle.getString("IperfIsUdp2g");
            // The iperf fields are applied only when a URL was resolved. Duration is parsed
            // without a catch, so a non-numeric value throws out of this method.
            if (inComingIperfUrl2g != null) {
                m2gConfig.iperfUrl = inComingIperfUrl2g;
                if(inComingIperfDuration2g != null)
                m2gConfig.iperfDuration = Integer.parseInt(inComingIperfDuration2g);
                if(inComingIperfUploadSelected2g != null)
                m2gConfig.isUploadSelectedForIperf = Boolean.parseBoolean(inComingIperfUploadSelected2g);
                if(inComingIperfUDPTest2g != null)
                m2gConfig.iperfIsUDPSelected = Boolean.parseBoolean(inComingIperfUDPTest2g);
                if(inComingIperfBandwidth2g != null)
                m2gConfig.iperfBandwidth = inComingIperfBandwidth2g;
                if(inComingIperfPort2g != null)
                m2gConfig.iperfport = inComingIperfPort2g;


            }

        }
        return m2gConfig;
    }
}
