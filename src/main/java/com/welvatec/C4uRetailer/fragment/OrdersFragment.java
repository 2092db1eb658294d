/*
 * Lists wallet transactions for the signed-in user and lets the user act on single bookings such
 * as bus or flight tickets and bill receipts. Each action builds a JSON request that carries the
 * stored "ret_id" and "retkey" preferences, runs it through a DeflatePostTask on the thread pool,
 * and handles the reply in a ResultListener that reads "ResultStatus". Loaded rows go into
 * txnData, and showTransactions filters them by the ordersType argument before giving them to
 * OrdersAdapter. The lifecycle order matters: onCreate reads the arguments, onCreateView sets
 * prefs, and onActivityCreated binds the views, seeds the retailer list, wires the date pickers
 * and starts the first load.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.WebViewActivity;
import com.welvatec.C4uRetailer.adapter.OrdersAdapter;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask.ResultListener;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.DateUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A retained fragment that holds a date range, a retailer selection and a receipt-number filter,
 * and the last transaction array returned by the server.
 */
public class OrdersFragment extends UiQueueFragment {

  // ui elements
  private View              rootView;
  LinearLayout              progressLayout, mainLayout;
  ListView ordersList;
  ScrollView emptyLayout, offlineLayout;
  Spinner retailerSpinner;
  TextView fromDateText, toDateText;;
  /**
   * Read from preferences in onActivityCreated. retId doubles as the fallback retailer id, and a
   * retLevel of "1" causes the dealer list to load.
   */
  String retId, retName, retLevel;
  SharedPreferences prefs;
  Button getReportsButton;
  EditText receiptNumberField;
  DatePickerDialog.OnDateSetListener fromDateListener, toDateListener;
  Calendar fromCalendar, toCalendar, defaultFromCalendar;

  /**
   * Set to the fragment whose view was created most recently, so other code can reach it without a
   * reference.
   */
  public static OrdersFragment current;
  /**
   * selectedRetId is the value sent as "sId" in searches. receiptNumber holds the last filter sent
   * and is blank when the field had too few characters.
   */
  String selectedRetId, receiptNumber = "";
  /**
   * The two lists are parallel: the label at index i describes the id at index i. This lets the
   * spinner position map straight to an id.
   */
  ArrayList<String> retailerLabels = new ArrayList<String>(),
      retailerIds = new ArrayList<String>();
  /**
   * dateSelected gates the Get Reports button. pickingFromDate tells updateDateText which of the
   * two date views to write.
   */
  boolean dateSelected = false,  pickingFromDate = false;
  String ordersType;
  /**
   * Replaced whole by each successful load or search, then read by showTransactions. It starts
   * empty so a filter pass before the first reply finds no rows.
   */
  JSONArray txnData = new JSONArray();

  /**
   * Only "ordersType" is read. If the key is absent the field stays null.
   */
  private void readArguments(Bundle args) {
    if (args.containsKey("ordersType")) {
      ordersType = args.getString("ordersType");
    }
  }
  
  /**
   * Creating the fragment through this method sets ordersType, which showTransactions needs when
   * it filters rows.
   */
  public static OrdersFragment newInstance(String ordersType) {
    OrdersFragment fragment = new OrdersFragment();
    Bundle args = new Bundle();
    args.putString("ordersType", ordersType);
    fragment.setArguments(args);
    return fragment;
  }


  /**
   * Writes the chosen calendar's date in DateUtils.DATE_FORMAT to the from view or the to view,
   * depending on pickingFromDate. The from-date handlers call it twice and flip the flag in
   * between so both views get updated.
   */
  private void updateDateText() {
    SimpleDateFormat existingDf = new SimpleDateFormat(DateUtils.DATE_FORMAT, Locale.US);
    if (pickingFromDate) {
      fromDateText.setText(existingDf.format(fromCalendar.getTime()));
      fromDateText.setTextColor(Color.BLACK);
      dateSelected = true;
    } else {
      toDateText.setText(existingDf.format(toCalendar.getTime()));
      toDateText.setTextColor(Color.BLACK);
      dateSelected = true;
    }
  }
  
  /**
   * Both views show today's date, so a search works without opening a picker. This matches the
   * calendars, which are also created at the current time.
   */
  private void setDefaultDates() {
    SimpleDateFormat existingDf = new SimpleDateFormat(DateUtils.DATE_FORMAT, Locale.US);
    Date date = new Date();
    
    fromDateText.setText(existingDf.format(date));
    fromDateText.setTextColor(Color.BLACK);
    toDateText.setText(existingDf.format(date));
    toDateText.setTextColor(Color.BLACK);
    dateSelected = true;
  }

