/*
 * Lists plans from a JSON array, one row per plan showing validity, description and an amount
 * button. Tapping the button or the row writes the amount into the static MobileFragment
 * instance's amount field and finishes the static BrowsePlansActivity instance, each only when
 * that instance is not null.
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
import com.welvatec.C4uRetailer.fragment.MobileFragment;
import com.welvatec.C4uRetailer.fragment.PlanTabFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanAdapter extends BaseAdapter
{
	Context context;
	JSONArray plans;
	PlanTabFragment fragment;

	public PlanAdapter(Context context, int resource, JSONArray plans,PlanTabFragment fragment)
	{
		this.context = context;
		this.plans = plans;
		this.fragment=fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		LayoutInflater planInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused: a new row is inflated on every call, with no parent attached.
		View plan_item = planInflater.inflate(R.layout.plan_item, null, false);

		TextView validityTv = (TextView) plan_item.findViewById(R.id.plan_item_validityTv);
		TextView descTv = (TextView) plan_item.findViewById(R.id.plan_item_descTv);
		Button amountBtn = (Button) plan_item.findViewById(R.id.plan_item_amountBtn);
		RelativeLayout layout = (RelativeLayout) plan_item.findViewById(R.id.plan_item_layout);

		try
		{
			JSONObject jsonObject = this.plans.getJSONObject(position);

			validityTv.setText(jsonObject.getString("validity"));
			descTv.setText(jsonObject.getString("desc"));
			// Final so both click listeners can capture it; the button shows "Rs 199" while the
			// text field gets the bare "199".
			final String amount = jsonObject.getString("amount");

			amountBtn.setText("Rs " + amount);

			amountBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (MobileFragment.instance!=null)
					{
						MobileFragment.instance.amountEditText.setText(amount);
					}
					if (BrowsePlansActivity.instance!=null)
					{
						BrowsePlansActivity.instance.finish();
					}
				}
			});

			// The whole row repeats the button's action, so a tap anywhere on the plan selects it.
			layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (MobileFragment.instance!=null)
					{
						MobileFragment.instance.amountEditText.setText(amount);
					}
					if (BrowsePlansActivity.instance!=null)
					{
						BrowsePlansActivity.instance.finish();
					}
				}
			});

		} catch (JSONException e)
		{
		}

		// If a plan lacks a key, the row is returned with only the fields read before the failure,
		// and with no click handlers if amount was not reached.
		return plan_item;
	}

	@Override
	public int getCount()
	{
		return this.plans.length();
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
}
