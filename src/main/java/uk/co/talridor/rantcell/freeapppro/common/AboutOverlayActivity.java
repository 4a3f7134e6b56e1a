package uk.co.talridor.rantcell.freeapppro.common;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class AboutOverlayActivity extends AppCompatActivity {
    public static final String[] DIALOGUE = {
    };
    public static final String[] DIALOGUE2 = {
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        int theme = R.style.Theme_Rantcell;
        // The theme must be set before super.onCreate and setContentView, so that the inflated
        // views and toolbar pick up its styling.
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overlay);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow works because the toolbar was just installed as the support action bar; its
        // android.R.id.home click arrives in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Set version name in the text view
        Utils.setTextViewText(this, R.id.copyright, getString(R.string.copyright, getAppVersion()));
        // getAppVersion supplies the format argument for both strings, so a version name of 2.1
        // appears wherever each resource places its placeholder. If the package lookup fails, the
        // argument is null.
        Utils.setTextViewText(this, R.id.version_top, getString(R.string.version_top, getAppVersion()));

        //For Privacy Policy hyperlink
        TextView ourLink = (TextView)findViewById( R.id.link_to_privacy );
        // Without LinkMovementMethod, links in these TextViews are drawn but ignore taps; the same
        // step is repeated for every link view below.
        ourLink.setMovementMethod(LinkMovementMethod.getInstance());

        //Register hyperlink
        TextView ourLink2 = (TextView)findViewById( R.id.link_to_register );
        ourLink2.setMovementMethod(LinkMovementMethod.getInstance());

        //TERMS OF Service Agreement hyperlink
        TextView ourLink3 = (TextView)findViewById( R.id.link_to_terms);
        ourLink3.setMovementMethod(LinkMovementMethod.getInstance());

        //Register hyperlink at the top
        TextView linktopage = (TextView)findViewById( R.id.link_to_register_top );
        linktopage.setMovementMethod(LinkMovementMethod.getInstance());

        //Register hyperlink in the middle
        TextView linktomiddlepage = (TextView)findViewById( R.id.link_to_register_middle );
        linktomiddlepage.setMovementMethod(LinkMovementMethod.getInstance());

        //Supported devices hyperlink
        TextView linktodeviceslist = (TextView)findViewById( R.id.link_to_support_devices );
        linktodeviceslist.setMovementMethod(LinkMovementMethod.getInstance());

        //Support mail link
        TextView supportmail=(TextView)findViewById( R.id.link_to_mail_middle );
        // The mail link is built in code as a mailto anchor with Html.fromHtml, so a tap asks the
        // system for a mail app. It still needs the movement method on the next line to be
        // clickable.
        supportmail.setText(Html.fromHtml("<a href=\"mailto:support@company.example\">support@company.example</a>"));
        supportmail.setMovementMethod(LinkMovementMethod.getInstance());

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));

        for (String aDIALOGUE : DIALOGUE) {
        }

        ((TextView) findViewById(R.id.bunch_of_text)).setText(getString(R.string.aboutoverlay_activity_first));
        ((TextView) findViewById(R.id.bunch_of_text2)).setText(getString(R.string.aboutoverlay_activity_second));
        ((TextView) findViewById(R.id.bunch_of_text3)).setText(getString(R.string.aboutoverlay_activity_third));

        Utils.setTextViewText(this, R.id.copyright, getString(R.string.copyright, getAppVersion()));

    }
    /**
     * Reads versionName for this app's own package from PackageManager, and returns null when the
     * lookup throws NameNotFoundException.
     */
    public String getAppVersion() {
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            String version = pi.versionName;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes explicitly to the campaign list and finishes this screen, and the item
                // is still passed to the superclass afterwards.
                Intent i = new Intent(this, CampaignListActivity.class);
                startActivity(i);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Back also opens the campaign list explicitly and finishes this activity before the
        // default back handling runs.
        Intent campaignList = new Intent(AboutOverlayActivity.this, CampaignListActivity.class);
        startActivity(campaignList);
        finish();
        super.onBackPressed();
    }
}