  /**
   * Asks the "Bus" service to cancel the ticket with the given transaction id, using the stored
   * user id and key.
   */
  public void cancelBusTicket(String txnId) {
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("method", "CancelBusTicket");
      jObj.put("TxnId", txnId);
      jObj.put("uId", prefs.getString("ret_id", "0"));
      jObj.put("uKey", prefs.getString("retkey", "0"));
    } catch (JSONException e) {}

    DeflatePostTask task = new DeflatePostTask(jObj, getActivity(), "Bus", "Cancelling Ticket...");
    task.setOnResultListener(new ResultListener() {

      @Override
      public void onResult(String result) {
        try {
          JSONObject ticketObject = new JSONObject(result);
          if (ticketObject.getInt("ResultStatus") == 1) {
            AppUtils.showMessage("Ticket cancelled successfully, Amount refunded to your account is Rs."
                + ticketObject.getString("RefundAmount"), getActivity());
            // Runs the search again with the current filters so the list shows the cancelled
            // state.
            searchTransactions();              
          } else {
            AppUtils.showMessage(ticketObject.getString("ErrorMessage"), getActivity());
          }
        } catch (Exception e){}
      }
    });
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  /**
   * No request is sent here. The method only shows a fixed message.
   */
  public void showFlightCancelInfo(String txnId) {
    AppUtils.showMessage("Please contact our customer care for Flight Cancellation / Re-schedule", getActivity());
  }
  
  /**
   * Runs only for level "1" users. It is started together with loadTransactions, and the main
   * layout stays hidden behind the progress view until this reply arrives.
   */
  public void loadRetailers() {
    // Both lists and the selection are reset here, so on success the spinner holds only the
    // dealers from the response. If the call fails or returns a non-1 status, the lists get the
    // user's own entry back.
    retailerLabels.clear();
    retailerIds.clear();
    selectedRetId = "";
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("method", "DealersList");
      jObj.put("uId", prefs.getString("ret_id", "0"));
      jObj.put("uKey", prefs.getString("retkey", "0"));
    } catch (JSONException e) {}

    DeflatePostTask task = new DeflatePostTask(jObj, getActivity(), "AF", false);
    task.setOnResultListener(new ResultListener() {

      @Override
      public void onResult(String result) {
        try {
          JSONObject ticketObject = new JSONObject(result);
          if (ticketObject.getInt("ResultStatus") == 1) {
            JSONArray tArray = ticketObject.getJSONArray("DealersList");
            for (int i = 0; i < tArray.length(); i++) {
              JSONObject nObj = tArray.getJSONObject(i);
              String uId = nObj.getString("uId"); 
              // The first dealer in the response becomes the selection, which matches the
              // spinner's first row.
              if (selectedRetId.length() == 0) {
                selectedRetId = uId;
              }
              retailerIds.add(uId);
              // Each label is "20" followed by the id, then " : " and the name. For example, id 45
              // with name Ravi gives "2045 : Ravi".
              retailerLabels.add("20" + uId + " : " + nObj.getString("uName"));

            }                          
          } 
        } catch (Exception e){}              
        // A failed or refused request leaves the user's own entry, so searches keep an id.
        if (retailerIds.isEmpty()) {
          selectedRetId = retId;
          retailerIds.add(retId);
          retailerLabels.add("20" + retId + " : " + retName);
        }
        // Rebuilds the spinner from the refilled lists and swaps the progress view for the main
        // layout.
        showMainLayout();
      }
    });
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  /**
   * Sends the initial unfiltered request with no dates or receipt number. It sends the user's own
   * id as "sId", so it does not depend on the retailer list that may still be loading.
   */
  public void loadTransactions() {
    emptyLayout.setVisibility(View.GONE);
    ordersList.setAdapter(null);
    
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("method", "WalletTxns");
      jObj.put("sId", prefs.getString("ret_id", "0"));
      jObj.put("uId", prefs.getString("ret_id", "0"));
      jObj.put("uKey", prefs.getString("retkey", "0"));
    } catch (JSONException e) {}

