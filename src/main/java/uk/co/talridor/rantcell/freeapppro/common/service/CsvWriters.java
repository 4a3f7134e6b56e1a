package uk.co.talridor.rantcell.freeapppro.common.service;

import android.database.Cursor;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig.TestType;
import uk.co.talridor.rantcell.freeapppro.common.service.csv.IperfBinaryCsv;
import uk.co.talridor.rantcell.freeapppro.common.service.csv.IperfDetailsCsv;
import uk.co.talridor.rantcell.freeapppro.common.service.httpwebtest.HttpWebDetailsCsv;

/**
 * The CSV files of a campaign export, one writer per test type (iperf has two). Each writes its
 * header, then its test's results from the campaign database when the database holds them; the
 * iperf and web files are written by IperfDetailsCsv, IperfBinaryCsv and HttpWebDetailsCsv.
 */
public enum CsvWriters {

    PING(TestType.PING_TEST, "ping.csv", 0) {
        @Override
        void write(Writer out, Database db, Map<TestType, Database.Results> results, Cursor configCursor,
                   Database.NetParams netParams, Database.CsvProgressListener listener) throws IOException {
            out.write("Host,Resolved IP,Sent,Received,Lost,Min RTT(ms),Avg RTT(ms),Max RTT(ms),Jitter(ms),"
                    + "Successful Iterations" + NL);
            Database.PingResults r = (Database.PingResults) results.get(TestType.PING_TEST);
            CampaignConfig cfg = Database.getCampaignConfig(configCursor);
            if (r != null && cfg != null) {
                row(out, cfg.pingHost, Database.getPingResolvedIp(configCursor), r.sent, r.received, r.lost,
                        r.min, r.avg, r.max, r.jitter, r.successfulIterations);
            }
        }
    },
    SPEED(TestType.SPEED_TEST, "ftp_speed.csv", 0) {
        @Override
        void write(Writer out, Database db, Map<TestType, Database.Results> results, Cursor configCursor,
                   Database.NetParams netParams, Database.CsvProgressListener listener) throws IOException {
            out.write(SPEED_HEADER + ",FTP Connection Time" + NL);
            Database.SpeedTestResult r = (Database.SpeedTestResult) results.get(TestType.SPEED_TEST);
            CampaignConfig cfg = Database.getCampaignConfig(configCursor);
            if (r != null && cfg != null) {
                for (Database.SpeedTestResult.FtpResult.SpeedTestIteration i : r.dlResult.iterations) {
                    row(out, time(i.starttime), i.iteration, cfg.ftpServer, "Download", i.status, i.avgBps, i.peakBps,
                            i.totalBytes, i.totalTime, netParams.getnetworkTypeBetween(i.starttime, i.endtime),
                            i.ftpConnectionTime);
                }
                for (Database.SpeedTestResult.FtpResult.SpeedTestIteration i : r.ulResult.iterations) {
                    row(out, time(i.starttime), i.iteration, cfg.ftpServer, "Upload", i.status, i.avgBps, i.peakBps,
                            i.totalBytes, i.totalTime, netParams.getnetworkTypeBetween(i.starttime, i.endtime),
                            i.ftpConnectionTime);
                }
            }
        }
    },
    CALL(TestType.CALL_TEST, "call.csv", 0) {
        @Override
        void write(Writer out, Database db, Map<TestType, Database.Results> results, Cursor configCursor,
                   Database.NetParams netParams, Database.CsvProgressListener listener) throws IOException {
            out.write("Phone Number,Attempted,Successful,Failed,Min Setup Time(ms),Avg Setup Time(ms),"
                    + "Max Setup Time(ms)" + NL);
            Database.CallTestResults r = (Database.CallTestResults) results.get(TestType.CALL_TEST);
            CampaignConfig cfg = Database.getCampaignConfig(configCursor);
            if (r != null && cfg != null) {
                row(out, cfg.phoneNumber, r.attempted, r.successful, r.failed, r.minSetupTime, r.avgSetupTime,
                        r.maxSetupTime);
            }
        }
    },
    HTTPSPEED(TestType.HTTPSPEED_TEST, "http_speed.csv", 0) {
        @Override
        void write(Writer out, Database db, Map<TestType, Database.Results> results, Cursor configCursor,
                   Database.NetParams netParams, Database.CsvProgressListener listener) throws IOException {
            out.write(SPEED_HEADER + NL);
            Database.HttpSpeedTestResult r = (Database.HttpSpeedTestResult) results.get(TestType.HTTPSPEED_TEST);
            CampaignConfig cfg = Database.getCampaignConfig(configCursor);
            if (r != null && cfg != null) {
                for (Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration i : r.dlResult.iterations) {
                    row(out, time(i.starttime), i.iteration, cfg.httpServer, "Download", i.status, i.avgBps,
                            i.peakBps, i.totalBytes, i.totalTime, netParams.getnetworkTypeBetween(i.starttime, i.endtime));
                }
                for (Database.HttpSpeedTestResult.HttpResult.HttpSpeedTestIteration i : r.ulResult.iterations) {
                    row(out, time(i.starttime), i.iteration, cfg.httpUploadServer, "Upload", i.status, i.avgBps,
                            i.peakBps, i.totalBytes, i.totalTime, netParams.getnetworkTypeBetween(i.starttime, i.endtime));
                }
            }
        }
    },
    SMS(TestType.SMS_TEST, "sms.csv", 0) {
        @Override
        void write(Writer out, Database db, Map<TestType, Database.Results> results, Cursor configCursor,
                   Database.NetParams netParams, Database.CsvProgressListener listener) throws IOException {
            out.write("Phone Number,Attempted,Sent,Sent Failed,Received,Receive Failed" + NL);
            Database.SmsTestResults r = (Database.SmsTestResults) results.get(TestType.SMS_TEST);
            CampaignConfig cfg = Database.getCampaignConfig(configCursor);
            if (r != null && cfg != null) {
                row(out, cfg.smsPhoneNumber, r.attempted, r.sent, r.sentfailed, r.successful, r.failed);
            }
        }
    },
    STREAM(TestType.STREAM_TEST, "stream.csv", 0) {
        @Override
        void write(Writer out, Database db, Map<TestType, Database.Results> results, Cursor configCursor,
                   Database.NetParams netParams, Database.CsvProgressListener listener) throws IOException {
            out.write(SPEED_HEADER + ",Initialized Time(ms),Loaded Time(ms),Lags Time(ms),Lag Counts,"
                    + "Performance Rating,240p,360p,480p,720p,1080p,Higher" + NL);
            Database.StreamTestResult r = (Database.StreamTestResult) results.get(TestType.STREAM_TEST);
            CampaignConfig cfg = Database.getCampaignConfig(configCursor);
            if (r != null && cfg != null) {
                for (Database.StreamTestResult.StreamResult.StreamTestIteration i : r.streamResult.iterations) {
                    row(out, time(i.starttime), i.iteration, cfg.streamUrl, "Download", i.status, i.avgBps, i.peakBps,
                            i.totalBytes, i.totalTime, netParams.getnetworkTypeBetween(i.starttime, i.endtime),
                            i.launchtime, i.loadtime, i.lagtime, i.stallevent, i.perfomanceRatingString, i.res240,
                            i.res360, i.res480, i.res720, i.res1080, i.resHigh);
                }
            }
        }
    },
    WEB(TestType.WEB_TEST, "web.csv", 0) {
        @Override
        void write(Writer out, Database db, Map<TestType, Database.Results> results, Cursor configCursor,
                   Database.NetParams netParams, Database.CsvProgressListener listener) throws IOException {
            HttpWebDetailsCsv.createACsv(out, db, results, configCursor, netParams);
        }
    },
    IPERF(TestType.IPERF_TEST, "iperf.csv", 1) {
        @Override
        void write(Writer out, Database db, Map<TestType, Database.Results> results, Cursor configCursor,
                   Database.NetParams netParams, Database.CsvProgressListener listener) throws IOException {
            IperfDetailsCsv.createACsv(out, db, results, configCursor, netParams, listener);
        }
    },
    IPERF_BINARY(TestType.IPERF_TEST, "iperf_binary.csv", 0) {
        @Override
        void write(Writer out, Database db, Map<TestType, Database.Results> results, Cursor configCursor,
                   Database.NetParams netParams, Database.CsvProgressListener listener) throws IOException {
            IperfBinaryCsv.createACsv(out, db, results, configCursor, netParams, listener);
        }
    };

