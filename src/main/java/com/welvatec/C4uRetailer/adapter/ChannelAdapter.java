/*
 * Shows each JSON object in items as a channel row with its name and genre, and a logo that Glide
 * loads from the "logo" URL. getItem returns null and getItemId returns 0, so rows are told apart
 * only by position.
 */
package com.welvatec.C4uRetailer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvatec.C4uRetailer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelAdapter extends BaseAdapter
{
    Context context;
    JSONArray items;

    public ChannelAdapter(Context context, JSONArray items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        // Follows the array's current length, so objects added to the same JSONArray show on the
        // next refresh.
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
        View row = inflater.inflate(R.layout.channel_item, null, false);

        TextView nameTv, genreTv;
        ImageView logoIv;

        nameTv = (TextView) row.findViewById(R.id.channel_item_nameTV);
        genreTv = (TextView) row.findViewById(R.id.channel_item_genreTV);
        logoIv = (ImageView) row.findViewById(R.id.channel_item_logoIV);

        // If a key is missing, getString throws, the row keeps the fields set before that point,
        // and the rest stay as inflated.
        try
        {
            JSONObject item = items.getJSONObject(i);
            nameTv.setText(item.getString("name"));
            genreTv.setText(item.getString("genre"));
            String url = item.getString("logo");
            // Glide.with(context) ties the image request to that context's lifecycle, so loading
            // happens off the calling thread and the view is filled when the image arrives.
            Glide.with(context).load(url).into(logoIv);
        }
        catch (JSONException ex)
        {
        }


        return row;
    }
}
