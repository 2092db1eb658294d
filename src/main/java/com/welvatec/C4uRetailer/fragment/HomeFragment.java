/*
 * Shows the retailer's home screen: a grid of service tiles that each open another screen through
 * the main activity, a wallet balance with a scrolling banner message, and a support number.
 * onCreateView loads the "C4UR" preferences and inflates the layout, onActivityCreated binds views
 * and click handlers, and onResume, when online and not skipped, posts a balance request on a
 * background task. The reply updates the balance and message on screen and writes account settings
 * back into preferences. applyUserVisibility then reads those preferences to show or hide the
 * donation and money-transfer tiles. The preferences object and its single editor are shared by
 * every method, and the window's keyboard mode is switched on each resume and pause.
 */
package com.welvatec.C4uRetailer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends UiQueueFragment {

    /**
     * Set to this fragment each time its view is created. Nothing in this class clears it, so it
     * keeps pointing at the last created instance even after that view is gone.
     */
    public static HomeFragment currentInstance;

    /**
     * Public fields that stay null until bindViews runs after the view is created.
     */
    public TextView amountText, messageText, supportNumberText, donationText;
    LinearLayout noInternetLayout, prepaidLayout, postpaidLayout, dthLayout, landlineLayout, mtLayout, electricityLayout,
            bbLayout, waterLayout, insuranceLayout, gasLayout, busLayout, flightLayout, hotelLayout, moneyLayout,
            moneyMainLayout, donationLayout, walletHistoryLayout, dthSubLayout, fastagLayout, ctLayout, lpgLayout;

    private View rootView;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    ProgressBar progressBar;

    /**
     * When any of these flags is true, the next onResume skips both the connectivity check and the
     * balance request. Nothing in this class sets any of them to true.
     */
    boolean skipResumeOne = false, skipResumeTwo = false, skipResumeThree = false, skipResumeFour = false;


    /**
     * Looks up every view from rootView, so it must run after onCreateView. It then wires the tile
     * click handlers and finally applies the stored visibility rules, which also need the prefs
     * created in onCreateView.
     */
    public void bindViews() {
        progressBar = rootView.findViewById(R.id.home_progressBar);
        amountText = rootView.findViewById(R.id.home_amountTv);
        messageText = rootView.findViewById(R.id.home_eMsgTv);
        supportNumberText = rootView.findViewById(R.id.home_support_number);
        noInternetLayout = rootView.findViewById(R.id.home_no_internet);
        prepaidLayout = rootView.findViewById(R.id.home_prepaid_LinearLayout);
        postpaidLayout = rootView.findViewById(R.id.home_postpaid_LinearLayout);
        dthLayout = rootView.findViewById(R.id.home_dth_LinearLayout);
        landlineLayout = rootView.findViewById(R.id.home_landline_LinearLayout);
        mtLayout = rootView.findViewById(R.id.home_mt_LinearLayout);
        bbLayout = rootView.findViewById(R.id.home_bb_LinearLayout);
        electricityLayout = rootView.findViewById(R.id.home_electricity_LinearLayout);
        insuranceLayout = rootView.findViewById(R.id.home_insurance_LinearLayout);
        gasLayout = rootView.findViewById(R.id.home_gas_LinearLayout);
        lpgLayout = rootView.findViewById(R.id.home_lpg_linearLayout);
        waterLayout = rootView.findViewById(R.id.home_water_LinearLayout);
        dthSubLayout = rootView.findViewById(R.id.home_dthsub_LinearLayout);
        fastagLayout = rootView.findViewById(R.id.home_fastag_LinearLayout);
        ctLayout = rootView.findViewById(R.id.home_ct_linearLayout);
        busLayout = rootView.findViewById(R.id.home_bus_LinearLayout);
        flightLayout = rootView.findViewById(R.id.home_flight_LinearLayout);
        hotelLayout = rootView.findViewById(R.id.home_hotel_LinearLayout);
        moneyLayout = rootView.findViewById(R.id.home_money_LinearLayout);
        moneyMainLayout = rootView.findViewById(R.id.home_money_mainLayout);
        walletHistoryLayout = rootView.findViewById(R.id.home_walletHistory_LinearLayout);
        donationLayout = rootView.findViewById(R.id.home_donation_layout);
        donationText = rootView.findViewById(R.id.home_donation_tv);


        // Keeps the message on one line and marks it selected, which a TextView needs before a
        // marquee will scroll.
        messageText.setHorizontallyScrolling(true);
        messageText.setSelected(true);

        // Each tile handler reads the activity's static instance at click time rather than
        // capturing it, and does nothing if none is set. The number passed selects which screen
        // the activity shows.
        prepaidLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(31, false);
                }
            }
        });

        dthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(32, false);
                }
            }
        });

        postpaidLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(33, false);
                }
            }
        });

        landlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(34, false);
                }
            }
        });

        bbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(35, false);
                }
            }
        });

        mtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(36, false);
                }
            }
        });

        electricityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(37, false);
                }
            }
        });

        insuranceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(38, false);
                }
            }
        });

        gasLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(39, false);
                }
            }
        });

        waterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(40, false);
                }
            }
        });

        dthSubLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(41, false);
                }
            }
        });

        fastagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(42, false);
                }
            }
        });

        ctLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(43, false);
                }
            }
        });

        lpgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(44, false);
                }
            }
        });

        busLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(91, false);
                }
            }
        });

        flightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(92, false);
                }
            }
        });

        hotelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if(instance != null){
                    instance.showFragment(93, false);
                }
            }
        });

        moneyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(6, false);
                }
            }
        });

        walletHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    instance.showFragment(4, false);
                }
            }
        });

        donationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity instance = MainActivity.instance;
                if (instance != null) {
                    // Unlike every other tile, the donation tile passes true as the second
                    // argument.
                    instance.showFragment(61, true);
                }
            }
        });

        applyUserVisibility();
    }

    /**
     * Hides the amount behind a spinner and builds a UserBal request from three stored user
     * values, each defaulting to "0" when absent. It sends the request through DeflatePostTask,
     * whose listener fills the screen and stores the account settings from the reply.
     */
    public void fetchBalance() {
        progressBar.setVisibility(View.VISIBLE);
        amountText.setVisibility(View.GONE);
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "UserBal");
            obj.put("uId", prefs.getString("ret_id", "0"));
            obj.put("uL", prefs.getString("ret_phone", "0"));
            obj.put("uP", prefs.getString("password", "0"));
        } catch (JSONException e) {
        }

        DeflatePostTask task = new DeflatePostTask(obj, getActivity(), "AF", false);
        task.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String response) {
                // Any exception inside, such as unparseable JSON or a missing key, lands in the
                // catch below, which hides the spinner and shows a message.
                try {
                    JSONObject obj = new JSONObject(response);
                    // Only a ResultStatus of 1 together with isValidUser true counts as success.
                    // Any other status, or a false flag, shows the account-inaccessible dialog
                    // instead.
                    if (obj.getInt("ResultStatus") == 1) {
                        JSONObject uData = obj.getJSONObject("uData");
                        if (uData.getBoolean("isValidUser")) {
                            // The balance is shown exactly as the server's uTotal string, with no
                            // number formatting applied.
                            String bal = uData.getString("uTotal");
                            String msg = uData.getString("eMsg");
                            amountText.setText(bal);
                            progressBar.setVisibility(View.GONE);
                            amountText.setVisibility(View.VISIBLE);
                            // The fromHtml overload that takes a mode flag exists only from API
                            // 24, so older devices use the single-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                messageText.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                messageText.setText(Html.fromHtml(msg));
                            }
                            // The length counts raw HTML characters, not rendered text. Example:
                            // "Hi" has 2 characters and is hidden, while "<b>Sale</b>" has 11 and
                            // is shown even though it renders only four letters.
                            if (msg.length() > 5) {
                                messageText.setVisibility(View.VISIBLE);
                            } else {
                                messageText.setVisibility(View.GONE);
                            }
                            // All puts go to the fragment's single editor and are written only by
                            // the commit below. If getString or getInt throws on a missing key
                            // first, the balance and message are already on screen and the puts
                            // made so far stay pending in that editor.
                            prefsEditor.putString("retkey", uData.getString("uKey"));
                            prefsEditor.putString("balance", bal);
                            // Always stores the fixed value "-" under "ip", regardless of the
                            // reply.
                            prefsEditor.putString("ip", "-");
                            prefsEditor.putString("eMsg", msg);
                            prefsEditor.putString("supportNo", uData.getString("supportPhone"));
                            prefsEditor.putString("mtcommission", uData.getString("mt1"));
                            prefsEditor.putString("mtcommission2", uData.getString("mt2"));
                            prefsEditor.putInt("kycStatus", uData.getInt("uKycStatus"));
                            prefsEditor.putInt("kycAadharStatus", uData.getInt("uKycAStatus"));
                            prefsEditor.putInt("kycIdproofStatus", uData.getInt("uKycIStatus"));
                            prefsEditor.putInt("donationFlag", uData.getInt("donFlag"));
                            prefsEditor.putString("donationTitle", uData.getString("donTitle"));
                            prefsEditor.putString("donationImage", uData.getString("donImg"));
                            prefsEditor.putString("ret_percentage", uData.getString("uPercent"));
                            prefsEditor.putString("CC_PG", uData.getString("CC_PG"));
                            prefsEditor.putString("DC_PG", uData.getString("DC_PG"));
                            prefsEditor.putString("NB_PG", uData.getString("NB_PG"));
                            // commit writes synchronously, so applyUserVisibility on the next line
                            // sees the new donationFlag and donationTitle.
                            prefsEditor.commit();
                            applyUserVisibility();
                            // The support number is shown with a fixed +91 prefix in front of the
                            // raw supportPhone value.
                            supportNumberText.setText("Customer Care Number: +91 " + uData.getString("supportPhone"));
                        } else {
                            //Invalid user flag
                            AppUtils.showAccountInaccessibleDialog(getActivity(), prefsEditor);
                        }
                    } else {
                        AppUtils.showAccountInaccessibleDialog(getActivity(), prefsEditor);
                    }
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    AppUtils.showMessage("", getActivity());
                }
            }
        });
        // Runs on the shared thread pool, so the request does not wait behind other AsyncTasks
        // queued on the default serial executor. The listener is attached before execution starts.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads only from preferences, so it can run before any balance reply has arrived, using the
     * defaults. With a donationFlag of 0 the donation tile is hidden. Example: a flag of 1 with no
     * stored title shows the tile labelled Donation.
     */
    public void applyUserVisibility() {
        if (prefs.getInt("donationFlag", 0) == 1) {
            donationLayout.setVisibility(View.VISIBLE);
            donationText.setText(prefs.getString("donationTitle", "Donation"));
        } else {
            // INVISIBLE keeps the tile's space in the layout, unlike GONE.
            donationLayout.setVisibility(View.INVISIBLE);
        }

        //Hide money transfer menus unless the user level is 1
        if (Integer.parseInt(prefs.getString("ret_level", "0")) != 1) {
            moneyLayout.setVisibility(View.INVISIBLE);
            mtLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs after onCreateView, so rootView and prefs are ready when bindViews looks up views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
    }

    /**
     * The preferences and their editor are created before inflation and shared by every later
     * method. Inflating with attachToRoot false leaves attaching the view to the fragment manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        currentInstance = this;
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Switches the window back to resizing for the keyboard when this screen leaves the
        // foreground. onResume switches it to panning while the home screen is visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When any skip flag is set, this resume neither checks the network nor requests a
        // balance, so the values on screen stay as they were.
        if (skipResumeOne || skipResumeTwo || skipResumeThree || skipResumeFour) {
            skipResumeOne = false;
            skipResumeTwo = false;
            skipResumeThree = false;
        } else {
            // Online: request a fresh balance, hide the keyboard and remove the no-internet
            // banner. Offline: show the banner and leave the last shown values in place.
            if (NetworkUtils.isConnected(getActivity())) {
                fetchBalance();
                AppUtils.hideKeyboard(getView(), getActivity());
                noInternetLayout.setVisibility(View.GONE);
            } else {
                noInternetLayout.setVisibility(View.VISIBLE);
            }
        }

        // Applied on every resume, whether or not a fetch ran.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
