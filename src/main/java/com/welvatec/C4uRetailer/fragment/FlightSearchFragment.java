/*
 * Drives a flight search form: it downloads the airport city list, lets the user pick an origin
 * and a destination through autocomplete fields, then a departure date, a cabin class and
 * traveller counts, and checks them before opening the flight list screen. onCreateView inflates
 * the layout and must run before onActivityCreated, which looks up every view, wires all listeners
 * and, when online, starts loadAirportCities. The downloaded originCities list feeds both
 * autocomplete adapters, and updateDestinationAdapter rebuilds the destination list from it
 * whenever the origin changes. Selections are kept in public fields such as originCode,
 * departureDate, cabinClassIndex and the traveller counts, and validateSearch reads them before a
 * search starts.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.Flight.FlightListActivity;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.adapter.CityAutoCompleteAdapter;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.DateUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retained fragment (see onCreate), so its fields, including the downloaded city lists and the
 * chosen counts, survive configuration changes while the views are rebuilt.
 */
public class FlightSearchFragment extends CallbackFragment {

	/**
	 * Set to the latest instance in onCreateView so other classes can reach the fragment
	 * statically; it is never cleared here.
	 */
	public static FlightSearchFragment instance;
	/**
	 * progressContainer, mainLayout and offlineContainer are toggled so that exactly one of them
	 * is visible: loading, the form, or the offline notice.
	 */
	LinearLayout progressContainer, 
			mainLayout;
	ScrollView offlineContainer;
	SharedPreferences preferences;
	AutoCompleteTextView originView, destinationView;
	TextView originCodeText, destinationCodeText, departureDateText, returnDateText, travellersInfoText,
					travellersInfoHintText;
	RadioGroup journeyTypeGroup;
	Button cabinClassButton, searchButton;
	RadioButton onewayRadio, roundTripRadio;
	RelativeLayout returnDateLayout;
	/**
	 * originCities holds every downloaded entry as "Name(CODE),CountryCode"; destinationCities is
	 * a copy of it without the current origin text, and cabinClasses is the fixed list filled by
	 * initCabinClasses.
	 */
	ArrayList<String> originCities = new ArrayList<>(), destinationCities = new ArrayList<>(),
			cabinClasses = new ArrayList<>();
	/**
	 * Maps a lower-cased country code to a lower-cased country name; it is built from the first
	 * entry seen for each code and is passed to both autocomplete adapters.
	 */
	HashMap<String, String> countryNames = new HashMap<>();
	/**
	 * minDateCalendar holds the moment the view was set up and is the earliest selectable
	 * departure; the return picker uses departureCalendar as its minimum.
	 */
	Calendar departureCalendar, returnCalendar, minDateCalendar;
	DatePickerDialog.OnDateSetListener dateSetListener;
	private View rootView;
	/**
	 * isSwapping is true between a swap and the next time either city field gains focus; while it
	 * is true the text watchers do not reset the code labels.
	 */
	public boolean oneWay = true, isSwapping = false;
	/**
	 * cabinClassIndex is one-based: position 0 in cabinClasses ("All") gives 1 and the default
	 * "Economy" gives 2, so 0 means no class has been chosen.
	 */
	public int cabinClassIndex = 0, adultCount =1, childCount = 0, infantCount= 0;
	ImageView swapArrowImage;
	/**
	 * Accumulated rotation of the swap arrow; it grows by 180 on each swap, so the animation
	 * always turns the same way instead of snapping back.
	 */
	float swapRotation = 0;
	/**
	 * Text and code fields start empty, and validateSearch treats an empty value as not yet
	 * selected.
	 */
	public String originText = "", originCode = "", destinationText = "",
						destinationCode = "", departureDate = "", returnDate = "";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		progressContainer= (LinearLayout) rootView.findViewById(R.id.container_progress);
		mainLayout= (LinearLayout) rootView.findViewById(R.id.flight_mainLayout);
		offlineContainer= (ScrollView) rootView.findViewById(R.id.container_offline);
		originView = (AutoCompleteTextView) rootView.findViewById(R.id.flight_origin_actv);
		destinationView = (AutoCompleteTextView) rootView.findViewById(R.id.flight_destination_actv);
		originCodeText = (TextView) rootView.findViewById(R.id.flight_origin_codeTv);
		destinationCodeText = (TextView) rootView.findViewById(R.id.flight_destination_codeTv);
		departureDateText = (TextView) rootView.findViewById(R.id.flight_departureDate_tv);
		returnDateText = (TextView) rootView.findViewById(R.id.flight_returnDate_tv);
		travellersInfoText = (TextView) rootView.findViewById(R.id.flight_travellersInfo_tv);
		travellersInfoHintText = (TextView) rootView.findViewById(R.id.flight_travellersInfoHint_tv);
		returnDateLayout = (RelativeLayout) rootView.findViewById(R.id.flight_returnDate_Layout);
		journeyTypeGroup = (RadioGroup) rootView.findViewById(R.id.flight_journeyType_rg);
		onewayRadio = (RadioButton) rootView.findViewById(R.id.flight_radio_oneway);
		roundTripRadio = (RadioButton) rootView.findViewById(R.id.flight_radio_roundTrip);
		cabinClassButton = (Button) rootView.findViewById(R.id.flight_cabinClass_btn);
		searchButton = (Button) rootView.findViewById(R.id.flight_search_btn);
		swapArrowImage = (ImageView) rootView.findViewById(R.id.flight_doubleArrow_Img);

