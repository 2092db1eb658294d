/*
 * Lets the user pick an operator and a circle, fetches the matching recharge or DTH plans from the
 * server and shows them as one tab per plan type. onCreate fills code-to-name maps through
 * loadOptions, builds sorted name lists from them, and wires the operator and circle buttons to
 * showSelectionDialog, which stores the picked names. The browse button maps those names back to
 * codes, posts the request through DeflatePostTask and, on success, fills planTypes and allPlans,
 * which PlansPagerAdapter then reads to build one PlanTabFragment per tab. The "isFrom" extra
 * chooses DTH or mobile behaviour throughout, and showChannelList separately fetches a package's
 * channels and shows them in a dialog.
 */
package com.welvatec.C4uRetailer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.PagerSlidingTabStrip;
import com.welvatec.C4uRetailer.adapter.ChannelAdapter;
import com.welvatec.C4uRetailer.adapter.CallbackListener;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.fragment.PlanTabFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowsePlansActivity extends AppCompatActivity implements CallbackListener,ViewPager.OnPageChangeListener {
    /**
     * Set to the most recently created instance in onCreate, so other classes can reach this
     * activity statically.
     */
    public static BrowsePlansActivity instance;
    ImageButton backButton;
    ScrollView offlineContainer;
    RelativeLayout selectionLayout;
    LinearLayout progressContainer,backLayout;
    Button operatorButton,circleButton,browsePlansButton;
    /**
     * Both maps go from a short code (key) to a display name (value); the reverse lookup in the
     * browse button relies on names being unique within each map.
     */
    HashMap<String,String> operatorMap=new HashMap<>();
    HashMap<String,String> circleMap=new HashMap<>();
    /**
     * Sorted snapshots of the map values, taken once in onCreate; positions picked in the
     * selection dialog index straight into these lists.
     */
    ArrayList<String> operatorNames,circleNames;
    /**
     * selectedOperator and selectedCircle hold display names chosen in the dialogs; operatorCode
     * and circleCode are derived from them only when plans are requested.
     */
    String selectedOperator,selectedCircle,operatorCode,circleCode,serviceType;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    /**
     * planTypes holds the tab titles in tab order and allPlans maps each title to its JSONArray of
     * plans; the pager adapter reads both, so every title needs a matching key.
     */
    JSONArray planTypes;JSONObject allPlans;


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance=this;
        setContentView(R.layout.activity_browse_plans);
        tabStrip=(PagerSlidingTabStrip)findViewById(R.id.browse_tabs);
        viewPager=(ViewPager)findViewById(R.id.browse_pager);
        backButton=(ImageButton)findViewById(R.id.browse_backImgBtn);
        // Keeps up to ten pages on each side of the current one alive, so moving between plan tabs
        // does not rebuild their fragments.
        viewPager.setOffscreenPageLimit(10);
        offlineContainer=(ScrollView) findViewById(R.id.container_offline);
        selectionLayout=(RelativeLayout) findViewById(R.id.browse_view_selection);
        progressContainer=(LinearLayout) findViewById(R.id.container_progress);
        operatorButton=(Button)findViewById(R.id.browse_operators);
        circleButton=(Button)findViewById(R.id.browse_circle);
        browsePlansButton=(Button)findViewById(R.id.browse_browsePlansBtn);
        backLayout=(LinearLayout)findViewById(R.id.browse_backLayout);
        // Every branch below compares this extra case-insensitively with "dth"; any other value is
        // treated as mobile.
        serviceType=getIntent().getStringExtra("isFrom");

        // When offline, only the offline container is shown and the selection buttons get no
        // listeners; the back handlers at the end are wired in both cases.
        if(NetworkUtils.isNetworkAvailable(BrowsePlansActivity.this)){
            offlineContainer.setVisibility(View.GONE);
            selectionLayout.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);

            // Must run before the name lists are built, because those lists are copies of the map
            // values at this moment.
            loadOptions();
            operatorNames=new ArrayList<>(operatorMap.values());
            Collections.sort(operatorNames);

            if(serviceType.equalsIgnoreCase("dth")){
                operatorButton.setText("Select DTH Operator");
            }else{
                operatorButton.setText("Select Mobile Operator");
            }


            circleNames=new ArrayList<>(circleMap.values());
            Collections.sort(circleNames);
            circleButton.setText("Select a Circle");
            String selectedOp=getIntent().getStringExtra("operator");



            // The caller's operator is preselected only when it is non-empty and exactly
            // (case-sensitively) matches a listed name; otherwise the button keeps its prompt
            // text.
            if(!(selectedOp.equalsIgnoreCase("") || !operatorNames.contains(selectedOp))){
                selectedOperator=selectedOp;
                operatorButton.setText(selectedOp);
            }

            operatorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectionDialog(true);
                }
            });

            circleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectionDialog(false);
                }
            });

            browsePlansButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reverse lookup from display name to code by scanning every entry; a code
                    // field is only written on a match, so with nothing selected it stays null and
                    // the matching prompt below is shown.
                    for(HashMap.Entry<String,String> entry:operatorMap.entrySet()){
                        if(entry.getValue().equals(selectedOperator)){
                            operatorCode=entry.getKey();
                        }
                    }
                    for(HashMap.Entry<String,String> entry:circleMap.entrySet()){
                        if(entry.getValue().equals(selectedCircle)){
                            circleCode=entry.getKey();
                        }
                    }
                    if(operatorCode!=null && circleCode!=null){

                        // Swaps the selection panel for the progress panel while the request runs.
                        offlineContainer.setVisibility(View.GONE);
                        selectionLayout.setVisibility(View.GONE);
                        progressContainer.setVisibility(View.VISIBLE);

                        JSONObject postData=new JSONObject();
                        try {
                            if(serviceType.equalsIgnoreCase("dth")){
                                postData.put("method", "DTHPlans");
                            }else{
                                postData.put("method","RechargePlans");
                            }
                            postData.put("circleCode", circleCode);
                            postData.put("opCode", operatorCode);
                        } catch (JSONException e) {
                        }
                        DeflatePostTask plansTask=new DeflatePostTask(postData,BrowsePlansActivity.this,"AF",false);
                        plansTask.setOnResultListener(new DeflatePostTask.ResultListener() {
                            @Override
                            public void onResult(String urlResult) {
                                try {
                                    JSONObject responseData=new JSONObject(urlResult);
                                    // Only a ResultStatus of 1 counts as success; any other
                                    // status, or any exception in the catch below, shows the same
                                    // message and brings the selection panel back.
                                    if(responseData.getInt("ResultStatus")==1){

                                        offlineContainer.setVisibility(View.GONE);
                                        selectionLayout.setVisibility(View.GONE);
                                        progressContainer.setVisibility(View.GONE);
                                        if(serviceType.equalsIgnoreCase("dth")){
                                            // Group DTH plans by language; plans without one go under "Common"
                                            planTypes = new JSONArray();
                                            allPlans = new JSONObject();
                                            JSONArray possiblePlans = responseData.getJSONArray("DTHPlans");
                                            for (int i = 0; i < possiblePlans.length(); i++) {
                                                JSONObject currPlan = possiblePlans.getJSONObject(i);
                                                // optString gives an empty string when the field is
                                                // missing. Example: languages "Hindi", "" and
                                                // "Hindi" give planTypes ["Hindi","Common"] and
                                                // allPlans {"Hindi":[plan0,plan2],"Common":[plan1]},
                                                // so tabs follow first appearance.
                                                String planType = currPlan.optString("package_language");
                                                planType = planType.length() < 1 ? "Common" : planType;
                                                JSONArray newPlans;
                                                if (allPlans.has(planType)) {
                                                    newPlans = allPlans.getJSONArray(planType);
                                                } else {
                                                    // A type is added to planTypes only the first time
                                                    // it is seen, keeping titles unique and in
                                                    // first-appearance order.
                                                    planTypes.put(planType);
                                                    newPlans = new JSONArray();
                                                }
                                                newPlans.put(currPlan);
                                                // For an existing type this re-puts the same array;
                                                // for a new type it creates the key.
                                                allPlans.putOpt(planType, newPlans);
                                            }
                                        }else{
                                            // For mobile plans the server supplies both the
                                            // ordered titles and the title-to-plans map directly.
                                            planTypes = responseData.getJSONArray("planTypes");
                                            allPlans = responseData.getJSONObject("allPlans");
                                        }
                                        // A fresh adapter per successful request replaces any
                                        // earlier tabs; the listener is set before setAdapter so
                                        // each fragment built by getItem receives it.
                                        PlansPagerAdapter adapter = new PlansPagerAdapter(getSupportFragmentManager());
                                        adapter.setListener(BrowsePlansActivity.this);
                                        viewPager.setAdapter(adapter);
                                        tabStrip.setViewPager(viewPager);
                                        tabStrip.setOnPageChangeListener(BrowsePlansActivity.this);
                                    }else{
                                        AppUtils.showMessage("Sorry, No Plans available for now, Please try again later",BrowsePlansActivity.this);
                                        offlineContainer.setVisibility(View.GONE);
                                        selectionLayout.setVisibility(View.VISIBLE);
                                        progressContainer.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    AppUtils.showMessage("Sorry, No Plans available for now, Please try again later",BrowsePlansActivity.this);
                                    selectionLayout.setVisibility(View.VISIBLE);
                                    progressContainer.setVisibility(View.GONE);
                                }
                            }
                        });
                        plansTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else{
                        if(operatorCode==null){
                            Toast.makeText(BrowsePlansActivity.this,"Please Select an Operator",Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(BrowsePlansActivity.this,"Please Select a Circle",Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

        }else{
            offlineContainer.setVisibility(View.VISIBLE);
        }


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Posts a ChannelList request for the given package id and, on a ResultStatus of 1, shows the
     * returned channels in a dialog built from channels_list_layout with ChannelAdapter; any other
     * status or parse failure shows a message instead.
     */
    public void showChannelList(int packageId) {
        JSONObject postData=new JSONObject();
        try{
            postData.put("method","ChannelList");
            postData.put("pkgId",packageId);
        }catch (JSONException e){}
        DeflatePostTask postTask=new DeflatePostTask(postData,BrowsePlansActivity.this,"AF",true);
        postTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String urlResult) {
                try{
                    JSONObject responseData=new JSONObject(urlResult);
                    if(responseData.getInt("ResultStatus")==1){
                        final JSONArray channelList=responseData.getJSONArray("ChannelList");
                        AlertDialog.Builder channelDialogBuilder=new AlertDialog.Builder(BrowsePlansActivity.this);
                        final View channelView=getLayoutInflater().inflate(R.layout.channels_list_layout,null);
                        channelDialogBuilder.setView(channelView);
                        ListView channelListView=(ListView)channelView.findViewById(R.id.channels_listView);
                        channelListView.setAdapter(new ChannelAdapter(BrowsePlansActivity.this,channelList));
                        // The dialog is created before the close button is wired so its listener
                        // can dismiss this exact instance.
                        final AlertDialog channelDialog=channelDialogBuilder.create();
                        channelView.findViewById(R.id.channels_closeBtn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                channelDialog.dismiss();
                            }
                        });
                        channelDialog.show();
                    }else{
                        AppUtils.showMessage("Sorry, No Channels list available for now, Please try again later",BrowsePlansActivity.this);
                    }
                }catch (Exception e){
                    AppUtils.showMessage("Sorry, No Channels list available for now, Please try again later",BrowsePlansActivity.this);
                }
            }
        });postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the code-to-name maps for the current service type. For DTH the operators are copied
     * from MainActivity.instance, so that activity must already exist with dthOperators filled;
     * the mobile branch adds fixed entries to the maps created at declaration.
     */
    public void loadOptions(){
        if(serviceType.equalsIgnoreCase("dth")){
            // New map objects replace the ones created at declaration before the DTH entries are
            // added.
            operatorMap= new HashMap<>();
            operatorMap.putAll(MainActivity.instance.dthOperators);
            circleMap= new HashMap<>();
            circleMap.put("RI","Rest of India");
            circleMap.put("SI","South India");
        }else{
            operatorMap.put("AC","AIRCEL");
            operatorMap.put("AT","AIRTEL");
            operatorMap.put("CG","BSNL");
            operatorMap.put("ID","IDEA");
            operatorMap.put("RJ","JIO");
            operatorMap.put("TD","TATA DOCOMO");
            operatorMap.put("VF","VODAFONE");

            circleMap.put("AP","Andhra Pradesh");
            circleMap.put("AS","Assam");
            circleMap.put("BR","Bihar and Jharkhand");
            circleMap.put("CH","Chennai");
            circleMap.put("DL","Delhi Metro");
            circleMap.put("GJ","Gujarat");
            circleMap.put("HP","Himachal Pradesh");
            circleMap.put("HR","Haryana");
            circleMap.put("JK","Jammu and Kashmir");
            circleMap.put("KL","Kerala");
            circleMap.put("KA","Karnataka");
            circleMap.put("KO","Kolkata Metro");
            circleMap.put("MH","Maharashtra");
            circleMap.put("MP","Madhya Pradesh and Chhattisgarh");
            circleMap.put("MU","Mumbai Metro");
            circleMap.put("NE","North East India");
            circleMap.put("OR","Odisha");
            circleMap.put("PB","Punjab");
            circleMap.put("RJ","Rajasthan");
            circleMap.put("TN","Tamil Nadu");
            circleMap.put("UE","Uttar Pradesh (East)");
            circleMap.put("UW","Uttar Pradesh (West) and Uttarakhand");
            circleMap.put("WB","West Bengal");
        }
    }

    /**
     * Shows one list dialog for either the operator or the circle names; the chosen name is stored
     * in the matching field and shown on its button.
     */
    public void showSelectionDialog(final boolean operatorMode){
        String dialogTitle;
        final ArrayList<String> names;
        if(operatorMode){
            dialogTitle="Select an Operator";
            names=operatorNames;
        }else{
            dialogTitle="Select a Circle";
            names=circleNames;
        }

        ArrayAdapter<String> opsAdapter=new ArrayAdapter<String>(BrowsePlansActivity.this,android.R.layout.simple_spinner_dropdown_item,names);
        AlertDialog.Builder opsBuilder=new AlertDialog.Builder(BrowsePlansActivity.this);
        opsBuilder.setTitle(dialogTitle).setAdapter(opsAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(operatorMode){
                    // which is the row index in the adapter, and the adapter was built on this
                    // same sorted list, so the index maps directly to the name that was tapped.
                    selectedOperator=operatorNames.get(which);
                    operatorButton.setText(selectedOperator);
                }else{
                    selectedCircle=circleNames.get(which);
                    circleButton.setText(selectedCircle);
                }
                dialog.dismiss();
            }
        });

        AlertDialog opsDialog=opsBuilder.create();
        opsDialog.show();
    }

    /**
     * The three page callbacks are required by ViewPager.OnPageChangeListener; this activity
     * registers itself on the tab strip but does no work on page changes.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
    }

    @Override
    public void onPageSelected(int position) {
        
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        
    }

    /**
     * Builds each page's PlanTabFragment from the enclosing activity's planTypes and allPlans as
     * they stand when that page is created.
     */
    public class PlansPagerAdapter extends FragmentPagerAdapter {

        private CallbackListener listener;

        private androidx.collection.SparseArrayCompat<CallbackListener> fragments = new androidx.collection.SparseArrayCompat<CallbackListener>();

        PlansPagerAdapter(FragmentManager fragmentManager) {
            // With this behaviour only the visible fragment is moved to the resumed state; the
            // other retained pages stay started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // The tab count is the number of keys in allPlans while titles and plans are looked up
            // by position in planTypes, so both must have the same size.
            return allPlans.length();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            try {
                return planTypes.getString(position);
            } catch (JSONException e) {
                return "";
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Starts empty so a missing title or key still yields a fragment, just one with no
            // plans.
            JSONArray plans = new JSONArray();
            try {
                String planType = planTypes.getString(position);
                plans = allPlans.getJSONArray(planType);
            } catch (JSONException e) {
            }
            CallbackFragment planTabFragment = PlanTabFragment.newInstance(plans,serviceType);
            fragments.put(position, planTabFragment);
            // The listener is attached only if setListener ran before this page was created.
            if (listener != null) {
                planTabFragment.setListener(listener);
            }
            return planTabFragment;
        }

        void setListener(CallbackListener listener) {
            this.listener = listener;
        }
    }

}