    DeflatePostTask task = new DeflatePostTask(jObj, getActivity(), "AF");
    task.setOnResultListener(new ResultListener() {

      @Override
      public void onResult(String result) {
        try {
          JSONObject txnsObject = new JSONObject(result);
          if (txnsObject.getInt("ResultStatus") == 1) {
            // The new array replaces the old one before filtering. A non-1 status leaves the
            // previous txnData untouched and only shows the empty view.
            txnData = txnsObject.getJSONArray("txnData");
            showTransactions();
          } else {
            emptyLayout.setVisibility(View.VISIBLE);
          }
        } catch (Exception e){}
      }
    });
   task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  /**
   * Reads the date text views, the selected retailer and the receipt field at call time. It is
   * used by the Get Reports button and after a ticket cancel.
   */
  public void searchTransactions() {
    emptyLayout.setVisibility(View.GONE);
    ordersList.setAdapter(null);

    JSONObject jObj = new JSONObject();
    receiptNumber = "";
    // A receipt number is sent only when it has more than two characters. For example, "12" sends
    // an empty rNum, while "123" sends "123".
    if (receiptNumberField.getText().toString().length() > 2) {
      receiptNumber = receiptNumberField.getText().toString();
    }
    try {
      jObj.put("method", "WalletTxns");
      // The dates go to the server as the displayed text, in the DateUtils.DATE_FORMAT pattern
      // that updateDateText and setDefaultDates write.
      jObj.put("fDate", fromDateText.getText().toString());
      jObj.put("tDate", toDateText.getText().toString());
      jObj.put("sId", selectedRetId);
      jObj.put("rNum", receiptNumber);
      jObj.put("uId", prefs.getString("ret_id", "0"));
      jObj.put("uKey", prefs.getString("retkey", "0"));
    } catch (JSONException e) {}

    DeflatePostTask task = new DeflatePostTask(jObj, getActivity(), "AF");
    task.setOnResultListener(new ResultListener() {

      @Override
      public void onResult(String result) {
        try {
          JSONObject txnsObject = new JSONObject(result);
          if (txnsObject.getInt("ResultStatus") == 1) {
            txnData = txnsObject.getJSONArray("txnData");
            showTransactions();
          } else {
            emptyLayout.setVisibility(View.VISIBLE);
          }
        } catch (Exception e){}
      }
    });
   task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  /**
   * Asks the "Bus" service to resend the ticket details. On success it reports the phone number
   * the server returned.
   */
  public void resendBusTicket(String txnId) {
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("method", "ResendBusTicketDetails");
      jObj.put("TxnId", txnId);
      jObj.put("uId", prefs.getString("ret_id", "0"));
      jObj.put("uKey", prefs.getString("retkey", "0"));
    } catch (JSONException e) {}

    DeflatePostTask task = new DeflatePostTask(jObj, getActivity(), "Bus", "Resending Message...");
    task.setOnResultListener(new ResultListener() {

      @Override
      public void onResult(String result) {
        try {
          JSONObject ticketObject = new JSONObject(result);
          if (ticketObject.getInt("ResultStatus") == 1) {
            AppUtils.showMessage("Ticket details has been sent to " + ticketObject.getString("PhoneNo"),
                getActivity());
          } else {
            AppUtils.showMessage("", getActivity());
          }
        } catch (Exception e){}
      }
    });
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  /**
   * Does the same as resendBusTicket, but goes through the "Flight" service with the flight method
   * name.
   */
  public void resendFlightTicket(String txnId) {
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("method", "ResendFlightTicketDetails");
      jObj.put("TxnId", txnId);
      jObj.put("uId", prefs.getString("ret_id", "0"));
      jObj.put("uKey", prefs.getString("retkey", "0"));
    } catch (JSONException e) {}

    DeflatePostTask task = new DeflatePostTask(jObj, getActivity(), "Flight", "Resending Message...");
    task.setOnResultListener(new ResultListener() {

      @Override
      public void onResult(String result) {
        try {
          JSONObject ticketObject = new JSONObject(result);
          if (ticketObject.getInt("ResultStatus") == 1) {
            AppUtils.showMessage("Ticket details has been sent to " + ticketObject.getString("PhoneNo"),
                getActivity());
          } else {
            AppUtils.showMessage("", getActivity());
          }
        } catch (Exception e){}
      }
    });
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  
  /**
   * Runs again on the retained instance after each view re-creation, so every step here must work
   * on fields that already hold values.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    ordersList = (ListView) rootView.findViewById(R.id.orders_listView);
    progressLayout = (LinearLayout) rootView.findViewById(R.id.container_progress);
    mainLayout = (LinearLayout) rootView.findViewById(R.id.orders_mainLayout);
    offlineLayout = (ScrollView) rootView.findViewById(R.id.container_offline);
    emptyLayout = (ScrollView) rootView.findViewById(R.id.container_empty);
    retailerSpinner = (Spinner) rootView.findViewById(R.id.orders_retailerIdSpinner);
    fromDateText = (TextView) rootView.findViewById(R.id.orders_fromDateTv);
    toDateText = (TextView) rootView.findViewById(R.id.orders_toDateTv);
    getReportsButton = (Button) rootView.findViewById(R.id.orders_getReportsBtn);
    receiptNumberField = (EditText) rootView.findViewById(R.id.orders_rNum);

    // initialize calendar instances
    fromCalendar = Calendar.getInstance();
    toCalendar = Calendar.getInstance();
    // Set to fifteen days before the current time.
    defaultFromCalendar = Calendar.getInstance();
    defaultFromCalendar.add(Calendar.DATE, -15);

    retId = prefs.getString("ret_id", "");
    retLevel = prefs.getString("ret_level", "");
    retName = prefs.getString("ret_name", "");
    // Until another entry is chosen, searches use the user's own id. The lists are cleared first,
    // as the retained instance comes here again after a rotation.
    selectedRetId = retId;
    retailerLabels.clear();
    retailerIds.clear();
    retailerLabels.add("20" + retId + " : " + retName);
    retailerIds.add(retId);
    
    // Sets dateSelected to true, so the report button can search before the user opens any picker.
    setDefaultDates();
    
    retailerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Uses the shared index between the spinner rows and retailerIds, so both lists must keep
        // the same order.
        selectedRetId = retailerIds.get(position);          
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) { }
    });
    

    // The click handler reads fromDateListener when the click happens, not when it is registered,
    // so assigning that field further down still works.
    fromDateText.setOnClickListener(new View.OnClickListener() {

      @SuppressWarnings("deprecation")
      @Override
      public void onClick(View v) {
        pickingFromDate = true;
        DatePickerDialog d = new DatePickerDialog(getActivity(), fromDateListener, fromCalendar.get(Calendar.YEAR),
            fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH)) {
          // Applies the date as soon as the picker changes and then closes the dialog, so no
          // confirm button is needed. The steps match fromDateListener.
          @Override
          public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            fromCalendar.set(Calendar.YEAR, year);
            fromCalendar.set(Calendar.MONTH, monthOfYear);
            fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDateText();
            
            // Flips the flag so the second updateDateText call writes the to date.
            pickingFromDate = false;
            toCalendar.set(Calendar.YEAR, year);
            toCalendar.set(Calendar.MONTH, monthOfYear);
            // An out-of-range day rolls into the next month because Calendar is lenient by
            // default. For example, a from date of 20 March gives a day of 34, which becomes 3
            // April.
            toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth + 14);
            // The to date is capped at the current time. Picking a from date a week ago gives
            // today rather than a week ahead.
            if ((toCalendar.getTimeInMillis()) > (Calendar.getInstance().getTimeInMillis())) {
              toCalendar = Calendar.getInstance();
            }
            updateDateText();
            dismiss();
          }
        };
        // Days after today cannot be picked as a from date.
        d.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

        d.show();
      }
    });

    // Handles a date confirmed through the dialog's own button. It applies the same fourteen-day
    // window and the same cap at the current time as the onDateChanged override.
    fromDateListener = new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        fromCalendar.set(Calendar.YEAR, year);
        fromCalendar.set(Calendar.MONTH, monthOfYear);
        fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        updateDateText();
        
        pickingFromDate = false;
        toCalendar.set(Calendar.YEAR, year);
        toCalendar.set(Calendar.MONTH, monthOfYear);
        toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth + 14);
        if ((toCalendar.getTimeInMillis()) > (Calendar.getInstance().getTimeInMillis())) {
          toCalendar = Calendar.getInstance();
        }
        updateDateText();        

      }
    };

    // Clearing pickingFromDate sends updateDateText to the to-date view.
    toDateText.setOnClickListener(new View.OnClickListener() {
      @SuppressWarnings("deprecation")
      @Override
      public void onClick(View v) {
        pickingFromDate = false;
        DatePickerDialog d = new DatePickerDialog(getActivity(), toDateListener, toCalendar.get(Calendar.YEAR),
            toCalendar.get(Calendar.MONTH), toCalendar.get(Calendar.DAY_OF_MONTH)) {
          @Override
          public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            toCalendar.set(Calendar.YEAR, year);
            toCalendar.set(Calendar.MONTH, monthOfYear);
            toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDateText();
            dismiss();
          }
        };

        // The dialog cannot be dismissed by tapping outside or pressing back, so it closes only
        // through a date change or its buttons.
        d.setCancelable(false);
        // do not allow previous dates before the from date
        d.getDatePicker().setMinDate(fromCalendar.getTimeInMillis());
        // The upper bound is the current to date, which the from-date handlers set to at most
        // fourteen days after the from date and no later than now. The picker therefore cannot
        // move the to date later than that.
        d.getDatePicker().setMaxDate(toCalendar.getTime().getTime());
        d.show();
      }
    });

    toDateListener = new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        toCalendar.set(Calendar.YEAR, year);
        toCalendar.set(Calendar.MONTH, monthOfYear);
        toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        updateDateText();
      }
    };

    // In this file dateSelected is only ever set to true, and setDefaultDates sets it before this
    // listener exists.
    getReportsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (dateSelected) {
          searchTransactions();
        } else {
          AppUtils.showMessage("Please Select Dates", getActivity());      
        }
      }
    });
    
    
    // When online, the progress view shows while requests run, and showMainLayout later swaps it
    // for the main layout. When offline, nothing is requested and only the offline view shows.
    if (NetworkUtils.isOnline(getActivity())) {
      offlineLayout.setVisibility(View.GONE);
      progressLayout.setVisibility(View.VISIBLE);
      emptyLayout.setVisibility(View.GONE);
      mainLayout.setVisibility(View.GONE);
      // Users at other levels skip the dealer request and see their own entry at once.
      if (retLevel.equalsIgnoreCase("1")) {
        loadRetailers();
      } else {
        showMainLayout();
      }
      // The transaction list loads in parallel with any dealer request. Each reply updates its own
      // views.
      loadTransactions();        
    } else {
      offlineLayout.setVisibility(View.VISIBLE);
      progressLayout.setVisibility(View.GONE);
      emptyLayout.setVisibility(View.GONE);
      mainLayout.setVisibility(View.GONE);
    } 
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Enable Fragment options menu
    setHasOptionsMenu(true);
    
    // The instance, including txnData and the retailer lists, survives configuration changes. Only
    // the views are rebuilt.
    setRetainInstance(true);
    
    Bundle args = getArguments();
    if (args != null) {
      readArguments(args);
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Initialize root view
    rootView = inflater.inflate(R.layout.fragment_orders, container, false);
    // prefs is first set here. onActivityCreated and every request builder read it, so no request
    // may run before onCreateView.
    prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
    // Overwritten each time a view is created.
    current = this;

    return rootView;
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clear the reference to the root view.
    rootView = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Marks the fragment as visible to the user whenever its state is saved.
    setUserVisibleHint(true);
  }
  
  
  /**
   * Builds a new adapter over the shared retailerLabels list, so the spinner shows whatever the
   * lists hold at call time. Then it shows only the main layout.
   */
  public void showMainLayout() {
    try {
      ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
          android.R.layout.simple_spinner_dropdown_item,
          retailerLabels);
      retailerSpinner.setAdapter(dataAdapter);            
      
      offlineLayout.setVisibility(View.GONE);
      progressLayout.setVisibility(View.GONE);
      emptyLayout.setVisibility(View.GONE);
      mainLayout.setVisibility(View.VISIBLE);
    } catch (Exception e) {}
  }
  
