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
 * Builds a CampaignConfig from intent extras sent for a 4G continuous test. Every extra arrives as
 * a String and is parsed here, and a missing extra leaves the matching CampaignConfig field at
 * whatever CampaignConfig sets by default.
 */
public class FcmMessageHandler extends FirebaseMessagingService implements ServiceConnection {

    /**
     * Static, so the last received campaign name is shared by every instance of this handler and
     * outlives any one message.
     */
    static String inComingCampaignName;
    String IsDefaultNonYoutubeSelected4g;
    String inComingCallDuration4g;
    String inComingDelay;
    String inComingFtpConnections4g;
    String inComingFtpFilePath4g;
    String inComingFtpFileSize4g;
    String inComingFtpPassword4g;
    String inComingFtpServer4g;
    String inComingFtpStopTime4g;
    String inComingFtpUser4g;
    String inComingHttpConnections4g;
    String inComingHttpDownloadFileSize4g;
    String inComingHttpStopTime4g;
    String inComingHttpUploadFileSize4g;
    String inComingHttpUrl4g;
    String inComingIperfBandwidth4g;
    String inComingIperfDuration4g;
    String inComingIperfPort4g;
    String inComingIperfUDPTest4g;
    String inComingIperfUploadSelected4g;
    String inComingIperfUrl4g;
    String inComingIterations;
    String inComingNonStopTest4g;
    String inComingPhoneNumber4g;
    String inComingPingHost4g;
    String inComingPingPacketSize4g;
    String inComingSavePassword4g;
    String inComingSmsDuration4g;
    String inComingSmsPhoneNumber4g;
    String inComingStreamRes4g;
    String inComingStreamUrl4g;
    String inComingUploadFileSize4g;
    String inComingWebUrl4g;
    private CampaignConfig m4gConfig;
    /**
     * Never assigned in this class, so every URL built from it below holds the text "null" unless
     * something else sets it first.
     */
    String nearestServerHttp;

    String DefaultServer = "203.0.113.10";
    String SingaporeServer = "203.0.113.11";
    String BrasilServer = "203.0.113.12";
    String EuropeServer = "203.0.113.13";
    /**
     * Several region fields share one address. The password chain below compares by value, so they
     * all select the same password.
     */
    String Ireland = "203.0.113.13";
    String OhioServer = "203.0.113.14";
    String LondonServer = "203.0.113.13";
    String AustraliaServer = "203.0.113.11";
    String NVirginiaServer = "203.0.113.15";