		// All three calendars start at the current time, so both pickers first open on today.
		minDateCalendar =  Calendar.getInstance();
		departureCalendar = Calendar.getInstance();
		returnCalendar = Calendar.getInstance();

		AppUtils.hideKeyboard(getView(),getActivity());

		cabinClassButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The dialog only opens when the list has entries; any exception thrown while
					// it is built falls back to MainActivity.fetchOperatorsList instead.
					if (cabinClasses.size() > 0)
						showCabinClassDialog();
				} catch (Exception e) {
					MainActivity.instance.fetchOperatorsList();
				}
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(getView(),getActivity());
				originView.clearFocus();
				destinationView.clearFocus();
				// The intent carries no extras; the search values stay in this fragment's public
				// fields and its static instance.
				if (validateSearch()) {
					Intent intent = new Intent(
							MainActivity.instance,
							FlightListActivity.class);
					startActivity(intent);
				}
			}
		});
		travellersInfoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTravellersDialog();
			}
		});
		travellersInfoHintText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTravellersDialog();
			}
		});

		swapArrowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the setText calls so that both text watchers leave the code labels
                // alone while the values are exchanged.
                isSwapping = true;
                destinationText = destinationView.getText().toString();
                originText = originView.getText().toString();
                originView.setText(destinationText);
                destinationView.setText(originText);
                // The two code labels are exchanged through temp, and originCode and
                // destinationCode are updated to match, so the labels and fields stay in step.
                String temp = originCodeText.getText().toString();
                originCodeText.setText(destinationCodeText.getText().toString());
                originCode = destinationCodeText.getText().toString();
                destinationCode = temp;
                destinationCodeText.setText(temp);

                // Rebuilds the destination suggestions from the new origin text, so the former
                // destination, now the origin, is left out.
                updateDestinationAdapter();
                destinationView.clearFocus();
                originView.clearFocus();
                AppUtils.hideKeyboard(getView(),getActivity());
                // Both texts are read again after the adapter update so that the fields hold what
                // the views show now.
                destinationText = destinationView.getText().toString();
                originText = originView.getText().toString();

                originView.setSelection(originText.length());
                swapRotation += 180;
                swapArrowImage.animate().rotation(swapRotation).start();

            }
        });
		journeyTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the one-way branch changes any state; choosing round trip shows a notice
				// and checks one-way again, which runs this branch, so oneWay stays true.
				if(R.id.flight_radio_oneway == checkedId){
					oneWay = true;
					returnDateLayout.setBackgroundColor(Color.parseColor("#9e9e9e"));
					// The return date label shows the date format pattern itself as a placeholder,
					// and returnDate is emptied so that validation sees no return date.
					returnDateText.setText(DateUtils.DATE_FORMAT);
					returnDate = "";
					returnDateText.setTextColor(Color.parseColor("#616161"));
					onewayRadio.setTextColor(Color.parseColor("#ffffff"));
					roundTripRadio.setTextColor(Color.parseColor("#2D4C9C"));
				}
				else{
					AppUtils.showMessage("This feature will be enabled soon", getActivity());
					journeyTypeGroup.check(R.id.flight_radio_oneway);
				}
			}
		});
		originCodeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				originView.requestFocus();
				AppUtils.showKeyboard(originView,getActivity());
			}
		});
		originView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing invalidates the shown code by setting it to "---" until a suggestion is
				// picked. If the origin now matches the destination text, ignoring case, the
				// destination is cleared and its adapter removed until updateDestinationAdapter
				// runs again.
				if (!isSwapping) {
					originCodeText.setText("---");
					if (originView.getText().toString().equalsIgnoreCase(
							destinationView.getText().toString())) {
						destinationView.setText("");
						destinationView.setAdapter(null);
					}
				}
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		originView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Gaining focus means the user is editing again, so the watchers may
							// once more reset the codes.
							if (hasFocus)
								isSwapping = false;
						}
					});
		destinationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					isSwapping = false;
			}
		});
		destinationView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Unlike the origin watcher, this one only resets the code label and never touches
				// the other field.
				if (!isSwapping) {
					destinationCodeText.setText("---");
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		originView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Relies on the chosen entry being in the "Name(CODE),CountryCode" form built in
				// loadAirportCities; for example, "Springfield(SPR),US" gives the code "SPR".
				originText = originView.getText().toString();
				originCode = originText.substring(originText.indexOf("(") + 1,originText.indexOf(")"));
				originCodeText.setText(originCode);
				originView.clearFocus();
				// Moves focus on to the destination, which also clears isSwapping through its
				// focus listener.
				destinationView.requestFocus();

				updateDestinationAdapter();
			}
		});
		destinationCodeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				destinationView.requestFocus();
				AppUtils.showKeyboard(destinationView,getActivity());
			}
		});
		destinationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				destinationText = destinationView.getText().toString();
				destinationCode = destinationText.substring(destinationText.indexOf("(") + 1,destinationText.indexOf(")"));
				destinationCodeText.setText(destinationCode);
				destinationView.clearFocus();
				AppUtils.hideKeyboard(getView(),getActivity());
				// The departure picker only opens by itself on the first destination pick, while
				// no departure date has been set.
				if(departureDate.length()<=0)
					showDepartureDatePicker();
			}
		});
		departureDateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDepartureDatePicker();
			}
		});
		// Called when the departure dialog reports a date set; it writes into the same calendar as
		// the onDateChanged override in showDepartureDatePicker.
		dateSetListener = new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year,
								  int monthOfYear, int dayOfMonth) {
				departureCalendar.set(Calendar.YEAR, year);
				departureCalendar.set(Calendar.MONTH, monthOfYear);
				departureCalendar.set(Calendar.DAY_OF_MONTH,	dayOfMonth);
				updateDateText(true);
				// For a round trip the return picker would follow straight after the departure
				// one.
				if(!oneWay)
					showReturnDatePicker();

			}
		};
		returnDateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!oneWay){
					showReturnDatePicker();
				}
			}
		});
		// Runs before the network check, so the cabin class button always shows the default
		// whether or not the cities load.
		initCabinClasses();
		if (NetworkUtils.isConnected(getActivity())) {
			offlineContainer.setVisibility(View.GONE);
			mainLayout.setVisibility(View.GONE);
			progressContainer.setVisibility(View.VISIBLE);
			// The form stays hidden behind the progress view until loadAirportCities gets a usable
			// response.
			loadAirportCities();
		}
		else {
			offlineContainer.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.GONE);
			progressContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setRetainInstance keeps this object and its fields alive across activity recreation;
		// only the views are recreated.
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_flight, container, false);
		// Read by loadAirportCities for the retailer id and key it sends.
		preferences = getActivity().getSharedPreferences("C4UR",Context.MODE_PRIVATE);
		instance = this;
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropped so the retained fragment does not keep the old view tree; onActivityCreated must
		// not run again until onCreateView has set it.
		rootView = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Switches the window back to resizing for the soft keyboard when this screen leaves the
		// foreground, since onResume sets it to pan.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marks the fragment as visible to the user whenever its state is saved.
		setUserVisibleHint(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Pulls the current texts, fills in the codes, and stops at the first failed check with a
	 * message. The codes are taken from the text only when both brackets appear after position 0;
	 * otherwise the previous code is kept. Each city must match an entry exactly, and it may come
	 * from either list, since destinationCities is a copy of originCities.
	 */
	public boolean validateSearch(){

		originText = originView.getText().toString();
		if (originText.indexOf("(") > 0 && originText.indexOf(")") > 0) {
			originCode = originText.substring(
					originText.indexOf("(") + 1, 	originText.indexOf(")"));
		}
		destinationText = destinationView.getText().toString();
		if (destinationText.indexOf("(") > 0 && destinationText.indexOf(")") > 0) {
			destinationCode = destinationText.substring(
					destinationText.indexOf("(") + 1, 	destinationText.indexOf(")"));
		}
		if(originText.length()<=0 || originCode.length() <= 0 ){
			AppUtils.showMessage("Enter A Valid Origin City", getActivity());
			originView.requestFocus();
			return false;
		}
		if(originCities.indexOf(originText) < 0 && destinationCities.indexOf(originText) < 0){
			AppUtils.showMessage("Enter A Valid Origin City", getActivity());
			originView.requestFocus();
			return false;
		}
		if(destinationText.length()<=0 || destinationCode.length() <= 0 ){
			AppUtils.showMessage("Enter A Valid Destination City", getActivity());
			destinationView.requestFocus();
			return false;
		}
		if(destinationCities.indexOf(destinationText) < 0 && originCities.indexOf(destinationText) < 0){
			AppUtils.showMessage("Enter A Valid Destination City", getActivity());
			destinationView.requestFocus();
			return false;
		}
		// The texts are compared ignoring case, so the same entry in both fields is rejected
		// before dates are checked.
		if(originText.equalsIgnoreCase(destinationText)){
			AppUtils.showMessage("Origin and Destination Should not be the same", getActivity());
			originView.requestFocus();
			return false;
		}
		if(departureDate.length()<=0){
			AppUtils.showMessage("Select Departure Date", getActivity());
			return false;
		}
		if(!oneWay){
			if(returnDate.length()<=0){
				AppUtils.showMessage("Select Return Date", getActivity());
				return false;
			}
			// a round trip skips the cabin class and traveller checks
			return true;
		}
		// With the default index of 2 set by initCabinClasses, this check only fails if the index
		// was never set.
		if(cabinClassIndex == 0){
			AppUtils.showMessage("Select Flight Cabin Class", getActivity());
			return false;
		}
		// Infants do not count here; since infants are capped at the adult count, at least one
		// adult or child is needed.
		if((adultCount+ childCount) < 1){
			AppUtils.showMessage("Select at-least one Adult or one Child", getActivity());
			return false;
		}

		return true;
	}
	/**
	 * The plus and minus buttons change adultCount, childCount and infantCount directly, so Close
	 * dismisses the dialog without reverting them, though the summary text is only rebuilt by
	 * Done. Each count ranges from 0 to 6, and infants may never exceed adults.
	 */
	private void showTravellersDialog() {

		AppUtils.hideKeyboard(getView(),getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setCancelable(false);
		LayoutInflater layoutInflaterAndroid = getActivity().getLayoutInflater();
		final View alertDialogView = layoutInflaterAndroid.inflate(R.layout.dialog_flight_travellers, null);
		builder.setView(alertDialogView);

		final TextView adultCountTv = (TextView) alertDialogView.findViewById(R.id.flight_adults_count_tv);
		final TextView childrenCountTv = (TextView) alertDialogView.findViewById(R.id.flight_children_count_tv);
		final TextView infantsCountTv = (TextView) alertDialogView.findViewById(R.id.flight_infants_count_tv);
		Button adultPlusBtn = (Button) alertDialogView.findViewById(R.id.flight_adults_plus_btn);
		Button adultMinusBtn = (Button) alertDialogView.findViewById(R.id.flight_adults_minus_btn);
		Button children_plusBtn = (Button) alertDialogView.findViewById(R.id.flight_children_plus_btn);
		Button children_minusBtn = (Button) alertDialogView.findViewById(R.id.flight_children_minus_btn);
		Button infants_plusBtn = (Button) alertDialogView.findViewById(R.id.flight_infants_plus_btn);
		Button infants_minusBtn = (Button) alertDialogView.findViewById(R.id.flight_infants_minus_btn);
		Button closeBtn = (Button) alertDialogView.findViewById(R.id.flight_close_btn);
		Button doneBtn = (Button) alertDialogView.findViewById(R.id.flight_done_btn);
		adultCountTv.setText(""+adultCount);
        childrenCountTv.setText(""+childCount);
        infantsCountTv.setText(""+ infantCount);
		adultPlusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(adultCount<6)
					adultCount++;
				else {
					AppUtils.showMessage("Adult count shouldn't be more than 6", getActivity());
				}
				adultCountTv.setText("" + adultCount);
			}
		});
		adultMinusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adults can go down to 0; when they drop below the infant count, infants are
				// lowered to match, so going from 2 adults and 2 infants to 1 adult leaves 1
				// infant.
				if(adultCount>=1) {
					adultCount--;
					if (adultCount < infantCount) {
						infantCount = adultCount;
						infantsCountTv.setText("" + infantCount);
					}
				}
				else {
					AppUtils.showMessage("Adult count shouldn't be less than 0", getActivity());
				}
				adultCountTv.setText("" + adultCount);
			}
		});
		children_plusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(childCount<6)
					childCount++;
				else {
					AppUtils.showMessage("Children count shouldn't be more than 6", getActivity());
				}
				childrenCountTv.setText("" + childCount);
			}
		});
		children_minusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(childCount>=1)
					childCount--;
				else {
					AppUtils.showMessage("Children count shouldn't be less than 0", getActivity());
				}
				childrenCountTv.setText("" + childCount);
			}
		});

		infants_plusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Two limits apply: the overall cap of 6, and infants not exceeding adults, so
				// with 3 adults the infant count stops at 3.
				if(infantCount<6){
					if(infantCount < adultCount)
						infantCount++;
					else
						AppUtils.showMessage("Infant count shouldn't be more than Adults count", getActivity());
				}else {
					AppUtils.showMessage("Infant count shouldn't be more than 6", getActivity());
				}
				infantsCountTv.setText("" + infantCount);
			}
		});
		infants_minusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(infantCount>=1)
					infantCount--;
				else {
					AppUtils.showMessage("Infant count shouldn't be less than 0", getActivity());
				}
				infantsCountTv.setText("" + infantCount);
			}
		});
		final AlertDialog alertDialog = builder.create();
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alertDialog != null)
					alertDialog.dismiss();
			}
		});
		// Dismisses the dialog, then reads the counts back from the labels, which already match
		// the fields, and builds the summary. For example, 2 adults, 0 children and 1 infant give
		// "2 Adults, 1 Infant", and 1 adult alone gives "1 Adult"; children are always written as
		// "Children", and zero children or infants are left out.
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				adultCount = Integer.parseInt(adultCountTv.getText().toString());
				childCount = Integer.parseInt(childrenCountTv.getText().toString());
				infantCount = Integer.parseInt(infantsCountTv.getText().toString());
				String info = adultCount + " Adults";
				if(adultCount ==1)
					info = adultCount + " Adult";
				if(childCount > 0)
					info += ", "+childCount + " Children";
				if(infantCount  > 1)
					info += ", "+infantCount + " Infants";
				else if(infantCount  == 1)
					info += ", "+infantCount + " Infant";
				travellersInfoText.setText(info);
			}
		});
		alertDialog.show();
	}
	/**
	 * Fills the fixed list and selects "Economy", whose list position 1 is stored one-based as
	 * index 2 to match showCabinClassDialog.
	 */
	private void initCabinClasses() {
		cabinClasses.clear();
		cabinClasses.add("All");
		cabinClasses.add("Economy");
		cabinClasses.add("PremiumEconomy");
		cabinClasses.add("Business");
		cabinClasses.add("PremiumBusiness");
		cabinClasses.add("First");
		cabinClassButton.setText("Economy"); // default 
		cabinClassIndex = 2;
	}
	/**
	 * Formats the chosen calendar with DateUtils.DATE_FORMAT in the US locale into departureDate
	 * or returnDate, and turns the label black to mark it as set.
	 */
	private void updateDateText(boolean depart) {
		String dateFormat = DateUtils.DATE_FORMAT;
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
		if (depart) {
			departureDate = sdf.format(departureCalendar.getTime());
			departureDateText.setText(departureDate);
			departureDateText.setTextColor(Color.BLACK);
		}else {
			returnDate = sdf.format(returnCalendar.getTime());
			returnDateText.setText(returnDate);
			returnDateText.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Selecting a day triggers onDateChanged, which stores the date and dismisses the dialog at
	 * once; the dialog cannot be cancelled, and its earliest date is the time the view was set up.
	 */
	public void showDepartureDatePicker() {
		AppUtils.hideKeyboard(getView(),getActivity());
		originView.clearFocus();
		destinationView.clearFocus();
		DatePickerDialog datePickerDialog = new DatePickerDialog(
				getActivity(),
				dateSetListener,
				departureCalendar.get(Calendar.YEAR),
				departureCalendar.get(Calendar.MONTH),
				departureCalendar.get(Calendar.DAY_OF_MONTH)) {
			@Override
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				departureCalendar.set(Calendar.YEAR, year);
				departureCalendar.set(Calendar.MONTH, month);
				departureCalendar.set(Calendar.DAY_OF_MONTH, day);
				updateDateText(true);

				// The return picker opens before this dialog is dismissed.
				if(!oneWay)
					showReturnDatePicker();
				dismiss();
			}
		};
		datePickerDialog.setCancelable(false);
		datePickerDialog.getDatePicker().setMinDate(minDateCalendar.getTimeInMillis());
		datePickerDialog.setTitle("Departure Date");
		datePickerDialog.show();
	}

	/**
	 * A new list is built on every call, so removing the origin never alters originCities. Only an
	 * exact match of the origin text is removed, and with an empty origin the full list is
	 * offered.
	 */
	public void updateDestinationAdapter(){
		destinationCities= new ArrayList<String>(originCities);
		originText = originView.getText().toString();

		if(originText.length()>0){
			if(destinationCities.indexOf(originText)>=0)
				destinationCities.remove(originText);
		}

		destinationView.setAdapter(new CityAutoCompleteAdapter(MainActivity.instance, R.layout.name_item,
				destinationCities, countryNames));
		// One typed character is enough to show suggestions.
		destinationView.setThreshold(1); // min count of character, to trigger autoSuggest
	}
	/**
	 * Posts the AirportCities request with the stored retailer id and key, sending "0" for either
	 * one when it has not been stored. A JSONException while building the parameters is ignored
	 * and the request is sent with the parameters set so far.
	 */
	public void loadAirportCities() {
		JSONObject params = new JSONObject();
		try {
			params.put("method", "AirportCities");
			params.put("uId", preferences.getString("ret_id","0"));
			params.put("uKey", preferences.getString("retkey","0"));
		} catch (JSONException e) {
		}
		DeflatePostTask deflatePostTask = new DeflatePostTask(params, getActivity(), "Flight",
				false);
		deflatePostTask.setOnResultListener(new DeflatePostTask.ResultListener() {
			@Override
			public void onResult(String result) {
				JSONObject JsonResponse;
				JSONArray jsonArray;
				JSONObject JsonObject;
				String cityCode, cityName, countryCode;
				try {
					JsonResponse = new JSONObject(result);
					// The list and the form are shown only on status 1 with a non-empty array.
					// Otherwise, or on a parse error, the progress view is hidden and a message
					// is shown below.
					if(1 == JsonResponse.getInt("ResultStatus")) {
						// Both lists are cleared before they are refilled, so a repeated load
						// replaces the old cities instead of adding to them.
						jsonArray = JsonResponse.getJSONArray("AirportCities");
						originCities.clear();
						countryNames.clear();
						if (jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JsonObject = jsonArray.getJSONObject(i);
								cityCode = JsonObject.getString("CityCode");
								cityName = JsonObject.getString("CityName");
								countryCode = JsonObject.getString("CountryCode");
								// Only the first name seen for each country code is kept; both
								// code and name are lower-cased before being stored.
								if (!countryNames.containsKey(countryCode.toLowerCase()))
									countryNames.put(countryCode.toLowerCase(), JsonObject.getString("CountryName").toLowerCase());
								// Builds the "Name(CODE),CountryCode" form that the item listeners
								// and validateSearch parse between the brackets.
								originCities.add(cityName + "(" + cityCode + ")" + "," + countryCode);
							}

							originView.setAdapter(new CityAutoCompleteAdapter(MainActivity.instance, R.layout.name_item,
									originCities, countryNames));
							originView.setThreshold(1); // min count of character, to trigger autoSuggest

							progressContainer.setVisibility(View.GONE);
							mainLayout.setVisibility(View.VISIBLE);
							offlineContainer.setVisibility(View.GONE);
							return;
						}
					}
				} catch (Exception e) {
				}
				// Reached on a status other than 1, an empty array or any exception; the progress
				// view is hidden but the form stays hidden.
				progressContainer.setVisibility(View.GONE);
				AppUtils.showMessage("", getActivity());
			}
		});
		// Runs on the shared thread pool, so this request does not wait behind other AsyncTasks.
		deflatePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	/**
	 * Has no set listener; the return date is stored only by the onDateChanged override, and no
	 * date before the departure calendar can be picked.
	 */
	public void showReturnDatePicker() {
		AppUtils.hideKeyboard(getView(),getActivity());
		originView.clearFocus();
		destinationView.clearFocus();
		DatePickerDialog datePickerDialog = new DatePickerDialog(
				getActivity(),
				null,
				returnCalendar.get(Calendar.YEAR),
				returnCalendar.get(Calendar.MONTH),
				returnCalendar.get(Calendar.DAY_OF_MONTH)) {
			@Override
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				returnCalendar.set(Calendar.YEAR, year);
				returnCalendar.set(Calendar.MONTH, month);
				returnCalendar.set(Calendar.DAY_OF_MONTH, day);
				updateDateText(false);
				dismiss();
			}
		};
		datePickerDialog.setCancelable(false);
		datePickerDialog.getDatePicker().setMinDate(departureCalendar.getTimeInMillis());
		datePickerDialog.setTitle("Return Date");
		datePickerDialog.show();
	}
	/**
	 * Lists cabinClasses, and a tap stores the name on the button and the one-based position in
	 * cabinClassIndex, so "Business" at position 3 gives 4.
	 */
	public void showCabinClassDialog() {
		AppUtils.hideKeyboard(getView(),getActivity());
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item,
				cabinClasses);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getResources().getString(R.string.flightCabinClassSelectMsg))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						String cabinClass = cabinClasses.get(which);
						cabinClassButton.setText(cabinClass);
						cabinClassIndex = which+1;
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