  /**
   * ordersType must be set, because equalsIgnoreCase is called on it for each row.
   */
  public void showTransactions() {
    try {
      int i = 0;

      ArrayList<JSONObject> aList = new ArrayList<JSONObject>();
      for (i = 0; i < txnData.length(); i++) {
        JSONObject nObj = txnData.getJSONObject(i);
        String txnType = nObj.getString("txnType");
        // The type codes are matched case-insensitively. RechargeList keeps r, rf, d, mt and dr,
        // PaymentReport keeps p and bp, and any other ordersType keeps every row.
        if (ordersType.equalsIgnoreCase("RechargeList")) {
          if ((txnType.equalsIgnoreCase("r")) || (txnType.equalsIgnoreCase("rf")) ||
              (txnType.equalsIgnoreCase("d")) ||  (txnType.equalsIgnoreCase("mt")) || 
              (txnType.equalsIgnoreCase("dr"))) {
            aList.add(nObj);
          }           
        } else if (ordersType.equalsIgnoreCase("PaymentReport")) {
          if ((txnType.equalsIgnoreCase("p")) || (txnType.equalsIgnoreCase("bp"))) {
            aList.add(nObj);
          }
        } else {
          aList.add(nObj);
        }
      }        

      // When no row passes the filter, the empty view shows and the list keeps the null adapter
      // set by the loader.
      if (aList.size() >= 1) {
        // OrdersAdapter takes an array, so the kept rows are copied in the same order as the
        // response.
        JSONObject [] eArray = new JSONObject[aList.size()];
        i = 0;
        for (JSONObject tObj : aList) {
          eArray[i] = tObj;
          i++;
        }
        ordersList.setAdapter(new OrdersAdapter(getActivity(), eArray));                
      } else {
        emptyLayout.setVisibility(View.VISIBLE);
      }        
    } catch (JSONException e) {}
  }
  
