package uk.co.talridor.rantcell.freeapppro.common.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL into a file (HttpSpeedTest's download when the server gives no length).
 */
public class GrabWebPage {

    /**
     * Saves what url serves at path, making the missing folders on the way.
     */
    public static void getFile(String url, String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
        } finally {
            conn.disconnect();
        }
    }
}