    private static final String NL = "\r\n";
    private static final String SPEED_HEADER = "Timestamp,Iteration,Host,Direction,Status,Avg(Bps),Peak(Bps),"
            + "Total Bytes,Total Time(ms),networkType";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    /**
     * For exports with no progress display (CSVtoS3), since the iperf writers need a listener.
     */
    private static final Database.CsvProgressListener NO_PROGRESS = new Database.CsvProgressListener() {
        public void setProgress(int progress) { }
        public void setMessageId(int messageId) { }
        public void setMax(int maxProgress) { }
        public void finished() { }
        public void setMaxSteps(int maxSteps) { }
    };

    private final TestType mType;
    private final String mFileName;
    private final int mSteps;

    CsvWriters(TestType type, String fileName, int steps) {
        mType = type;
        mFileName = fileName;
        mSteps = steps;
    }

    abstract void write(Writer out, Database db, Map<TestType, Database.Results> results, Cursor configCursor,
                        Database.NetParams netParams, Database.CsvProgressListener listener) throws IOException;

    public boolean hasCsvFile(CampaignConfig config) {
        return config.hasTest(mType);
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * The progress messages (setMessageId) this writer gives.
     */
    public int getTotalSteps() {
        return mSteps;
    }

    public void writeCsv(Writer out, Database db, Map<TestType, Database.Results> results, Cursor configCursor,
                         Database.NetParams netParams, Database.CsvProgressListener listener) throws IOException {
        write(out, db, results, configCursor, netParams, listener != null ? listener : NO_PROGRESS);
    }

    private static String time(long millis) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date(millis));
        }
    }

    private static void row(Writer out, Object... columns) throws IOException {
        StringBuilder sb = new StringBuilder(128);
        for (int i = 0; i < columns.length; i++) {
            sb.append(i == 0 ? "" : ",").append(columns[i]);
        }
        out.write(sb.append(NL).toString());
    }
}