  /**
   * On success, opens WebViewActivity with the returned "BillReceipt" value as the "ticketStr"
   * extra.
   */
  public void viewBillReceipt(String txnId) {
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("method", "BillReceipt");
      jObj.put("TxnId", txnId);
      jObj.put("uId", prefs.getString("ret_id", "0"));
      jObj.put("uKey", prefs.getString("retkey", "0"));
    } catch (JSONException e) {}

    DeflatePostTask task = new DeflatePostTask(jObj, getActivity(), "AF", "Getting Bill Receipt...");
    task.setOnResultListener(new ResultListener() {

      @Override
      public void onResult(String result) {
        try {
          JSONObject ticketObject = new JSONObject(result);
          if (ticketObject.getInt("ResultStatus") == 1) {
            Intent pIntent = new Intent(getActivity(), WebViewActivity.class);
            pIntent.putExtra("ticketStr", ticketObject.getString("BillReceipt"));
            startActivity(pIntent);
          } else {
            AppUtils.showMessage("", getActivity());
          }
        } catch (Exception e){}
      }
    });
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  /**
   * Works like viewBillReceipt, but goes through the "Bus" service and reads the
   * "BusTicketDetails" key.
   */
  public void viewBusTicket(String txnId) {
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("method", "BusTicketDetails");
      jObj.put("TxnId", txnId);
      jObj.put("uId", prefs.getString("ret_id", "0"));
      jObj.put("uKey", prefs.getString("retkey", "0"));
    } catch (JSONException e) {}