    /**
     * Returns null when the intent has no extras, because m4gConfig is then never created. Some
     * bad numbers are caught and logged; others throw out of this method (ping size, stop times,
     * iperf duration, HTTP upload size).
     */
    public CampaignConfig restoreContinuousTest4gConfig(Intent intent){


        Bundle extras = intent.getExtras();
        if(extras != null) {

            inComingCampaignName = extras.getString("CampaignName");
            inComingIterations = extras.getString("Iterations");

            inComingNonStopTest4g = extras.getString("NonStopTest");
            inComingDelay = extras.getString("Delay");

            inComingPingHost4g = extras.getString("PingHost4g");
            inComingPingPacketSize4g = extras.getString("pingPacketSize4g");

            inComingFtpConnections4g = extras.getString("FtpConnections4g");
            inComingFtpFilePath4g = extras.getString("FilePath4g");
            inComingFtpFileSize4g = extras.getString("FileSize4g");
            inComingFtpPassword4g = extras.getString("FtpPassword4g");
            inComingFtpServer4g = extras.getString("FtpServer4g");
            inComingSavePassword4g = extras.getString("SavePassword4g");
            inComingFtpUser4g = extras.getString("FtpUser4g");
            inComingFtpStopTime4g = extras.getString("ftptimetorun4g");

            inComingUploadFileSize4g = extras.getString("UploadFileSize4g");

            inComingCallDuration4g = extras.getString("CallDuration4g");
            inComingPhoneNumber4g = extras.getString("PhoneNumber4g");

            inComingSmsDuration4g = extras.getString("SmsWaitDuration4g");
            inComingSmsPhoneNumber4g = extras.getString("SmsPhoneNumber4g");


            inComingHttpDownloadFileSize4g = extras.getString("HttpFileSize4g");
            inComingHttpUrl4g = extras.getString("HttpUrl4g");
            inComingHttpUploadFileSize4g = extras.getString("HttpUploadFileSize4g");
            inComingHttpConnections4g = extras.getString("HttpConnections4g");
            inComingHttpStopTime4g = extras.getString("httptimetorun4g");

            inComingStreamUrl4g = extras.getString("streamVideoUrl4g");
            inComingStreamRes4g = extras.getString("streamVideoRes4g");
            IsDefaultNonYoutubeSelected4g = extras.getString("IsDefaultNonYoutubeSelected4g");

            inComingWebUrl4g = extras.getString("httpWebUrl4g");

            String isDefaultServerSelected = extras.getString("IperfDefaultServer4g");
            // Boolean.valueOf(String) is false for null or any text other than "true"
            // (case-insensitive), so a missing flag takes the explicit URL and port branch.
            if(Boolean.valueOf(isDefaultServerSelected)){

                // Default iperf server: the stored nearest server on a random port
                inComingIperfUrl4g = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                // The port is not checked against the stored server; the getRandomPort range
                // decides it.
                int randomPort = UtilsFunction.getRandomPort();
                inComingIperfPort4g = String.valueOf(randomPort);

            }else {
                inComingIperfUrl4g = extras.getString("IperfUrl4g");
                inComingIperfPort4g = extras.getString("IperfPort4g");
            }


            inComingIperfDuration4g = extras.getString("IperfDuration4g");
            inComingIperfBandwidth4g = extras.getString("IperfBandwidth4g");
            inComingIperfUploadSelected4g = extras.getString("IperfUploadSelected4g");
            inComingIperfUDPTest4g = extras.getString("IperfIsUdp4g");
            m4gConfig = new CampaignConfig(getApplicationContext());

            m4gConfig.campaignName = inComingCampaignName;
            // On a parse failure the catch only logs, so delay and iterations keep their
            // CampaignConfig defaults.
            if (inComingDelay != null) {
                try {
                    m4gConfig.delay = Integer.parseInt(inComingDelay);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingIterations != null) {
                try {
                    m4gConfig.iterations = Integer.parseInt(inComingIterations);
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingNonStopTest4g != null) {
                try {
                    m4gConfig.nonstoptest = inComingNonStopTest4g;
                } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
            }
            if (inComingPingHost4g != null)
                m4gConfig.pingHost = inComingPingHost4g;
            if (inComingPingPacketSize4g != null)
                m4gConfig.pingPacketSize = Integer.parseInt( inComingPingPacketSize4g);


            // All FTP settings, including the default-server fallback, are applied only when
            // FtpConnections4g is present.
            if (inComingFtpConnections4g!= null) {
                if (inComingFtpConnections4g != null)
                        try {
                        m4gConfig.ftpConnections = Integer.parseInt(inComingFtpConnections4g);
                    } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                if (inComingSavePassword4g != null)
                        try {
                        m4gConfig.savePassword = Boolean.parseBoolean(inComingSavePassword4g);
                    } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                // A missing FtpServer4g selects the stored nearest server with fixed credentials.
                // Only an exact string match against the fields above chooses a password, and any
                // other stored address leaves ftpPassword unset.
                if (inComingFtpServer4g == null) {
                    // No FTP server given: use the stored nearest default server
                    String nearestServer = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                       m4gConfig.ftpServer = nearestServer;
                    m4gConfig.ftpUser = "FTP_USER_PLACEHOLDER";
                    m4gConfig.isDefaultFTPServer = true;
                    // A missing stop time means 0. A non-numeric value throws, because this line
                    // is outside any try.
                    m4gConfig.ftpStopTime = inComingFtpStopTime4g == null ? 0:Long.parseLong(inComingFtpStopTime4g);
                    if (m4gConfig.ftpServer.equals(DefaultServer)) {
                            m4gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER";
                        } else if (m4gConfig.ftpServer.equals(SingaporeServer) ||
                                m4gConfig.ftpServer.equals(BrasilServer) ||
                                m4gConfig.ftpServer.equals(EuropeServer) ||
                                m4gConfig.ftpServer.equals(OhioServer) ||
                                m4gConfig.ftpServer.equals(Ireland) ||
                                m4gConfig.ftpServer.equals(LondonServer) ||
                                m4gConfig.ftpServer.equals(AustraliaServer) ||
                                m4gConfig.ftpServer.equals(NVirginiaServer)) {
                            m4gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER_2";
                        }

                    // The FileSize4g extra, not FilePath4g, is used as the path for the default
                    // server, and a single space counts as absent.
                    if (inComingFtpFileSize4g != null && !inComingFtpFileSize4g.equals(" ")) {
                            m4gConfig.ftpFilePath = inComingFtpFileSize4g;
                        }
                } else if (inComingFtpFilePath4g != null) {
                    // Always true here, since the outer branch already excludes a null server.
                    if (inComingFtpServer4g != null) {
                            m4gConfig.ftpFilePath = inComingFtpFilePath4g;
                            m4gConfig.ftpPassword = inComingFtpPassword4g;
                            m4gConfig.ftpServer = inComingFtpServer4g;
                            m4gConfig.ftpUser = inComingFtpUser4g;
                            m4gConfig.isDefaultFTPServer = false;
                            m4gConfig.ftpStopTime = inComingFtpStopTime4g == null ? 0:Long.parseLong(inComingFtpStopTime4g);
                            // A blank server name also selects the default server
                            if (inComingFtpServer4g.equals(" ")) {
                                String nearestServer = PreferenceManager.getDefaultSharedPreferences(this).getString("NearestServer", SingaporeServer);
                                m4gConfig.ftpServer = nearestServer;
                                m4gConfig.ftpUser = "FTP_USER_PLACEHOLDER";
                                m4gConfig.isDefaultFTPServer = true;
                                if (m4gConfig.ftpServer.equals(DefaultServer)) {
                                    m4gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER";
                                } else if (m4gConfig.ftpServer.equals(SingaporeServer) ||
                                        m4gConfig.ftpServer.equals(BrasilServer) ||
                                        m4gConfig.ftpServer.equals(EuropeServer) ||
                                        m4gConfig.ftpServer.equals(OhioServer) ||
                                        m4gConfig.ftpServer.equals(Ireland) ||
                                        m4gConfig.ftpServer.equals(LondonServer) ||
                                        m4gConfig.ftpServer.equals(AustraliaServer) ||
                                        m4gConfig.ftpServer.equals(NVirginiaServer)) {
                                    m4gConfig.ftpPassword = "FTP_PASSWORD_PLACEHOLDER_2";
                                }

                                if (inComingFtpFileSize4g != null && !inComingFtpFileSize4g.equals(" ")) {
                                    m4gConfig.ftpFilePath = inComingFtpFileSize4g;
                                }
                            }

                        }

                    }

                }

            // Runs whether or not FTP connections were sent, so the upload size can be set without
            // any FTP server. Decimal megabytes are converted to bytes: 1.5 gives 1.5 × 1048576 =
            // 1572864.
            if (inComingUploadFileSize4g != null)
                try {
                        if (isDouble(inComingUploadFileSize4g)) {
                            double ftpFileSize = Double.parseDouble(inComingUploadFileSize4g);
                            m4gConfig.ftpFileSize = (long)(ftpFileSize*1048576);
                        } else {
                            int ftpFileSize = Integer.parseInt(inComingUploadFileSize4g);
                            // The multiplication is done in int, so values of 2048 or more
                            // overflow before widening to long; 2048 × 1024 × 1024 wraps to
                            // -2147483648.
                            m4gConfig.ftpFileSize = ftpFileSize * 1024 * 1024;

                        }
                    } catch (Exception e) {
                    Log.e("error", "onMessageReceived: fcmHandler");
                }
                // Call settings are applied only when both the number and the duration are
                // present; the inner null check always passes.
                if (inComingPhoneNumber4g != null && inComingCallDuration4g != null) {
                    if (inComingCallDuration4g != null)
                        try {
                        m4gConfig.callDuration = Integer.parseInt(inComingCallDuration4g);
                    } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                    m4gConfig.phoneNumber = inComingPhoneNumber4g;
                }


                if (inComingSmsPhoneNumber4g != null && inComingSmsDuration4g != null) {
                    if (inComingSmsDuration4g != null)
                        try {
                        m4gConfig.smsWaitDuration = Integer.parseInt(inComingSmsDuration4g);
                    } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                    m4gConfig.smsPhoneNumber = inComingSmsPhoneNumber4g;
                }


                if (inComingHttpUrl4g != null) {
                    // A non-numeric stop time throws here, because only the connections parse
                    // below is wrapped in try.
                    m4gConfig.httpStopTime = inComingHttpStopTime4g != null ? Long.parseLong(inComingHttpStopTime4g):0;
                    m4gConfig.httpServer = inComingHttpUrl4g;
                    if (inComingHttpConnections4g != null)
                        try {
                        m4gConfig.httpConnections = Integer.parseInt(inComingHttpConnections4g);
                    } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                    else m4gConfig.httpConnections = 1;

                    if (inComingHttpUploadFileSize4g != null) {
                        m4gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/" + "upload";
                        // Megabytes are converted to bytes in long arithmetic. A non-numeric size
                        // throws.
                        m4gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize4g) * 1024 * 1024;
                    }
                } else if (inComingHttpDownloadFileSize4g != null) {
                    m4gConfig.httpStopTime = inComingHttpStopTime4g == null ? 0:Long.parseLong(inComingHttpStopTime4g);
                    m4gConfig.httpServer = "http://" + nearestServerHttp + ":5551/" + inComingHttpDownloadFileSize4g;
                    if (inComingHttpConnections4g != null) {
                        try {
                            m4gConfig.httpConnections = Integer.parseInt(inComingHttpConnections4g);
                        } catch (Exception e) {
                            Log.e("error", "onMessageReceived: fcmHandler");
                        }
                    } else m4gConfig.httpConnections = 1;

                    if (inComingHttpUploadFileSize4g != null) {
                        m4gConfig.httpUploadServer = "http://" + nearestServerHttp + ":5551/" + "upload";
                        m4gConfig.httpUploadFileSize = Long.parseLong(inComingHttpUploadFileSize4g) * 1024 * 1024;
                    }
                }

                if (inComingStreamUrl4g != null) {
                    m4gConfig.streamUrl = inComingStreamUrl4g;
                    if (inComingStreamRes4g != null) {
                        m4gConfig.streamRes = inComingStreamRes4g;
                        if (IsDefaultNonYoutubeSelected4g != null) {
                            if (Boolean.parseBoolean(IsDefaultNonYoutubeSelected4g)) {
                                // Expects the URL to contain "videos". Otherwise index 1 throws
                                // ArrayIndexOutOfBoundsException. Only the first split point is
                                // kept, so a URL with "videos" twice loses its tail.
                                String[] splitVideoName = inComingStreamUrl4g.split("videos");
                                String videoName = splitVideoName[1];
                                m4gConfig.streamUrl = "http://" + nearestServerHttp + ":5551/" + "videos" + videoName;
                            }
                        }

                    }
                }

                if (inComingWebUrl4g != null) {
                    m4gConfig.webtestURL = inComingWebUrl4g;
                }
                // When the default-server flag is true, the URL always comes from preferences, so
                // this block always runs in that case.
                if (inComingIperfUrl4g != null) {
                    m4gConfig.iperfUrl = inComingIperfUrl4g;
                    if (inComingIperfDuration4g != null) {
                        // Not wrapped in try, so a non-numeric duration throws.
                        m4gConfig.iperfDuration = Integer.parseInt(inComingIperfDuration4g);
                    }

                    if (inComingIperfUploadSelected4g != null) {
                        m4gConfig.isUploadSelectedForIperf = Boolean.parseBoolean(inComingIperfUploadSelected4g);
                    }

                    if (inComingIperfUDPTest4g != null) {
                        m4gConfig.iperfIsUDPSelected = Boolean.parseBoolean(inComingIperfUDPTest4g);
                    }
                    if (inComingIperfBandwidth4g != null) {
                        m4gConfig.iperfBandwidth = inComingIperfBandwidth4g;
                    }

                    if (inComingIperfPort4g != null) {
                        m4gConfig.iperfport = inComingIperfPort4g;
                    }
                }
            }

        // Null when the intent had no extras. When the intent had extras, the config may be only
        // partly filled if a parse error was logged.
        return m4gConfig;

    }
}
