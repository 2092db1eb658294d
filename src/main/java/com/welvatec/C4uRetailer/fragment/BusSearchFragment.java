/*
 * Collects a one-way bus search: an origin and a destination city picked from a list fetched from
 * the server, plus a departure date, and starts BusOnewayActivity once all three pass validation.
 * onActivityCreated binds the views and wires every listener. When the device is online, it also
 * calls loadBusCities, which keeps the form hidden behind a progress view until the city list
 * arrives. Two parallel lists hold city names and ids at the same index, so a typed or picked name
 * is turned into its id through its position. The chosen names, ids and date live in public fields
 * that validateInputs fills just before the search starts.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.Bus.BusOnewayActivity;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.adapter.CityArrayAdapter;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.DateUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class BusSearchFragment extends CallbackFragment
{
	/**
	 * Static reference to the fragment whose view was created last; it is set in onCreateView and
	 * never cleared here.
	 */
	public static BusSearchFragment currentInstance;
	private View rootView;
	
	ScrollView offlineContainer;
	LinearLayout progressContainer;
	LinearLayout mainLayout;
	
    AutoCompleteTextView fromCityInput, toCityInput;
    TextView departureDateView;
    Button searchButton;
    ImageView swapArrowImage;
    SharedPreferences prefs;
    
    Calendar minDateCalendar, departureCalendar;
    DatePickerDialog.OnDateSetListener dateSetListener;
    
    /**
     * Filled together by loadBusCities, so cityIds.get(i) is the id of cityNames.get(i); every
     * name-to-id lookup depends on this alignment and on indexOf matching names exactly, case
     * included.
     */
    ArrayList<String> cityNames = new ArrayList<String>();
	ArrayList<String> cityIds = new ArrayList<String>();
	
	/**
	 * Taken from the text inputs; the ids are set when a suggestion is picked, and validateInputs
	 * clears both ids first and sets them again only when every check passes.
	 */
	public String fromCity="", fromCityId="", toCity="", toCityId="";
	public String journeyDate="";
    
    /**
     * Set true only by the swap handler; the from-city watcher consumes it on its next call and
     * resets it to false.
     */
    public boolean suppressTextWatcher=false;
    /**
     * Running total in degrees, so each swap turns the arrow another half turn (0, 180, 360 and so
     * on) rather than back and forth.
     */
    float arrowRotation=0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_bus, container, false);
        // Holds the retailer id and key that loadBusCities sends with its request.
        prefs = this.getActivity().getSharedPreferences("C4UR",Context.MODE_PRIVATE);
        currentInstance = this;
        
        return rootView;
    }
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retained so the city lists and chosen values survive an activity change;
		// onActivityCreated still binds views and listeners again for each new view.
		setRetainInstance(true);
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		progressContainer = (LinearLayout)rootView.findViewById(R.id.container_progress);
		mainLayout = (LinearLayout)rootView.findViewById(R.id.bus_mainLayout);
		offlineContainer = (ScrollView)rootView.findViewById(R.id.container_offline);
		
		fromCityInput = (AutoCompleteTextView)rootView.findViewById(R.id.bus_from_actv);  
        toCityInput = (AutoCompleteTextView)rootView.findViewById(R.id.bus_to_actv);
        departureDateView = (TextView) rootView.findViewById(R.id.bus_departureDate_tv);
        searchButton = (Button) rootView.findViewById(R.id.bus_search_btn);
        swapArrowImage = (ImageView) rootView.findViewById(R.id.bus_doubleArrow_Img);
        
        // Both take the moment the view is bound: minDateCalendar is the earliest date the picker
        // allows, and departureCalendar is the date the picker opens on, updated with each choice.
        minDateCalendar = Calendar.getInstance();
        departureCalendar = Calendar.getInstance();
        
        AppUtils.hideKeyboard(this.getView(), this.getActivity());
        
        searchButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// Only valid input starts the results activity; validateInputs shows its own
				// message when a check fails.
				if(validateInputs())
				{	
					Intent intent = BusOnewayActivity.createIntent(getActivity());
					BusSearchFragment.this.startActivity(intent);
				}
			}
        });
        
        
        swapArrowImage.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// Lets the text watcher skip its same-city check once for the swap
				suppressTextWatcher = true;
				
				toCity = toCityInput.getText().toString(); 
				fromCity = fromCityInput.getText().toString();
				
				toCityInput.setText(fromCity);
				fromCityInput.setText(toCity);
				
				toCityInput.clearFocus();
				fromCityInput.clearFocus();
				
				// Read back after the swap so the fields hold the texts now shown, and the cursor
				// is then placed at the end of the new origin text.
				toCity = toCityInput.getText().toString(); 
				fromCity = fromCityInput.getText().toString();
				fromCityInput.setSelection(fromCity.length());
				
				arrowRotation += 180;
				swapArrowImage.animate().rotation(arrowRotation).start();
			}
        });
        
        
        
        fromCityInput.addTextChangedListener(new TextWatcher() 
        {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// After a swap the texts are simply exchanged, so the clear below is skipped once;
				// otherwise, typing an origin equal to the destination, ignoring case, empties the
				// destination.
				if(suppressTextWatcher) { suppressTextWatcher=false; return; }
				
				String fromCityName = fromCityInput.getText().toString();
				if(fromCityName.equalsIgnoreCase(toCityInput.getText().toString()))
				{
					toCityInput.setText("");
				}
			}
		 });
        
        
        
        
        fromCityInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> adp, View v, int pos, long id) 
			{
				fromCity = fromCityInput.getText().toString(); 
				// The picked text is looked up in cityNames, and its id is taken from the same
				// index in cityIds.
				fromCityId = cityIds.get(cityNames.indexOf(fromCity));
				
				fromCityInput.clearFocus();
				toCityInput.requestFocus();
			}
        });
        
        toCityInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> adp, View v, int pos, long id) 
			{
				toCity = toCityInput.getText().toString(); 
				toCityId = cityIds.get(cityNames.indexOf(toCity));
				
				toCityInput.clearFocus();
				
				AppUtils.hideKeyboard(BusSearchFragment.this.getView(), BusSearchFragment.this.getActivity());
				
				// Opens the date picker on its own only when no date has been chosen yet.
				if(journeyDate.length()<=0)
					showDatePicker();
			}
        });
        
        
        departureDateView.setOnClickListener(new View.OnClickListener()
        {
        	@Override
			public void onClick(View v) 
			{
        		showDatePicker();
			}
        }); 
        
        // Writes the chosen day into departureCalendar and shows it; the time-of-day fields keep
        // the values they had.
        dateSetListener = new DatePickerDialog.OnDateSetListener() 
        {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) 
			{
				departureCalendar.set(Calendar.YEAR, year);
				departureCalendar.set(Calendar.MONTH, monthOfYear);
				departureCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				updateDateLabel();
			}
        };
        
        // Offline, only the offline view is shown and no request is sent; online, the form stays
        // hidden behind the progress view until loadBusCities gets its answer.
        if(NetworkUtils.isOnline(getActivity()))
    	{
    		offlineContainer.setVisibility(View.GONE);
    		mainLayout.setVisibility(View.GONE);
    		progressContainer.setVisibility(View.VISIBLE);
    		loadBusCities();
    	}
    	else
    	{
    		offlineContainer.setVisibility(View.VISIBLE);
    		mainLayout.setVisibility(View.GONE);
    		progressContainer.setVisibility(View.GONE);
    	}
	}

    
    /**
     * Formats the chosen day with DateUtils.datePattern in the US locale; journeyDate is what
     * validateInputs checks for being non-empty, and black text marks a real date rather than the
     * grey placeholder that resetFields puts back.
     */
    private void updateDateLabel() 
    {
    	SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.datePattern, Locale.US);
    	journeyDate = sdf.format(departureCalendar.getTime());
    	departureDateView.setText(journeyDate);
    	departureDateView.setTextColor(Color.BLACK);
	}
    
    public void showDatePicker()
    {
    	AppUtils.hideKeyboard(this.getView(), this.getActivity());
		// onDateChanged is overridden so that changing the day in the picker commits it at once
		// and closes the dialog, without waiting for the confirm button.
		DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), dateSetListener, departureCalendar.get(Calendar.YEAR), departureCalendar.get(Calendar.MONTH), departureCalendar.get(Calendar.DAY_OF_MONTH))
		{
    		@Override
    		public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) 
    		{
    			departureCalendar.set(Calendar.YEAR, year);
    			departureCalendar.set(Calendar.MONTH, monthOfYear);
    			departureCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    			updateDateLabel();
    			this.dismiss();
    		}
		};
		// The dialog cannot be cancelled with back or an outside touch, and dates before
		// minDateCalendar cannot be picked.
		dpDialog.setCancelable(false); 
		dpDialog.getDatePicker().setMinDate(minDateCalendar.getTimeInMillis());
		dpDialog.setTitle("Departure Date");
		dpDialog.show();
    }    
	
    
    public void loadBusCities() 
   	{
    	// The request names the method and carries the stored retailer id and key, each falling
    	// back to the string "0" when it is absent.
    	JSONObject json = new JSONObject();
		
	    try 
	    {
	    	json.put("method", "BusCityList");		
	    	json.put("uId", prefs.getString("ret_id", "0"));
	    	json.put("uKey", prefs.getString("retkey", "0"));
		} 
	    catch (JSONException e){ }
	    
	    DeflatePostTask deflateTask = new DeflatePostTask(json, getActivity(), "Bus", false);
	    deflateTask.setOnResultListener(new DeflatePostTask.ResultListener() 
	    {
			@Override
			public void onResult(String result) 
			{
				try
				{
					JSONObject json = new JSONObject(result);
					int status = json.getInt("ResultStatus");
					if(status==1)
					{
						JSONArray jsonArray = json.getJSONArray("BusCityList");
						
						// Both lists are cleared before refilling, so a repeated load cannot leave
						// duplicates or break the name/id alignment.
						cityNames.clear();
						cityIds.clear();
						// With a status other than 1, an empty list or any parse error, the
						// progress view is hidden and a message is shown below.
						if(jsonArray.length()>=1)
				        {
							for(int i=0;i<jsonArray.length();i++)
				            {
				                JSONObject jsonObj = jsonArray.getJSONObject(i);
				                String cityId = jsonObj.getString("CityId");
				                String cityName = jsonObj.getString("CityName");
				                cityNames.add(cityName);
				                cityIds.add(cityId);
				            }
							
							fromCityInput.setAdapter(new CityArrayAdapter(MainActivity.instance, R.layout.name_item, cityNames));
							// A threshold of 1 shows suggestions after the first typed character.
							fromCityInput.setThreshold(1);
							
							toCityInput.setAdapter(new CityArrayAdapter(MainActivity.instance, R.layout.name_item, cityNames));
							toCityInput.setThreshold(1);
							
							progressContainer.setVisibility(View.GONE);
				    		mainLayout.setVisibility(View.VISIBLE);
				    		offlineContainer.setVisibility(View.GONE);
				    		// Returning here is the only path that reveals the form; every other
				    		// outcome falls through to hide the progress view and show the
				    		// message.
				    		return;
				        }
					}
		        }
		    	catch (Exception e){ }
				progressContainer.setVisibility(View.GONE);
				AppUtils.showMessage("", getActivity());
			}
		});
	    // Runs on the thread pool executor, so it does not wait behind other AsyncTasks queued on
	    // the default serial executor.
	    deflateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }  
    
    
    
    public void resetFields()
    {
    	fromCityInput.setText("");
    	toCityInput.setText("");
    	// The date view shows the pattern itself as a grey placeholder; clearing journeyDate makes
    	// validation ask for a date again.
    	departureDateView.setText(DateUtils.datePattern);
    	journeyDate = "";
    	departureDateView.setTextColor(Color.parseColor("#616161"));
    }
	
		
	public boolean validateInputs()
	{
		// Ids are cleared first so that, after a failed check, both are empty rather than left
		// over from an earlier search.
		fromCityId = toCityId = "";
		fromCity = fromCityInput.getText().toString();
		toCity = toCityInput.getText().toString();

		// indexOf needs an exact, case-sensitive match with a loaded name: for example, "pune"
		// fails if the list holds "Pune", while the same-city check further down ignores case.
		if (cityNames.indexOf(fromCity) < 0) 
    	{
    		AppUtils.showMessage("Please enter a valid Origin City", getActivity());
    		fromCityInput.requestFocus(); 
    		return false;
		}
		
		if (cityNames.indexOf(toCity) < 0) 
    	{
    		AppUtils.showMessage("Please enter a valid Destination City", getActivity());
    		toCityInput.requestFocus();
    		return false;
		}
    	
	    if(fromCity.equalsIgnoreCase(toCity))
	    {
			AppUtils.showMessage("Origin and Destination City names should't be the same", getActivity());
			toCityInput.requestFocus();
			return false;
	    }
	    
	    if(journeyDate.length() <= 0)
	    {
			AppUtils.showMessage("Please select Journey Date", getActivity()); 
	    	return false;
		}
		
		// Reached only after every check passes, so each id comes from the index that its name has
		// in cityNames.
		fromCityId = cityIds.get(cityNames.indexOf(fromCity));
		toCityId = cityIds.get(cityNames.indexOf(toCity));
		
		return true;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);	
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// While this fragment is resumed, the window pans for the keyboard instead of resizing;
		// onPause puts resize back.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	@Override
	public void onStart(){ super.onStart();	}

	@Override
	public void onStop() { super.onStop(); }

	@Override
	public void onDestroy() { super.onDestroy(); }

	/**
	 * Drops the view reference; onCreateView sets a new one before onActivityCreated reads it.
	 */
	@Override
	public void onDestroyView()	{ super.onDestroyView();	rootView=null; }

	@Override
	public void onDetach() { super.onDetach();	}

}