    DeflatePostTask task = new DeflatePostTask(jObj, getActivity(), "Bus", "Getting Ticket Details...");
    task.setOnResultListener(new ResultListener() {

      @Override
      public void onResult(String result) {
        try {
          JSONObject ticketObject = new JSONObject(result);
          if (ticketObject.getInt("ResultStatus") == 1) {
            Intent pIntent = new Intent(getActivity(), WebViewActivity.class);
            pIntent.putExtra("ticketStr", ticketObject.getString("BusTicketDetails"));
            startActivity(pIntent);
          } else {
            AppUtils.showMessage("", getActivity());
          }
        } catch (Exception e){}
      }
    });
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Works like viewBillReceipt, but goes through the "Flight" service and reads the
   * "FlightTicketDetails" key.
   */
  public void viewFlightTicket(String txnId) {
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("method", "FlightTicketDetails");
      jObj.put("TxnId", txnId);
      jObj.put("uId", prefs.getString("ret_id", "0"));
      jObj.put("uKey", prefs.getString("retkey", "0"));
    } catch (JSONException e) {}

    DeflatePostTask task = new DeflatePostTask(jObj, getActivity(), "Flight", "Getting Ticket Details...");
    task.setOnResultListener(new ResultListener() {

      @Override
      public void onResult(String result) {
        try {
          JSONObject ticketObject = new JSONObject(result);
          if (ticketObject.getInt("ResultStatus") == 1) {
            Intent pIntent = new Intent(getActivity(), WebViewActivity.class);
            pIntent.putExtra("ticketStr", ticketObject.getString("FlightTicketDetails"));
            startActivity(pIntent);
          } else {
            AppUtils.showMessage("", getActivity());
          }
        } catch (Exception e){}
      }
    });
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
}
