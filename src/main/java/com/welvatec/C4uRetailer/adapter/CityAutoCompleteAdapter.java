package com.welvatec.C4uRetailer.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Airport suggestions. Items read "CityName(CODE),CC"; besides the item text, the name of its
 * country (countryNames: lower-case country code to lower-case name) also matches the typed text.
 * A picked item is put into the field exactly as listed.
 */
public class CityAutoCompleteAdapter extends CityArrayAdapter
{
	private HashMap<String, String> countryNames;

	public CityAutoCompleteAdapter(Context context, int layoutRes, ArrayList<String> items,
			HashMap<String, String> countryNames)
	{
		super(context, layoutRes, items);
		this.countryNames = countryNames;
	}

	@Override
	protected boolean matches(String name, String typed)
	{
		String country = countryNames.get(name.substring(name.lastIndexOf(',') + 1).toLowerCase());
		return super.matches(name, typed) || (country != null && country.contains(typed));
	}
}
