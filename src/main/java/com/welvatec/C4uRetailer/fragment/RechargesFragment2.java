/*
 * Hosts a three-tab ViewPager of search pages, a balance header and two banner ads. onCreate reads
 * an optional pageNo argument. onCreateView inflates the layout and opens the "C4UR" preferences.
 * onActivityCreated binds the views, builds the pager and loads the ads only when a network is
 * available. onResume either fills the header from values stored in preferences or, when no skip
 * flag is set, calls fetchBalance. That call posts a UserBal request and writes the returned
 * account fields to the same preferences that the stored-value path reads.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.adapter.CallbackListener;
import com.welvatec.C4uRetailer.adapter.PagerSlidingTabStrip;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargesFragment2 extends UiQueueFragment implements CallbackListener, ViewPager.OnPageChangeListener {
    private View rootView;

    /**
     * Assigned in onCreateView, so it points at the latest created view of this fragment.
     */
    public static RechargesFragment2 instance;
    public View header;
    private PagerSlidingTabStrip tabStrip;
    public ViewPager pager;
    public TextView amountText;
    public TextView errorText;
    public TextView supportText;
    ProgressBar progressBar;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Index of the tab to open first; 0 unless newInstance supplied pageNo.
     */
    int startPage = 0;

    /**
     * If any of these flags is true, the next onResume shows stored values instead of fetching,
     * and onResume resets all four.
     */
    boolean hasPageArg = false;
    boolean skipRefreshA = false;
    boolean skipRefreshB = false;
    boolean skipRefreshC = false;

    /**
     * Drives both getCount and the tab labels, so the number of pages equals the size of this
     * list.
     */
    ArrayList<String> tabTitles = new ArrayList<>();

    /**
     * pageNo travels in the arguments bundle so that onCreate can read it, including after the
     * framework recreates the fragment.
     */
    public static RechargesFragment2 newInstance(int pageNo) {
        RechargesFragment2 fragment = new RechargesFragment2();
        Bundle arg = new Bundle();
        arg.putInt("pageNo", pageNo);
        fragment.setArguments(arg);
        return fragment;
    }

    AdView topAdView, bottomAdView;
    LinearLayout noInternetLayout;

    /**
     * Depends on rootView from onCreateView; onActivityCreated, which calls it, runs after that.
     */
    public void bindViews() {
        header = rootView.findViewById(R.id.header);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        progressBar = (ProgressBar) rootView.findViewById(R.id.recharges_progressBar);
        // With three pages and a limit of 2, every page stays created whichever tab is current;
        // for example, from page 0, pages 1 and 2 are both within reach.
        pager.setOffscreenPageLimit(2);
        tabStrip.setOnPageChangeListener(this);
        amountText = (TextView) rootView.findViewById(R.id.recharges_amountTv);
        errorText = (TextView) rootView.findViewById(R.id.recharges_eMsgTv);
        supportText = (TextView) rootView.findViewById(R.id.recharges_support_number);
        // Keeps the message on one scrolling line; the selected state is what lets a marquee
        // ellipsize start moving.
        errorText.setHorizontallyScrolling(true);
        errorText.setSelected(true);

        topAdView = (AdView) rootView.findViewById(R.id.recharges_adview);
        bottomAdView = (AdView) rootView.findViewById(R.id.recharges_adview2);
        noInternetLayout = (LinearLayout) rootView.findViewById(R.id.recharges_no_internet);
    }

    /**
     * The titles are cleared first so repeated calls do not add duplicate tabs; child fragments
     * are used because the pages live inside this fragment.
     */
    public void setupPager() {
        tabTitles.clear();
        tabTitles.add("Bus");
        tabTitles.add("Flight");
        tabTitles.add("Hotel");

        RechargesPagerAdapter pagerAdapter = new RechargesPagerAdapter(getChildFragmentManager());
        // The listener is set before setAdapter, so every page the adapter creates gets it.
        pagerAdapter.setListener(this);
        pager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(pager);
        pager.setCurrentItem(startPage, true);
    }

    /**
     * Creates a new fragment every time getItem is called; fragmentCache keeps the fragment made
     * most recently for each position.
     */
    public class RechargesPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private androidx.collection.SparseArrayCompat<CallbackListener> fragmentCache = new androidx.collection.SparseArrayCompat<>();
        private CallbackListener pageListener;

        RechargesPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            CallbackFragment item = null;

            // Positions 0, 1 and 2 match the titles Bus, Flight and Hotel, so the Hotel tab holds
            // an OtherTabFragment.
            if (position == 0) {
                item = new BusSearchFragment();
            } else if (position == 1) {
                item = new FlightSearchFragment();
            } else if (position == 2) {
                item = new OtherTabFragment();
            } else if (position == 3) {
                item = new OtherTabFragment();
            }

            fragmentCache.put(position, item);

            if (pageListener != null) {
                item.setListener(pageListener);
            }

            return item;
        }

        void setListener(CallbackListener callbackListener) {
            pageListener = callbackListener;
        }
    }

    /**
     * Shows the spinner in place of the amount, then posts a UserBal request carrying the stored
     * id, phone and password, each defaulting to "0".
     */
    public void fetchBalance() {
        progressBar.setVisibility(View.VISIBLE);
        amountText.setVisibility(View.GONE);
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("method", "UserBal");
            jsObj.put("uId", prefs.getString("ret_id", "0"));
            jsObj.put("uL", prefs.getString("ret_phone", "0"));
            jsObj.put("uP", prefs.getString("password", "0"));
        } catch (JSONException e) {
        }

        DeflatePostTask deflatePostTask = new DeflatePostTask(jsObj, getActivity(), "AF", false);

        deflatePostTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String message) {
                try {
                    JSONObject obj = new JSONObject(message);
                    // Success requires both ResultStatus 1 and isValidUser true; either failure
                    // opens the account-inaccessible dialog with the shared editor.
                    if (obj.getInt("ResultStatus") == 1) {
                        JSONObject uData = obj.getJSONObject("uData");

                        if (uData.getBoolean("isValidUser")) {
                            String amt = uData.getString("uTotal");
                            String eMsg = uData.getString("eMsg");
                            amountText.setText(amt);
                            progressBar.setVisibility(View.GONE);
                            amountText.setVisibility(View.VISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                errorText.setText(Html.fromHtml(eMsg, Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                errorText.setText(Html.fromHtml(eMsg));
                            }

                            // The raw string length, tags included, is tested; for example, "" or
                            // "none" stays hidden, while a six-character message is shown.
                            if (eMsg.length() > 5) {
                                errorText.setVisibility(View.VISIBLE);
                            } else {
                                errorText.setVisibility(View.GONE);
                            }

                            // These keys feed onResume's stored-value path and other screens;
                            // commit writes them synchronously before the support text is updated.
                            prefsEditor.putString("retkey", uData.getString("uKey"));
                            prefsEditor.putString("balance", amt);
                            prefsEditor.putString("ip", "-");
                            prefsEditor.putString("eMsg", eMsg);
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

                            prefsEditor.commit();
                            supportText.setText("Customer Care Number: +91 " + uData.getString("supportPhone"));
                        } else {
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

        deflatePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Empty bodies; the page change listener interface requires these three methods.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The super call runs first so UiQueueFragment marks the fragment attached and drains its
        // queue before the views are bound.
        super.onActivityCreated(savedInstanceState);
        bindViews();
        setupPager();

        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            com.google.android.gms.ads.MobileAds.initialize(getActivity(), "ca-app-pub-0000000000000000~0000000000");
            AdRequest adRequest1 = new AdRequest.Builder().build();
            topAdView.loadAd(adRequest1);
            topAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest2 = new AdRequest.Builder().build();
            bottomAdView.loadAd(adRequest2);
            bottomAdView.setVisibility(View.VISIBLE);
        } else {
            topAdView.setVisibility(View.GONE);
            bottomAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Only an argument actually carrying pageNo sets hasPageArg, so a fragment built without
     * newInstance fetches on its first resume.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null && b.containsKey("pageNo")) {
            startPage = b.getInt("pageNo");
            hasPageArg = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        // One editor is created here and reused by fetchBalance and by the account-inaccessible
        // dialog.
        prefsEditor = prefs.edit();
        rootView = inflater.inflate(R.layout.fragment_recharges, container, false);
        instance = this;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With any flag set, show the stored values instead of fetching the balance again
        if (hasPageArg || skipRefreshA || skipRefreshB || skipRefreshC) {
            // Resetting here means only this one resume uses the stored values; the next resume
            // fetches again.
            hasPageArg = false;
            skipRefreshA = false;
            skipRefreshB = false;
            skipRefreshC = false;

            // Missing keys read as empty strings. Any non-empty eMsg is shown here, while
            // fetchBalance needs more than five characters.
            String eMsg = prefs.getString("eMsg", "");
            String balance = prefs.getString("balance", "");
            String supportNo = prefs.getString("supportNo", "");

            if (eMsg.length() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    errorText.setText(Html.fromHtml(eMsg, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    errorText.setText(Html.fromHtml(eMsg));
                }
                errorText.setVisibility(View.VISIBLE);
            } else {
                errorText.setText("");
                errorText.setVisibility(View.GONE);
            }

            // With no stored balance, the spinner and amount keep whatever state they were already
            // in.
            if (balance.length() > 0) {
                amountText.setText(balance);
                progressBar.setVisibility(View.GONE);
                amountText.setVisibility(View.VISIBLE);
            }

            if (supportNo.length() > 0) {
                supportText.setText("Customer Care Number: +91 " + supportNo);
            }

        } else {
            // The no-internet panel appears only when there is no network; a successful fetch
            // hides it again.
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                fetchBalance();
                noInternetLayout.setVisibility(View.GONE);
            } else {
                noInternetLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
