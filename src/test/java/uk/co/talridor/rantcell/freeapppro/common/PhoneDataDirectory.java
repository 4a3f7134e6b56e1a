package uk.co.talridor.rantcell.freeapppro.common;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * The phone's data partition: as on a phone, &lt;data&gt;/data/&lt;package&gt; is the app's data folder (ContactUs
 * reads its database there). Robolectric answers this machine's /data, which holds no app. Named in
 * robolectric.properties, so it is the phone of every test and of the start.
 */
@Implements(Environment.class)
public class PhoneDataDirectory extends ShadowEnvironment {

    @Implementation
    protected static File getDataDirectory() {
        Application app = RuntimeEnvironment.getApplication();
        File data = new File(app.getDataDir().getParentFile(), "data");
        File own = new File(data, "data/" + app.getPackageName());
        if (!Files.isSymbolicLink(own.toPath())) {
            own.getParentFile().mkdirs();
            try {
                Files.createSymbolicLink(own.toPath(), app.getDataDir().toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return data;
    }
}
