package uk.co.talridor.rantcell.freeapppro.common;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's own TabHost: Robolectric's default shadow keeps added tabs in a list and shows none of them, so
 * ResultsActivity's results, details and map tabs stayed empty. Registered in robolectric.properties; they replace
 * none of TabHost's methods, so the platform's code runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Its tab specs likewise: Robolectric's keeps their indicator and content to itself. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
