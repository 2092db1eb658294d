/*
 * Lists DTH recharge packages with their name, type and price. Choosing a price writes it into the
 * amount field of DthFragment.currentInstance and closes BrowsePlansActivity.instance. The
 * channels button asks that activity to show the channel list for the package's "package_id". Both
 * actions reach the screens only through these static instance fields, each checked for null at
 * tap time.
 */
package com.welvatec.C4uRetailer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.BrowsePlansActivity;
import com.welvatec.C4uRetailer.fragment.DthFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DthRechargePlanAdapter extends BaseAdapter
{
    JSONArray items;
    Context context;

    public DthRechargePlanAdapter(Context context, JSONArray items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        // The row count follows the array's current length.
        return items.length();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.dth_recharge_plan_item, null, false);

        TextView pkgNameTv = (TextView) row.findViewById(R.id.dth_plan_item_pkgNameTv);
        TextView pkgTypeTv = (TextView) row.findViewById(R.id.dth_plan_item_pkgTypeTv);

        Button amountBtn = (Button) row.findViewById(R.id.dth_plan_item_amountBtn);
        Button channelBtn = (Button) row.findViewById(R.id.dth_plan_item_showChannelsBtn);

        RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.dth_plan_item_layout);

        try
        {
            final JSONObject jsonObject = items.getJSONObject(position);
            pkgNameTv.setText(jsonObject.getString("package_name"));
            pkgTypeTv.setText(jsonObject.getString("package_type"));
            // Kept as the exact string from the JSON and made final, so the listener writes it
            // into the amount field unchanged, without the "Rs " prefix.
            final String price = jsonObject.getString("package_price");
            amountBtn.setText("Rs " + price);

            amountBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The fragment and the activity are checked separately: if the fragment is
                    // gone the activity still closes, and if the activity is gone the field is
                    // still filled.
                    if (DthFragment.currentInstance != null)
                    {
                        DthFragment.currentInstance.amountField.setText(price);
                    }
                    if (BrowsePlansActivity.instance != null)
                    {
                        BrowsePlansActivity.instance.finish();
                    }
                }
            });


            // "package_id" is read only when the button is tapped. If it is missing or not
            // numeric, getInt throws and the tap does nothing.
            channelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (BrowsePlansActivity.instance != null)
                    {
                        try
                        {
                            BrowsePlansActivity.instance.showChannelList(jsonObject.getInt("package_id"));
                        }
                        catch (JSONException ex)
                        {

                        }
                    }
                }
            });

        }
        catch (JSONException ex)
        {

        }

        return row;
    }
}
