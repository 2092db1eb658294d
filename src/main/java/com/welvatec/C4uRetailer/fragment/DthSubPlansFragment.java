/*
 * Lets the user pick a DTH provider, fetches that provider's plans from the server and shows them
 * grouped by box type. Provider names come from MainActivity's dthSubOperators map through
 * loadProviders. Picking one in showProviderDialog maps the name back to an operator code in
 * opCode and calls fetchPlans. fetchPlans posts a "DTHSubPlans" request through DeflatePostTask,
 * and its result fills planParentNames and planGroups in parallel. showBoxTypeDialog indexes both
 * lists with the same position to fill the plan list, and resetViews hides the box-type and plan
 * sections between fetches.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.adapter.DthPlanAdapter;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DthSubPlansFragment extends CallbackFragment {
    /**
     * Set in onCreateView; null until the first view exists.
     */
    public static DthSubPlansFragment instance;
    SharedPreferences prefs;
    /**
     * Holds the key of the chosen providerMap entry, parsed to int by showProviderDialog;
     * fetchPlans sends whatever value it holds at the time.
     */
    public int opCode;
    View sectionOne;
    View sectionTwo;
    Button providersButton;
    Button boxTypeButton;
    ListView plansList;
    /**
     * Null until loadProviders first runs; holds the sorted display names that the provider dialog
     * lists.
     */
    ArrayList<String> providerNames;
    /**
     * Maps operator code to display name, so finding a code from a name means scanning the values.
     */
    HashMap<String, String> providerMap = new HashMap<>();

    /**
     * Kept parallel to planGroups: the name at index i is the box type whose plans sit at index i
     * there.
     */
    ArrayList<String> planParentNames = new ArrayList<>();
    ArrayList<JSONArray> planGroups = new ArrayList<>();
    DthPlanAdapter plansAdapter;

    /**
     * Guards loadProviders so providerNames is built and sorted only on the first call.
     */
    boolean firstLoad = true;

    public DthSubPlansFragment() {
        // Required empty public constructor
    }

    /**
     * Hides the previous box type and plans before the request, so stale results are not shown
     * while it runs. The request is asynchronous, and the listener below handles the response
     * later.
     */
    public void fetchPlans() {
        resetViews(false);
        AppUtils.hideKeyboard(getView(), getActivity());
        if (NetworkUtils.isConnected(getActivity())) {
            JSONObject jSendData = new JSONObject();
            try {
                jSendData.put("method", "DTHSubPlans");
                jSendData.put("opCode", opCode);
                // The stored retailer id and key go with every plan request; "0" is sent if
                // nothing was saved.
                jSendData.put("uId", prefs.getString("ret_id", "0"));
                jSendData.put("uKey", prefs.getString("retkey", "0"));
            } catch (JSONException e) {
            }

            // The request runs on the thread pool executor started below, so other AsyncTasks do
            // not queue behind it.
            DeflatePostTask job = new DeflatePostTask(jSendData, getActivity(), "AF");
            job.setOnResultListener(new DeflatePostTask.ResultListener() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jResult = new JSONObject(result);
                        int resultStatus = jResult.getInt("ResultStatus");
                        // Both lists are cleared only on success, so a failed fetch leaves the
                        // earlier groups in memory while resetViews keeps them hidden.
                        if (resultStatus == 1) {
                            planParentNames.clear();
                            planGroups.clear();

                            // Group consecutive plans by their parent (box type) name
                            JSONArray allPlans = jResult.getJSONArray("PlansList");
                            // Worked trace: parents A, A, B give names [A, B]; reaching B pushes
                            // the open set [A1, A2] and opens a new one, and the check after the
                            // loop pushes [B1], giving groups [[A1, A2], [B1]]. A plan whose
                            // parent name was seen earlier joins whichever set is open at that
                            // point.
                            JSONArray currentSet = new JSONArray();
                            for (int i = 0; i < allPlans.length(); i++) {
                                JSONObject currentPlan = allPlans.getJSONObject(i);
                                if (!planParentNames.contains(currentPlan.getString("parent_name"))) {
                                    planParentNames.add(currentPlan.getString("parent_name"));
                                    // On the first plan the open set is still empty, so nothing is
                                    // pushed, which keeps group indices aligned with name indices.
                                    if (currentSet.length() > 0) planGroups.add(currentSet);
                                    currentSet = new JSONArray();
                                }
                                currentSet.put(currentPlan);
                            }
                            // Pushes the last open set, which the loop itself never adds; an empty
                            // PlansList adds no groups and no names.
                            if (currentSet.length() > 0) {
                                planGroups.add(currentSet);
                            }

                            // The plan list itself stays hidden until a box type is chosen in
                            // showBoxTypeDialog.
                            boxTypeButton.setVisibility(View.VISIBLE);
                            sectionTwo.setVisibility(View.VISIBLE);
                        } else {
                            AppUtils.showMessage(jResult.getString("ErrorMessage"), getActivity());
                        }
                    } catch (Exception ex) {
                        // Any parse failure ends here, including a missing key or a non-JSON
                        // reply, and shows an empty message.
                        AppUtils.showMessage("", getActivity());
                    }
                }
            });
            job.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppUtils.showMessage("No Internet Connection", getActivity());
        }
    }

    public void loadProviders() {
        // putAll merges, so entries from earlier calls stay in the map even if the operator map no
        // longer has them.
        providerMap.putAll(MainActivity.instance.dthSubOperators);
        // After the first call, later calls only update providerMap, not providerNames, so the
        // dialog keeps listing the first set of names.
        if (firstLoad) {
            providerNames = new ArrayList<>(providerMap.values());
            Collections.sort(providerNames);
            providersButton.setText("DTH Service Provider");
            firstLoad = false;
        }
    }

    /**
     * Only a true argument also resets the provider label; fetchPlans passes false so the chosen
     * provider stays shown during a refetch.
     */
    public void resetViews(boolean all) {
        if (all) providersButton.setText("DTH Service Provider");

        boxTypeButton.setText("Select Setup Box Type");
        boxTypeButton.setVisibility(View.GONE);

        sectionTwo.setVisibility(View.GONE);
        plansList.setVisibility(View.GONE);
    }

    public void showBoxTypeDialog() {
        // Dialog rows come straight from planParentNames, so a row position is also a valid index
        // into planGroups.
        final ArrayAdapter<String> dAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, planParentNames);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.dthBoxTypeSelectMsg))
                .setAdapter(dAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int position) {
                        boxTypeButton.setText(planParentNames.get(position));
                        dialog.dismiss();

                        plansList.setVisibility(View.VISIBLE);
                        // A new adapter is built for each choice and replaces the previous box
                        // type's plans.
                        plansAdapter = new DthPlanAdapter(getActivity(), planGroups.get(position));
                        plansList.setAdapter(plansAdapter);
                    }
                })
                .create()
                .show();
    }

    public void showProviderDialog() {
        final ArrayAdapter<String> dAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, providerNames);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.dthProviderSelectMsg))
                .setAdapter(dAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int position) {
                        providersButton.setText(providerNames.get(position));
                        dialog.dismiss();

                        // Reads back the label just set, that is the chosen name, then finds its
                        // code by scanning the map values.
                        String providerName = providersButton.getText().toString();
                        for (Map.Entry<String, String> provider : providerMap.entrySet()) {
                            if (provider.getValue().equals(providerName)) {
                                // Every entry whose name matches sets opCode and starts a fetch,
                                // so two codes sharing a name would send two requests. A
                                // non-numeric key throws NumberFormatException.
                                opCode = Integer.parseInt(provider.getKey());
                                fetchPlans();
                            }
                        }
                    }
                })
                .create()
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        View dthsubView = inflater.inflate(R.layout.fragment_dthsub, container, false);

        providersButton = (Button) dthsubView.findViewById(R.id.dthsub_providers);
        boxTypeButton = (Button) dthsubView.findViewById(R.id.dthsub_boxtype);
        sectionOne = dthsubView.findViewById(R.id.dthsub_v1);
        sectionTwo = dthsubView.findViewById(R.id.dthsub_v2);
        plansList = (ListView) dthsubView.findViewById(R.id.dthsub_planslist);

        // Providers load now only if MainActivity already has them; otherwise providerNames stays
        // null until loadProviders is called again later.
        if (MainActivity.instance.dthSubOperators.size() > 0) loadProviders();

        // This runs after loadProviders, so the provider label and both plan sections always start
        // in their reset state.
        resetViews(true);

        providersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If providerNames is still null, size() throws and the catch falls back to
                    // the same operator fetch as an empty list does.
                    if (providerNames.size() > 0) {
                        showProviderDialog();
                    } else {
                        MainActivity.instance.fetchOperatorsList();
                    }
                } catch (Exception ex) {
                    MainActivity.instance.fetchOperatorsList();
                }
            }
        });

        boxTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a successful fetch has filled the box-type names.
                if (planParentNames.size() > 0) showBoxTypeDialog();
            }
        });

        return dthsubView;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

}
