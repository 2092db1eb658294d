/*
 * Shows one offer image per entry of a JSON array of image URLs, loading each into its row with
 * Glide; the count is zero when the array is null.
 */
package com.welvatec.C4uRetailer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welvatec.C4uRetailer.R;

import org.json.JSONArray;
import org.json.JSONException;

public class OffersAlertAdapter extends BaseAdapter
{
	private Context context;
	private JSONArray values;

	public OffersAlertAdapter(Context context, JSONArray values)
	{
		this.context = context;
		this.values = values;
	}

	@Override
	public int getCount()
	{
		if (values!=null)
		{
			return values.length();
		}
		return 0;
	}

	@Override
	public Object getItem(int position)
	{
		return 1;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// Row views are reused when offered, so only the image has to be set for each position.
		if (convertView == null)
		{
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.offers_alert_layout, parent, false);
		}

		ImageView offerImg = (ImageView)convertView.findViewById(R.id.offers_alert_image);
		
		String url=null;
		
		try
		{
			// An entry that cannot be read as a string leaves url null, so no load starts and the
			// row's image view is left untouched.
			url=values.getString(position);
		} catch (JSONException e)
		{
		}
		
		if (url!=null)
		{
			Glide.with(this.context).load(url).into(offerImg);
		}
		
		return convertView;
	}
}
