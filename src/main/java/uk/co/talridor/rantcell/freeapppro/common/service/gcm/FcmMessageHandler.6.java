package uk.co.talridor.rantcell.freeapppro.common.service.gcm;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;
import androidx.preference.PreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

public class FcmMessageHandler extends FirebaseMessagingService implements ServiceConnection {

    /**
     * This field is static, so the last campaign name received is shared across every instance of
     * this service.
     */
    static String inComingCampaignName;
    String inComingDelay, inComingIterations, inComingNonStopTest3g, inComingPingHost3g, inComingPingPacketSize3g,
            inComingFtpConnections3g, inComingFtpFilePath3g, inComingUploadFileSize3g, inComingFtpFileSize3g, inComingCallDuration3g, inComingSmsDuration3g,
            inComingHttpDownloadFileSize3g, inComingIperfUrl3g, inComingStreamUrl3g, inComingStreamRes3g,
            inComingHttpUrl3g, inComingHttpUploadFileSize3g, inComingHttpConnections3g,
            inComingFtpPassword3g,  inComingSavePassword3g,inComingFtpUser3g,inComingFtpServer3g,inComingFtpStopTime3g,
    inComingSmsPhoneNumber3g;

    String inComingPhoneNumber3g;
    String inComingSavePassword;
    String inComingHttpStopTime3g, inComingWebUrl3g, inComingIperfPort3g, inComingIperfDuration3g,IsDefaultNonYoutubeSelected3g,inComingIperfBandwidth3g;
    String inComingIperfUDPTest3g,inComingIperfUploadSelected3g;


    private CampaignConfig m3gConfig;

    String nearestServerHttp;
    String DefaultServer = "203.0.113.1";
    String SingaporeServer = "203.0.113.2";
    String BrasilServer = "203.0.113.3";
    String EuropeServer = "203.0.113.4";
    String Ireland = "203.0.113.4";
    String OhioServer = "203.0.113.5";
    String LondonServer = "203.0.113.4";
    String AustraliaServer = "203.0.113.2";
    String NVirginiaServer = "203.0.113.6";


