package uk.co.talridor.rantcell.freeapppro.common.test;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.ScheduleConfigures;

/**
 * One weekday page in ScheduleActivity, listing that day's scheduled tests.
 */
public class Tab extends Fragment {
    private static final String TAG = "Tab";

    private List<String> list = new ArrayList<>();
    private SchedulerAdapter schedulerAdapter;
    private String day;

    /** For the system's recreation after a restore; the day comes back from the arguments. */
    public Tab() {
    }

    /**
     * The day is kept in a field and in the arguments, so a fragment recreated by the system
     * after a restore gets it back.
     */
    public Tab(String day) {
        this.day = day;
        Bundle arguments = new Bundle();
        arguments.putString("day", day);
        setArguments(arguments);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.day_wise_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (day == null) {
            day = getArguments().getString("day");
        }
        // The lookup runs on the main thread, and so does copying into the list.
        JSONArray scheduleList = ScheduleConfigures.getScheduleAlarmList(getContext(), day);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        schedulerAdapter = new SchedulerAdapter(list);
        recyclerView.setAdapter(schedulerAdapter);

        loadData(scheduleList);
    }

    private void loadData(JSONArray result) {


        // The list is filled on the main thread, where the RecyclerView reads it, and the refresh
        // is then posted after it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if (schedulerAdapter != null && result!=null) {
                    // Clearing first means reloading the same day replaces rows instead of adding
                    // duplicates.
                    schedulerAdapter.list.clear();
                    for(int i=0;i<result.length();i++){
                        try {
                            schedulerAdapter.list.add(result.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                // The refresh is posted even when the result is null, which just redraws the
                // current list.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        schedulerAdapter.notifyDataSetChanged();

                    }
                });
            }
        });
    }

}
