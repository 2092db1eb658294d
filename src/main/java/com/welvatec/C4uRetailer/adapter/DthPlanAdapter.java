/*
 * Lists DTH plans from a JSONArray. Each row shows the package name and validity split from
 * "sub_product", the "description", and the amount with an "Rs " prefix. Tapping the amount button
 * or anywhere on the row opens DTHSubActivity with the plan's JSON text.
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
import com.welvatec.C4uRetailer.activity.DTHSubActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DthPlanAdapter extends BaseAdapter
{
    Context context;
    JSONArray items;

    public DthPlanAdapter(Context context, JSONArray items)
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
    public Object getItem(int i)
    {
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.dthplan_item, null, false);

        TextView validityTv, pkgNameTv, channelTv;
        Button amountBtn;
        RelativeLayout layout;

        validityTv = (TextView) row.findViewById(R.id.dthplan_item_validityTv);
        pkgNameTv = (TextView) row.findViewById(R.id.dthplan_item_packageTv);
        channelTv = (TextView) row.findViewById(R.id.dthplan_item_channelTv);
        amountBtn = (Button) row.findViewById(R.id.dthplan_item_amountBtn);
        layout = (RelativeLayout) row.findViewById(R.id.dthplan_item_layout);

        try
        {
            // Declared final so both click listeners can capture the same plan object.
            final JSONObject item = items.getJSONObject(i);
            // split takes a regex, so "|" is escaped. "sub_product" holds the name and validity,
            // for example "Gold|30 days" gives "Gold" and "30 days". Without a "|" the whole value
            // is the name and no validity is shown.
            String[] nameVal = item.getString("sub_product").split("\\|");
            pkgNameTv.setText(nameVal[0]);
            validityTv.setText(nameVal.length > 1 ? nameVal[1] : "");
            channelTv.setText(item.getString("description"));
            String amt = item.getString("amount");
            // The amount is shown as the raw string with a prefix, e.g. "199" becomes "Rs 199".
            amountBtn.setText("Rs " + amt);
            amountBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // item.toString() passes the whole plan as JSON text, including fields that
                    // the row does not show.
                    context.startActivity(DTHSubActivity.createIntent(context, item.toString()));
                }
            });
            // The row does the same as the amount button, so a tap anywhere on the plan opens it.
            layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    context.startActivity(DTHSubActivity.createIntent(context, item.toString()));
                }
            });
        }
        catch (JSONException ex)
        {
        }


        return row;
    }
}
