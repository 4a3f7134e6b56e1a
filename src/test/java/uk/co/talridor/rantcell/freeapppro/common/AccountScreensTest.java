package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity.ContactUs;

/** The profile, the About screen and the issue report (ContactUs) with the database attached. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountScreensTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
    }

    @Test
    public void profileShowsTheSignedInUser() throws Exception {
        SignUpTest.signIn("profile@example.com", "secret1");
        HomeSpeedTestTest.home().findViewById(R.id.ic_profile).performClick();
        Activity profile = Device.follow();

        assertEquals(ProfileActivity.class, profile.getClass());
        assertEquals("profile@example.com", ((TextView) profile.findViewById(R.id.user_email)).getText().toString());
        Device.screen(profile, "profile");
    }

    @Test
    public void aboutShowsTheVersionAndTheSupportAddress() throws Exception {
        HomeSpeedTestTest.home().findViewById(R.id.ic_result).performClick();
        Activity list = Device.follow();
        shadowOf(list).clickMenuItem(R.id.menu_about);
        Activity about = Device.follow();

        String texts = Device.screen(about, "about");
        assertTrue(texts, texts.contains("1.0.56") && texts.contains("support@company.example"));
    }

    private static ContactUs contactUs() {
        HomeSpeedTestTest.home().findViewById(R.id.ic_result).performClick();
        shadowOf(Device.follow()).clickMenuItem(R.id.menu_contact_us);
        return (ContactUs) Device.follow();
    }

    @Test
    public void issueReportIsMailedWithTheDatabase() throws Exception {
        Robolectric.setupContentProvider(Device.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ContactUs contact = contactUs();
        ((TextView) contact.findViewById(R.id.EdtProb)).setText("Upload stalls at 50%");
        Device.screen(contact, "contact-us");
        assertEquals("Send Error Report", contact.getActionBar().getTitle());

        contact.findViewById(R.id.sendreport).performClick();

        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Upload stalls at 50%", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        File copy = new File(Device.app().getExternalCacheDir(), attached.getLastPathSegment());
        // the app's own database (databases/krome) goes with the mail
        File db = Device.app().getDatabasePath("krome");
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(db.toPath()), Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void issueReportBeforeQKeepsTheDatabaseCopyPrivate() throws Exception {
        ContactUs contact = contactUs();
        ((TextView) contact.findViewById(R.id.EdtProb)).setText("Upload stalls at 50%");
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P); // a phone before Q
        try {
            contact.findViewById(R.id.sendreport).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        Intent mail = shadowOf(contact).getNextStartedActivity();
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // the copy sent is in the app's own cache, none on shared storage where other apps read it
        File copy = new File(new File(Device.app().getCacheDir(), "krome"), attached.getLastPathSegment());
        File db = Device.app().getDatabasePath("krome");
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(db.toPath()), Files.readAllBytes(copy.toPath())));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "krome").exists());
    }

    @Test
    public void mailAppReturningOkClosesTheScreen() throws Exception {
        Robolectric.setupContentProvider(Device.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ContactUs contact = contactUs();
        ((TextView) contact.findViewById(R.id.EdtProb)).setText("Upload stalls at 50%");
        contact.findViewById(R.id.sendreport).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity();

        InstrumentationRegistry.getInstrumentation().callActivityOnStop(contact); // the mail app covers the screen
        shadowOf(contact).receiveResult(mail, Activity.RESULT_OK, new Intent());

        assertTrue(contact.isFinishing());
    }

    @Test
    public void emptyIssueSendsNothing() {
        ContactUs contact = contactUs();

        contact.findViewById(R.id.sendreport).performClick();

        assertNull(shadowOf(contact).getNextStartedActivity());
    }
}
