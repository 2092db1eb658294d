package com.welvatec.C4uRetailer.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestion list for an AutoCompleteTextView: shows the names that contain the typed text,
 * ignoring case. The full list is kept apart, so every new text is matched against all names.
 */
public class CityArrayAdapter extends ArrayAdapter<String>
{
	private List<String> allNames;

	public CityArrayAdapter(Context context, int layoutRes, ArrayList<String> items)
	{
		super(context, layoutRes, new ArrayList<String>(items));
		allNames = new ArrayList<>(items);
	}

	/** Whether a name is suggested for the typed text (already lower-cased). */
	protected boolean matches(String name, String typed)
	{
		return name.toLowerCase().contains(typed);
	}

	@Override
	public Filter getFilter()
	{
		return new Filter()
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				List<String> matches = new ArrayList<>();
				String typed = constraint == null ? "" : constraint.toString().toLowerCase();
				for (String name : allNames)
				{
					if (matches(name, typed)) matches.add(name);
				}
				FilterResults results = new FilterResults();
				results.values = matches;
				results.count = matches.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				setNotifyOnChange(false);
				clear();
				addAll((List<String>) results.values);
				notifyDataSetChanged();
			}
		};
	}
}
