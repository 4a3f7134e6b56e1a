/*
 * Stand-in for AChartEngine's org.achartengine.GraphicalActivity (no registry here serves the library): shows
 * the chart of the Intent's "chart" extra full screen, titled by its "title" extra (no title bar when
 * that is null). Written from this app's calls; it must be declared in the manifest.
 */
package org.achartengine;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import org.achartengine.chart.AbstractChart;

public class GraphicalActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(title);
        }
        setContentView(new GraphicalView(this, (AbstractChart) getIntent().getSerializableExtra("chart")));
    }
}
