/*
 * Backs a ListView of campaign runs using the caller's list, which is stored without copying.
 * addListItemToAdapter appends to that list and deleteItem removes from it, and each then calls
 * notifyDataSetChanged. getView builds a new row or reuses a recycled one, with a ViewHolder kept
 * in the row tag. It colours the status text by its localized string, and shortens the combined
 * upload statuses to their first word.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;

public class CampaignListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<CampaignItems> mCampaignList;
    public static CampaignConfig mConfig;
    LayoutInflater inflater;
    View view;
    int count = 10;
    public static BufferedWriter out;

    /**
     * Caches the three TextViews so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView Name;
        TextView Date;
        TextView Status;
    }

    public CampaignListAdapter(Context context,
                               List<CampaignItems> campaigns) {
        mContext = context;
        mCampaignList = campaigns;

    }

    /**
     * Uses the platform "untitled" string when the campaign has no name.
     */
    private static String getCampaignName(Context context, CampaignConfig config) {
        String name = config.campaignName;
        if (name == null)
            name = context.getString(android.R.string.untitled);
        return(name);
    }

    /**
     * Removes duplicates from the incoming list in place, keeping first-seen order, so the
     * caller's list is changed. Items are compared by reference, and items already in the adapter
     * are not checked against the new ones.
     */
    public void addListItemToAdapter(List<CampaignItems> list){
        if(list!=null){
            Set<CampaignItems> hs = new LinkedHashSet<>(list);
            list.clear();
            list.addAll(hs);
            writeToFile("adapter hashmap list"+list);
            mCampaignList.addAll(list);
            notifyDataSetChanged();
        }
        notifyDataSetChanged();
    }

   public void updateResults(){
       notifyDataSetChanged();
   }

    @Override
    public int getCount() {
        return mCampaignList.size();
    }

    @Override
    public CampaignItems getItem(int index) {
        return mCampaignList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is just the position, so it changes when earlier items are removed.
        return index;
    }
   /**
    * Removes the first element that is the same reference as i; an unmatched item leaves the list
    * unchanged.
    */
   public  void  deleteItem(CampaignItems i){
        mCampaignList.remove(i);
        notifyDataSetChanged();
   }
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        CampaignItems item;
        ViewHolder viewHolder;
        Log.i("Listview" +position);
        Log.i("Listview" +view);
        // A null row means nothing can be recycled, so one is inflated and its views are cached in
        // the tag. Otherwise the cached holder is reused.
        if (row == null) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.campaign_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.Name = row.findViewById(android.R.id.text1);
            viewHolder.Date = row.findViewById(android.R.id.text2);
            viewHolder.Status = row.findViewById(R.id.status_text);
            row.setTag(viewHolder);

        }else {
                    viewHolder = (ViewHolder)row.getTag();
            Log.i("ListViewTaking from recycler" +position);

        }
        // Any binding exception, such as a null status or config, is only logged, and the row is
        // returned only partly bound.
        try {

            item = getItem(position);

            Log.i("itemdata" +item);
            String mydb=item.status.toLocalizedString(mContext);
            viewHolder.Name.setText(getCampaignName(mContext, item.config));
            viewHolder.Date.setText(item.getFormattedDate());
            viewHolder.Status.setText(item.status.toLocalizedString(mContext));
            // The localized text is compared with English literals, so a row is coloured only when
            // its text equals one of them. For example, "ABORTED/UPLOAD FAILED" is shown as
            // "ABORTED" in amber 0xFFFFCC00, an opaque ARGB value.
            if(mydb.equalsIgnoreCase("COMPLETED")){
                viewHolder.Status.setTextColor(Color.GREEN);
            }else if(mydb.equalsIgnoreCase("ABORTED")) {
                viewHolder.Status.setTextColor(0xFFFFCC00);
            }else if (mydb.equalsIgnoreCase("EXECUTING")) {
                viewHolder.Status.setTextColor(Color.parseColor("#3399FF"));
            }else if(mydb.equalsIgnoreCase("COMPLETED/UPLOADED")){
                viewHolder.Status.setText("COMPLETED");
                viewHolder.Status.setTextColor(Color.GREEN);
            }else if(mydb.equalsIgnoreCase("ABORTED/UPLOADED")) {
                viewHolder.Status.setText("ABORTED");
                viewHolder.Status.setTextColor(0xFFFFCC00);
            }else if(mydb.equalsIgnoreCase("ABORTED/UPLOAD FAILED")) {
                viewHolder.Status.setText("ABORTED");
                viewHolder.Status.setTextColor(0xFFFFCC00);
            }else if(mydb.equalsIgnoreCase("COMPLETED/UPLOAD FAILED")){
                viewHolder.Status.setText("COMPLETED");
                viewHolder.Status.setTextColor(Color.GREEN);
            }
        }catch(Exception e){
            Log.i("Listview Exception" +e);
            writeToFile("Listview exception "+e);

        }
        return row;

    }

    public void writeToFile(String log) {
    }
}
