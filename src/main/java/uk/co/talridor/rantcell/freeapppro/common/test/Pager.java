/*
 * Supplies pager pages for a week. Each position from 0 to 6 maps to a new Tab fragment for one
 * day, with Monday at position 0. The page count is whatever count the constructor received.
 * Because this is a state pager adapter, the fragment manager can save those fragments and
 * recreate them as pages leave and return.
 */
package uk.co.talridor.rantcell.freeapppro.common.test;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class Pager extends FragmentStatePagerAdapter {
    private static  final  String TAG="Pager";
    int tabCount;

    public Pager(FragmentManager fragmentManager, int tabCount) {
        super(fragmentManager);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager calls this whenever it needs a fresh fragment for a position. For example,
        // position 2 builds the Wednesday tab.
        Log.d(TAG, "getItem: "+ position);
        switch (position){
            case 0:
                return new Tab("Monday");
            case 1:
                return new Tab("Tuesday");
            case 2:
                return new Tab("Wednesday");
            case 3:
                return new Tab("Thursday");

            case 4:
                return new Tab("Friday");
            case 5:
                return new Tab("Saturday");
            case 6:
                return new Tab("Sunday");
            default:
                return null;

        }

    }

    @Override
    public int getCount() {
        Log.d(TAG, "getCount: "+ tabCount);
        // ScheduleActivity passes its tab count here, so the pages and the Mon–Sun tabs line up
        // one to one.
        return tabCount;
    }
}
