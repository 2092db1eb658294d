/*
 * Lists the retailer's submitted feedback and opens NewComplaint to add another. Each onResume
 * hides the keyboard and starts a FeedbackSubmitTask, tagged "FeedbackList", that posts the stored
 * retailer id to the list URL. showFeedback is public, and the static instance is kept so that
 * other code can pass the list back as a JSON array string.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.activity.NewComplaint;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.adapter.FeedbackAdapter;
import com.welvatec.C4uRetailer.backtask.FeedbackSubmitTask;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends CallbackFragment {

    public static FeedbackFragment instance;
    SharedPreferences prefs;
    Button addButton;
    ListView listView;

    /**
     * Copies each array element into a JSONObject array for FeedbackAdapter. An empty array hides
     * the list. A parse failure leaves the list as it was and shows a message.
     */
    public void showFeedback(String jArrStr) {
        try {
            JSONArray jArr = new JSONArray(jArrStr);
            ArrayList<JSONObject> objList = new ArrayList<JSONObject>();

            for (int i = 0; i < jArr.length(); i++) {
                objList.add(jArr.getJSONObject(i));
            }

            if (objList.size() >= 1) {
                JSONObject[] jsonObjects = new JSONObject[objList.size()];
                int i = 0;
                for (JSONObject obj : objList) {
                    jsonObjects[i] = obj;
                    i = i + 1;
                }

                FeedbackAdapter fea = new FeedbackAdapter(MainActivity.instance, jsonObjects);
                listView.setAdapter(fea);
                listView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showMessage("", getActivity());
        }
    }

    public void hideKeyboard() {
        // The focused view is taken from MainActivity.instance; with no focused view there is no
        // keyboard to hide, so nothing runs.
        Activity activity = MainActivity.instance;
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on every resume, including a return from NewComplaint, so a newly added complaint shows
     * up once the task result is delivered.
     */
    public void loadFeedback() {
        hideKeyboard();
        String url = getResources().getString(R.string.feedback_list_url);
        List<Pair<String, String>> opdata = new ArrayList<>();
        // Falls back to "0" when no retailer id has been stored.
        opdata.add(new Pair<String, String>("retailerId", prefs.getString("ret_id", "0")));
        FeedbackSubmitTask fst = new FeedbackSubmitTask(url, opdata, getActivity(), "FeedbackList");
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        fst.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Mode 0 is MODE_PRIVATE, and this is the same "C4UR" file the other fragments read.
        prefs = getActivity().getSharedPreferences("C4UR", 0);

        instance = this;
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        addButton = (Button) rootView.findViewById(R.id.feedback_addNewBtn);
        listView = (ListView) rootView.findViewById(R.id.feedback_listView);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.instance, NewComplaint.class);
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFeedback();
    }
}
