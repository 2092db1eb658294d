/*
 * Fetches and lists the retailer's MT transaction report. When the activity is ready,
 * onActivityCreated checks connectivity. It either shows the offline view or shows progress and
 * posts an MTReport request through DeflatePostTask, using ret_id and retkey from the C4UR
 * preferences. The result listener passes showReport the MTReport array, or an empty array on any
 * other outcome, and each branch leaves exactly one of the offline, progress, empty and list
 * containers visible. prefs and rootView are set in onCreateView, which must run before
 * onActivityCreated uses them.
 */
package com.welvatec.C4uRetailer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.MtReportAdapter;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MtReportFragment extends UiQueueFragment {
    /**
     * Lets onActivityCreated find the views; set in onCreateView and cleared in onDestroyView.
     */
    private View rootView;
    public MtReportFragment() {
    }

    SharedPreferences prefs;
    ListView reportList;
    LinearLayout progressContainer;
    ScrollView offlineContainer, emptyContainer;

    /**
     * A non-empty array is copied into a JSONObject array for MtReportAdapter and the list is
     * shown; an empty array shows the empty container instead.
     */
    private void showReport(JSONArray reportArray) {
        if (reportArray.length() > 0) {
            try {
                JSONObject[] reportItems = new JSONObject[reportArray.length()];
                for (int j = 0; j < reportArray.length(); j++) {
                    reportItems[j] = reportArray.getJSONObject(j);
                }
                reportList.setAdapter(new MtReportAdapter(getActivity(), reportItems));
            }catch (Exception e){
            }
            offlineContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);
            reportList.setVisibility(View.VISIBLE);
        } else {
            offlineContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            reportList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        reportList = (ListView) rootView.findViewById(R.id.mtreport_listView);
        progressContainer = (LinearLayout) rootView.findViewById(R.id.container_progress);
        offlineContainer = (ScrollView) rootView.findViewById(R.id.container_offline);
        emptyContainer = (ScrollView) rootView.findViewById(R.id.container_empty);

        if (NetworkUtils.isConnected(getActivity())) {
            offlineContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            reportList.setVisibility(View.GONE);
            JSONObject mtreportObj = new JSONObject();
            try {
                mtreportObj.put("method", "MTReport");
                // Missing preferences send "0" for both uId and uKey.
                mtreportObj.put("uId", prefs.getString("ret_id", "0"));
                mtreportObj.put("uKey", prefs.getString("retkey", "0"));
            } catch (JSONException e) {
            }

            DeflatePostTask mtReportTask = new DeflatePostTask(mtreportObj, getActivity(), "MT", false);
            mtReportTask.setOnResultListener(new DeflatePostTask.ResultListener() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject mainObject = new JSONObject(result);
                        int resultStatus = mainObject.getInt("ResultStatus");
                        // Only ResultStatus 1 carries the MTReport array. Any other status, or a
                        // response that fails to parse, shows the same message and the empty view.
                        if (resultStatus == 1) {
                            JSONArray reportArray = mainObject.getJSONArray("MTReport");
                            showReport(reportArray);
                        } else {
                            AppUtils.showMessage("No Transactions found", getActivity());
                            showReport(new JSONArray());
                        }
                    } catch (Exception e) {
                        AppUtils.showMessage("No Transactions found", getActivity());
                        showReport(new JSONArray());
                    }
                }
            });
            // Runs on the shared thread pool instead of the default serial executor, so it does
            // not queue behind other AsyncTasks.
            mtReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            offlineContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);
            reportList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance survives configuration changes; rootView is dropped in
        // onDestroyView, and the next onCreateView and onActivityCreated rebind the views and
        // request the report again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        rootView = inflater.inflate(R.layout.fragment_mtreport, container, false);
        return rootView;
    }

    /**
     * This and the remaining overrides only call through to the superclass.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }


}
