/*
 * Shows one tab of plans as a list, built from a JSONArray passed in through the fragment
 * arguments. newInstance stores the array as a string, and onCreateView parses it back, falling
 * back to an empty array if the text is not valid JSON. onCreateView then picks
 * DthRechargePlanAdapter when the "isFrom" tag is "dth" and PlanAdapter otherwise.
 */
package com.welvatec.C4uRetailer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.adapter.DthRechargePlanAdapter;
import com.welvatec.C4uRetailer.adapter.PlanAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class PlanTabFragment extends CallbackFragment {

    public JSONArray planItems;
    ListView planListView;
    PlanTabFragment owner;
    public String fromScreen;
    LinearLayout emptyLayout;

    /**
     * Android recreates fragments through a public no-argument constructor, so state must come
     * from the arguments Bundle instead of constructor parameters.
     */
    public PlanTabFragment() {

    }

    public static PlanTabFragment newInstance(JSONArray planItems, String isFrom) {
        PlanTabFragment fragment = new PlanTabFragment();
        Bundle args = new Bundle();
        // A Bundle cannot hold a JSONArray, so the array is stored as its JSON text and parsed
        // again in onCreateView.
        args.putString("planItems", planItems.toString());
        args.putString("isFrom", isFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_plan_tab, container, false);
        // The fragment itself is passed to PlanAdapter as its fourth argument.
        owner = PlanTabFragment.this;
        planListView = (ListView) rootView.findViewById(R.id.planTab_plans_ListView);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.planTab_emptyLayout);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("isFrom"))
                fromScreen = args.getString("isFrom");
            if (args.containsKey("planItems")) {
                try {
                    planItems = new JSONArray(args.getString("planItems"));
                } catch (JSONException je) {
                    planItems = new JSONArray();
                }

                // The empty layout is hidden only when at least one plan exists; otherwise it
                // keeps the visibility set in the layout.
                if (planItems.length() > 0) emptyLayout.setVisibility(View.GONE);

                // The match is case-insensitive, so "DTH" also selects DthRechargePlanAdapter,
                // which unlike PlanAdapter gets no layout id and no owner.
                if (fromScreen.equalsIgnoreCase("dth")) {
                    DthRechargePlanAdapter adapter = new DthRechargePlanAdapter(getActivity(), planItems);
                    planListView.setAdapter(adapter);

                } else {
                    PlanAdapter adapter = new PlanAdapter(getActivity(), R.layout.plan_item, planItems, owner);
                    planListView.setAdapter(adapter);
                }
            }
        }


        return rootView;
    }

}