    public CampaignConfig restoreContinuousTest3gConfig(Intent intent){
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            inComingCampaignName = bundle.getString("CampaignName");
            inComingDelay = bundle.getString("Delay");
            inComingIterations = bundle.getString("Iterations");
            inComingNonStopTest3g = bundle.getString("NonStopTest");
            inComingPingHost3g = bundle.getString("PingHost3g");
            inComingPingPacketSize3g = bundle.getString("pingPacketSize3g");
            inComingFtpConnections3g = bundle.getString("FtpConnections3g");
            inComingFtpFilePath3g = bundle.getString("FilePath3g");
            inComingFtpFileSize3g = bundle.getString("FileSize3g");
            inComingFtpPassword3g = bundle.getString("FtpPassword3g");
            inComingFtpServer3g = bundle.getString("FtpServer3g");
            inComingSavePassword3g = bundle.getString("SavePassword3g");
            inComingFtpUser3g = bundle.getString("FtpUser3g");
            inComingFtpStopTime3g = bundle.getString("ftptimetorun3g");
            inComingUploadFileSize3g = bundle.getString("UploadFileSize3g");

            inComingCallDuration3g = bundle.getString("CallDuration3g");
            inComingPhoneNumber3g = bundle.getString("PhoneNumber3g");
            inComingSmsDuration3g = bundle.getString("SmsWaitDuration3g");
            inComingSmsPhoneNumber3g = bundle.getString("SmsPhoneNumber3g");
            inComingHttpDownloadFileSize3g = bundle.getString("HttpFileSize3g");
            inComingHttpUrl3g = bundle.getString("HttpUrl3g");
            inComingHttpUploadFileSize3g = bundle.getString("HttpUploadFileSize3g");
            inComingHttpConnections3g = bundle.getString("HttpConnections3g");
            inComingHttpStopTime3g = bundle.getString("httptimetorun3g");
            inComingStreamUrl3g = bundle.getString("streamVideoUrl3g");
            inComingStreamRes3g = bundle.getString("streamVideoRes3g");
            IsDefaultNonYoutubeSelected3g = bundle.getString("IsDefaultNonYoutubeSelected3g");

            // A new config is created on every call that has extras, discarding any config built
            // by an earlier message.
            m3gConfig = new CampaignConfig(getApplicationContext());
            inComingWebUrl3g = bundle.getString("httpWebUrl3g");
            // Boolean.valueOf(String) returns false for null or any text other than "true"
            // (case-insensitive), so a missing flag selects the bundle-supplied iperf server.
            Boolean isDefaultIperfServer = Boolean.valueOf(bundle.getString("IperfDefaultServer3g"));
            // default iperf server: the nearest server on a random port
            if(isDefaultIperfServer){
                // The stored NearestServer preference wins; SingaporeServer is used only when no
                // preference has been saved. A random port is paired with it, so the bundle's
                // IperfUrl3g and IperfPort3g are ignored in this case.
                inComingIperfUrl3g = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                inComingIperfPort3g = String.valueOf(UtilsFunction.getRandomPort());
            }else {
                inComingIperfUrl3g = bundle.getString("IperfUrl3g");
                inComingIperfPort3g = bundle.getString("IperfPort3g");
            }
            inComingIperfDuration3g = bundle.getString("IperfDuration3g");
            inComingIperfBandwidth3g = bundle.getString("IperfBandwidth3g");
            inComingIperfUploadSelected3g = bundle.getString("IperfUploadSelected3g");
            inComingIperfUDPTest3g =bundle.getString("IperfIsUdp3g");


            m3gConfig.campaignName = inComingCampaignName;

            // Each numeric field is parsed independently; a bad value is logged and that field
            // keeps its previous value, while the rest of the config is still applied.
            if (inComingDelay != null) {
                try {
                    m3gConfig.delay = Integer.parseInt(inComingDelay);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            if (inComingIterations != null) {
                try {
                    m3gConfig.iterations = Integer.parseInt(inComingIterations);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            if (inComingNonStopTest3g != null) {
                try {
                    m3gConfig.nonstoptest = inComingNonStopTest3g;
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }


            if (inComingPingHost3g != null) {
                m3gConfig.pingHost = inComingPingHost3g;
            }
            if (inComingPingPacketSize3g != null) {
                // Unlike delay and iterations, this parse is unguarded; a non-numeric packet size
                // throws out of the whole method.
                m3gConfig.pingPacketSize = Integer.parseInt(inComingPingPacketSize3g);
            }

            // Every FTP setting, including savePassword and the stop time, is read only when
            // FtpConnections3g is present.
            if (inComingFtpConnections3g != null) {
                if (inComingFtpConnections3g != null) {
                    try {
                        m3gConfig.ftpConnections = Integer.parseInt(inComingFtpConnections3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                if (inComingSavePassword != null) {
                    try {
                        m3gConfig.savePassword = Boolean.parseBoolean(inComingSavePassword3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }

                // With no FTP server in the bundle, the default-server profile is applied: the
                // nearest server, a fixed login, and isDefaultFTPServer set to true.
                if (inComingFtpServer3g == null) {
                    String defaultServer = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                    m3gConfig.ftpServer = defaultServer;
                    m3gConfig.ftpUser = "sample_login";
                    m3gConfig.isDefaultFTPServer = true;
                    // A missing stop time means 0; a non-numeric one throws, since this parse is
                    // outside any try/catch.
                    m3gConfig.ftpStopTime = inComingFtpStopTime3g == null ? 0 : Long.parseLong(inComingFtpStopTime3g);
                    // The password is chosen by matching the server address against the known
                    // hosts. A NearestServer value matching none of them leaves ftpPassword
                    // untouched.
                    if (m3gConfig.ftpServer.equals(DefaultServer)) {
                        m3gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER";
                    } else if (m3gConfig.ftpServer.equals(SingaporeServer) || m3gConfig.ftpServer.equals(BrasilServer)
                            || m3gConfig.ftpServer.equals(EuropeServer) || m3gConfig.ftpServer.equals(OhioServer) ||
                            m3gConfig.ftpServer.equals(Ireland) || m3gConfig.ftpServer.equals(LondonServer) || m3gConfig.ftpServer.equals(AustraliaServer) ||
                            m3gConfig.ftpServer.equals(NVirginiaServer)) {
                        m3gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER_2";
                    }
                    if (inComingFtpFileSize3g != null) {
                        if(!inComingFtpFileSize3g.equals(" ")){
                            m3gConfig.ftpFilePath =  inComingFtpFileSize3g;
                        }
                    }
                } else {
                    // A custom FTP setup is applied only when both a file path and a server are
                    // present; otherwise the FTP fields keep their defaults.
                    if (inComingFtpFilePath3g != null && inComingFtpServer3g != null) {
                        m3gConfig.ftpFilePath = inComingFtpFilePath3g;
                        m3gConfig.ftpPassword = inComingFtpPassword3g;
                        m3gConfig.ftpServer = inComingFtpServer3g;
                        m3gConfig.ftpUser = inComingFtpUser3g;
                        m3gConfig.isDefaultFTPServer = false;
                        m3gConfig.ftpStopTime = inComingFtpStopTime3g == null ? 0 : Long.parseLong(inComingFtpStopTime3g);
                        // a blank server name falls back to the nearest default server
                        if(inComingFtpServer3g.equals(" ")){
                            String defaultServer = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                            m3gConfig.ftpServer = defaultServer;
                            m3gConfig.ftpUser = "sample_login";
                            m3gConfig.isDefaultFTPServer = true;
                            if (m3gConfig.ftpServer.equals(DefaultServer)) {
                                m3gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER";
                            } else if (m3gConfig.ftpServer.equals(SingaporeServer) || m3gConfig.ftpServer.equals(BrasilServer)
                                    || m3gConfig.ftpServer.equals(EuropeServer) || m3gConfig.ftpServer.equals(OhioServer) ||
                                    m3gConfig.ftpServer.equals(Ireland) || m3gConfig.ftpServer.equals(LondonServer) || m3gConfig.ftpServer.equals(AustraliaServer) ||
                                    m3gConfig.ftpServer.equals(NVirginiaServer)) {
                                m3gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER_2";
                            }
                            if (inComingFtpFileSize3g != null) {
                                if(!inComingFtpFileSize3g.equals(" ")){
                                    m3gConfig.ftpFilePath =  inComingFtpFileSize3g;
                                }
                            }
                        }
                    }
                }
            }

            if (inComingUploadFileSize3g != null) {
                try {
                    // isDouble decides between the fractional and whole-number conversions; any
                    // parse failure in either branch is only logged, leaving ftpFileSize
                    // unchanged.
                    if (isDouble(inComingUploadFileSize3g)) {
                        double ftpFileSize = Double.parseDouble(inComingUploadFileSize3g);
                        // Converts megabytes to bytes, truncating toward zero: "1.5" gives 1.5 *
                        // 1048576 = 1572864.
                        m3gConfig.ftpFileSize = (long) (ftpFileSize * 1048576);
                    } else {
                        // Integer path: "2" gives 2 * 1048576 = 2097152. The product is computed
                        // in int, so values above 2047 overflow before being widened to long.
                        int ftpFileSize = Integer.parseInt(inComingUploadFileSize3g);
                        m3gConfig.ftpFileSize = ftpFileSize * 1048576;
                    }
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }

            // The call test is configured only when both the number and the duration arrive;
            // either one alone is ignored.
            if (inComingPhoneNumber3g != null && inComingCallDuration3g != null) {
                if (inComingCallDuration3g != null) {
                    try {
                        m3gConfig.callDuration = Integer.parseInt(inComingCallDuration3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                m3gConfig.phoneNumber = inComingPhoneNumber3g;
            }

            // The SMS test follows the same rule: both the number and the wait duration must be
            // present.
            if (inComingSmsPhoneNumber3g != null && inComingSmsDuration3g != null) {
                if (inComingSmsDuration3g != null) {
                    try {
                        m3gConfig.smsWaitDuration = Integer.parseInt(inComingSmsDuration3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                }
                m3gConfig.smsPhoneNumber = inComingSmsPhoneNumber3g;
            }

            // HttpUrl3g takes precedence. The download-size form, which builds a URL on the
            // nearest server, is used only when no explicit URL is given.
            if (inComingHttpUrl3g != null) {
                m3gConfig.httpServer = inComingHttpUrl3g;
                m3gConfig.httpStopTime = inComingHttpStopTime3g == null ? 0 : Long.parseLong(inComingHttpStopTime3g);
                if (inComingHttpConnections3g != null) {
                    try {
                        m3gConfig.httpConnections = Integer.parseInt(inComingHttpConnections3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                } else {
                    // A missing connection count defaults to one connection. A count that fails to
                    // parse leaves the existing value instead.
                    m3gConfig.httpConnections = 1;
                }

                if (inComingHttpUploadFileSize3g != null) {
                    m3gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    // Megabytes to bytes in long arithmetic, so "10" gives 10485760. A non-numeric
                    // value throws NumberFormatException, because this parse has no try/catch.
                    m3gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize3g) * 1048576;

                }

            }else if (inComingHttpDownloadFileSize3g != null) {
                m3gConfig.httpStopTime = inComingHttpStopTime3g == null ? 0 : Long.parseLong(inComingHttpStopTime3g);

                // The download file size is appended as the path on port 5551, so the server is
                // expected to serve a file under that name.
                m3gConfig.httpServer = "http://" + nearestServerHttp + ":5551/" + inComingHttpDownloadFileSize3g;
                if (inComingHttpConnections3g != null) {
                    try {
                        m3gConfig.httpConnections = Integer.parseInt(inComingHttpConnections3g);
                    } catch (Exception e) {
                        Log.e("error", "onMessageReceived: fcmHandler");
                    }
                } else {
                    m3gConfig.httpConnections = 1;
                }

                if (inComingHttpUploadFileSize3g != null) {
                    m3gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/upload";
                    m3gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize3g) * 1048576;
                }
            }

            if (inComingStreamUrl3g != null) {
                m3gConfig.streamUrl = inComingStreamUrl3g;

                if (inComingStreamRes3g != null) {
                    m3gConfig.streamRes = inComingStreamRes3g;
                    // Rewriting the stream URL requires both a resolution and a true
                    // IsDefaultNonYoutubeSelected3g; otherwise streamUrl stays exactly as
                    // received.
                    if (IsDefaultNonYoutubeSelected3g != null) {
                        if(Boolean.parseBoolean(IsDefaultNonYoutubeSelected3g)) {
                            // point the default non-YouTube video at the nearest server
                            String[] servernameVal = inComingStreamUrl3g.split("videos");
                            m3gConfig.streamUrl = "http://"+nearestServerHttp+":5551/videos" + servernameVal[1];
                        }
                    }
                }
            }


            if (inComingWebUrl3g != null) {
                m3gConfig.webtestURL = inComingWebUrl3g;
            }

            // The iperf options are applied only when a server URL is known. With the
            // default-server flag set, the URL is always non-null because the preference lookup
            // falls back to SingaporeServer.
            if (inComingIperfUrl3g != null) {
                m3gConfig.iperfUrl = inComingIperfUrl3g;
                if (inComingIperfDuration3g != null) {
                    // An unguarded parse; a non-numeric duration throws.
                    m3gConfig.iperfDuration = Integer.parseInt(inComingIperfDuration3g);
                }
                if (inComingIperfUploadSelected3g != null) {
                    m3gConfig.isUploadSelectedForIperf = Boolean.parseBoolean(inComingIperfUploadSelected3g);
                }
                if (inComingIperfUDPTest3g != null) {
                    m3gConfig.iperfIsUDPSelected = Boolean.parseBoolean(inComingIperfUDPTest3g);
                }
                if (inComingIperfBandwidth3g != null) {
                    m3gConfig.iperfBandwidth = inComingIperfBandwidth3g;
                }
                if (inComingIperfPort3g != null) {
                    m3gConfig.iperfport = inComingIperfPort3g;
                }

            }
        }
        // Returns null when the intent carries no extras; otherwise a fresh CampaignConfig built
        // from this call's bundle, so fields absent from the bundle keep whatever defaults
        // CampaignConfig gives them.
        return m3gConfig;
    }


}
