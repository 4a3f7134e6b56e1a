package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import standin.Http;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;

/**
 * The disclaimer, sign-up on the backend's page with its trial request (refused by the stand-in) and the
 * login that lies past the trial, and the subscription page (no plan is ever granted).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignUpTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
        Device.create(CallTestService.class); // the home screen binds the test service
    }

    /**
     * Signs in against the stand-in with an account made on its sign-up page, on the login screen that the app opens
     * past the trial check (NewLoginActivity); leaves its success dialog open.
     */
    static void signIn(String email, String password) throws Exception {
        Device.servers().backend.register(email, password);
        Activity login = Device.launch(new Intent(Device.app(), NewLoginActivity.class));
        ((TextView) login.findViewById(R.id.login_email)).setText(email);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        assertTrue(Device.waitFor(() -> Device.prefs().getBoolean("AppAuthenticated", false), Duration.ofSeconds(10)));
    }

    private static List<Http.Received> requestsSince(int from) throws Exception {
        List<Http.Received> all = Device.servers().backendHttp.received();
        return all.subList(from, all.size());
    }

    /** Waits for the screen's alert of that title; returns the texts shown, written as a PNG. */
    private static String shown(Activity activity, String title, String name) throws Exception {
        assertTrue(Device.waitFor(() -> Device.dialog(activity) instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) Device.dialog(activity)).getTitle())), Duration.ofSeconds(10)));
        return Device.screen(activity, name);
    }

    @Test
    public void acceptedDisclaimerLeadsToNamingTheServer() throws Exception {
        Activity disclaimer = Device.launch(new Intent(Device.app(), DisclaimerActivity.class));
        Device.screen(disclaimer, "disclaimer");

        disclaimer.findViewById(R.id.disclaimer_accept).performClick();

        assertEquals(IpIdentificationActivity.class, Device.follow().getClass());
        assertTrue(Device.prefs().getBoolean("DisclaimerAccepted", false));
    }

    @Test
    public void refusedDisclaimerClosesAndIsAskedAgain() {
        Activity disclaimer = Device.launch(new Intent(Device.app(), DisclaimerActivity.class));

        disclaimer.findViewById(R.id.disclaimer_refuse).performClick();

        assertNull(Device.follow());
        assertFalse(Device.prefs().contains("DisclaimerAccepted"));
    }

    @Test
    public void signUpHasItsTrialRefusedAndTheLoginPastTheTrialSignsIn() throws Exception {
        Activity identify = Device.launch(MainActivityTest.launcher());
        identify.findViewById(R.id.ip_continue).performClick();
        signupWebviewActivity signup = (signupWebviewActivity) Device.follow();
        WebView page = signup.findViewById(R.id.webView);
        assertEquals(Device.prefs().getString("url_address", null) + "/mobileregister.html", shadowOf(page).getLastLoadedUrl());
        signupWebviewActivity.WebAppInterface rantcell = (signupWebviewActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Rantcell");
        int from = Device.servers().backendHttp.received().size();

        // the page's form: its script hands the fields to the app, and the account is made on the server
        rantcell.saveUserInfo("new@example.com", "secret1");
        Device.servers().backend.register("new@example.com", "secret1");
        rantcell.sendTrialRequest();

        assertTrue(shown(signup, "Trial activation failed!", "signup-trial-refused").contains("Unknown error occured!"));
        assertEquals("GET /service/checktimeusageweb?userEmail=new%40example.com", requestsSince(from).get(0).toString());
        assertFalse(Device.prefs().getBoolean("AccountStatus", false));

        signup.autoLogin(); // what an activated trial runs

        assertTrue(shown(signup, "Success", "signup-logged-in").contains("Successfully logged in. new@example.com"));
        assertTrue(Device.prefs().getBoolean("AppAuthenticated", false));
        assertFalse(Device.prefs().getBoolean("AccountStatus", false)); // a login grants no account status
        assertFalse(Device.prefs().getBoolean("IndoorStatus", true));
        assertFalse(Device.prefs().getBoolean("IperfAllowed", true));
        ((AlertDialog) Device.dialog(signup)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Launcher_Activity.class, Device.follow().getClass());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheScreenSaysSo() throws Exception {
        Device.servers().backend.register("typo@example.com", "secret1");
        signupWebviewActivity signup = (signupWebviewActivity) Device.launch(new Intent(Device.app(), signupWebviewActivity.class));
        WebView page = signup.findViewById(R.id.webView);
        ((signupWebviewActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Rantcell")).saveUserInfo("typo@example.com", "secret2");

        signup.autoLogin();

        assertTrue(shown(signup, "Login Failed!", "signup-wrong-password").contains("Invalid username or password!"));
        assertFalse(Device.prefs().getBoolean("AppAuthenticated", false));
    }

    @Test
    public void subscriptionPageWithoutAPlanFailsAndSaysSo() throws Exception {
        Device.prefs().edit().putString("Email", "plan@example.com").commit();
        // as NewCampaignActivity's expiry alert opens it once the time-usage check is refused
        Activity plan = Device.launch(new Intent(Device.app(), subscriptionPlanActvity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        WebView page = plan.findViewById(R.id.webView);
        String html = shadowOf(page).getLastLoadData().data;
        assertTrue(html, html.contains("Account: plan@example.com") && html.contains("<b id=\"plan\">0</b>"));

        // the page's Check button, which reports a plan of "0" as not activated
        ((subscriptionPlanActvity.WebAppInterface) shadowOf(page).getJavascriptInterface("Rantcell")).checkStatus("Not Activated");

        assertTrue(shown(plan, "Subscription failed!", "subscription-not-activated").contains("Unknown error occured!"));
        assertFalse(Device.prefs().getBoolean("AccountStatus", false));
        ((AlertDialog) Device.dialog(plan)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(IpIdentificationActivity.class, Device.follow().getClass());
    }
}
