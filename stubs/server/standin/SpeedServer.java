package standin;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the speed-test server at http://&lt;server&gt;:5551 (NearestServer and the regional
 * servers): GET /&lt;size&gt;&lt;kb|mb|gb&gt;.txt sends a text body of that size (1.5gb.txt is 1.5 GiB),
 * generated as it is sent, at up to 200 MiB/s as over a fast link (unpaced, this machine sends a
 * whole 1.5 GiB file between two of the phone's once-a-second traffic samples, which then see
 * nothing); POST /upload reads and counts what it is sent; GET /videos/&lt;name&gt;
 * serves a file from the videos folder beside this one (RantcellLanding.mp4, a two-second H.264
 * clip made on this machine with Debian's ffmpeg).
 */
public class SpeedServer implements Http.Handler {

    private static final long BYTES_PER_MS = 200L << 10;
    private static final Pattern SIZED = Pattern.compile("/(\\d+(?:\\.\\d+)?)(kb|mb|gb)\\.txt", Pattern.CASE_INSENSITIVE);
    private final File videos;

    public SpeedServer(File videos) {
        this.videos = videos;
    }

    @Override
    public void handle(Http.Exchange x) throws IOException {
        Matcher sized = SIZED.matcher(x.path);
        if (x.path.equals("/upload")) {
            long n = x.countBody();
            x.respond(200, null, "text/plain", n + " bytes received");
        } else if (sized.matches()) {
            String unit = sized.group(2).toLowerCase(Locale.ROOT);
            long length = (long) (Double.parseDouble(sized.group(1))
                    * (unit.equals("kb") ? 1L << 10 : unit.equals("mb") ? 1L << 20 : 1L << 30));
            OutputStream out = x.respond(200, null, "text/plain", length);
            byte[] block = new byte[65536];
            for (int i = 0; i < block.length; i++) {
                block[i] = (byte) (i % 64 == 63 ? '\n' : '0' + i % 10);
            }
            long start = System.currentTimeMillis();
            for (long sent = 0; sent < length; sent += block.length) {
                out.write(block, 0, (int) Math.min(block.length, length - sent));
                long early = sent / BYTES_PER_MS - (System.currentTimeMillis() - start);
                if (early > 0) {
                    try {
                        Thread.sleep(early);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
            }
            out.flush();
        } else if (x.path.startsWith("/videos/")) {
            File file = new File(videos, x.path.substring("/videos/".length()));
            if (file.isFile() && videos.equals(file.getParentFile())) {
                x.respond(200, null, "video/mp4", file.length()).write(Files.readAllBytes(file.toPath()));
            }
        }
    }
}
