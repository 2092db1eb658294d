/*
 * Shows one feedback ticket as a chat thread and lets the retailer append replies. onCreate parses
 * the "cData" JSON extra for subject, description, reference number and a comma-joined "remarks"
 * string, and splits that string into the messages list. It then binds ChatAdapter to that same
 * list. Sending appends the text locally with a "Rec:" prefix, refreshes the list, and posts it
 * through FeedbackSubmitTask with the retailer id stored under "ret_id" in the "C4UR" preferences.
 * ChatAdapter draws "Rec:" entries on the right and all others on the left.
 */
package com.welvatec.C4uRetailer.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.backtask.FeedbackSubmitTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FeedbackChatActivity extends AppCompatActivity {

    TextView subjectText,descriptionText,referenceText;
    ListView chatList;
    ImageView backImage;
    EditText messageEdit;
    Button sendButton;

    SharedPreferences prefs;
    String referenceNo = "";
    /**
     * Holds each chat entry with its "Rec:" or "sender:" prefix still attached; getView strips the
     * prefix only when drawing.
     */
    ArrayList<String> messages = new ArrayList<String>();
    JSONObject data;

    ChatAdapter adapter;

    /**
     * Static handle to the most recently created instance, set in onCreate and used as the context
     * for both the adapter and the submit task.
     */
    public static FeedbackChatActivity instance;

    public void hideKeyboard() {
        // Hide the soft keyboard from the focused view, if any
        View view = this.getCurrentFocus();
        if (view != null) {
            // Failures from the input method service are printed and swallowed, so the send flow
            // continues past this call.
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_chat);

        prefs = getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        instance = this;

        subjectText = (TextView) findViewById(R.id.feedback_chat_cname);
        descriptionText = (TextView) findViewById(R.id.feedback_chat_cdetails);
        referenceText = (TextView) findViewById(R.id.feedback_chat_cno);
        chatList = (ListView) findViewById(R.id.feedback_chat_listView);
        messageEdit = (EditText) findViewById(R.id.feedback_chat_msgEdt);
        sendButton = (Button) findViewById(R.id.feedback_chat_sendBtn);

        backImage = (ImageView)findViewById(R.id.header_back_img);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String dataString = getIntent().getStringExtra("cData");

        // Any failure in this block, such as a missing extra or key, skips the remaining steps
        // inside it, including adapter creation.
        try{
            data = new JSONObject(dataString);

            subjectText.setText(data.getString("subject"));
            descriptionText.setText(data.getString("description"));
            referenceText.setText(data.getString("referenceno"));

            String remark = data.getString("remarks");
            referenceNo = data.getString("referenceno");

            // Splits only at commas directly followed by "Rec:" or "sender:", so commas inside a
            // message survive: "sender:Hi, all,Rec:Ok" becomes ["sender:Hi, all", "Rec:Ok"].
            // Copying into a new ArrayList makes the list growable, which the send handler's add
            // needs.
            messages = new ArrayList<String>(Arrays.asList(remark.split(",(?=Rec:|sender:)")));

            // The adapter must be built after messages is reassigned, because its constructor
            // hands the current list object to ArrayAdapter; built earlier, it would keep the old
            // empty list.
            adapter = new ChatAdapter(instance);
            chatList.setAdapter(adapter);
        }
        catch (Exception ignored){
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String message = messageEdit.getText().toString();
                if (message.length() <= 0) {
                    messageEdit.setError("Please enter a message");
                }else{
                    hideKeyboard();
                    messageEdit.setText("");

                    // The reply is shown at once with the "Rec:" prefix, so getView draws it on
                    // the right before the server call is even started.
                    messages.add("Rec:" + message);
                    adapter.notifyDataSetChanged();


                    String sendUrl = getResources().getString(R.string.update_feedback_url);
                    List< Pair<String, String> > paramList = new ArrayList<>();
                    // retailerId falls back to "0" when no id is stored; id is the ticket's
                    // reference number taken from the extra.
                    paramList.add(new Pair("retailerId", prefs.getString("ret_id","0")));
                    paramList.add(new Pair("id", referenceNo));
                    paramList.add(new Pair("remarks", message));

                    FeedbackSubmitTask task = new FeedbackSubmitTask(sendUrl, paramList, instance, "FeedbackUpdate");
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Shares the activity's messages list, so adding to that list and calling notifyDataSetChanged
     * is enough to show a new row.
     */
    class ChatAdapter extends ArrayAdapter<String> {
        Context context;
        ChatAdapter(Context c) {
            super(c, R.layout.chat_listview_item, messages);
            this.context = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so both text views get their visibility set on every call;
            // otherwise a reused row could keep the other side's text visible.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.chat_listview_item, parent, false);
            }
            TextView leftTv = (TextView) convertView.findViewById(R.id.chat_item_leftTv);
            TextView rightTv = (TextView) convertView.findViewById(R.id.chat_item_rightTv);

            String msg = messages.get(position);

            // Empty entries and the literal text "null" hide both sides, so such entries render as
            // an empty row.
            if (msg.length() > 0 && !msg.equalsIgnoreCase("null")){
                if(msg.startsWith("Rec:")){
                    rightTv.setText(msg.replaceFirst("^Rec:",""));
                    rightTv.setVisibility(View.VISIBLE);
                    leftTv.setVisibility(View.GONE);
                }
                else{
                    // Anything not starting with "Rec:" goes left; only a leading "sender:" is
                    // removed, and any other text is shown unchanged.
                    leftTv.setText(msg.replaceFirst("^sender:",""));
                    leftTv.setVisibility(View.VISIBLE);
                    rightTv.setVisibility(View.GONE);
                }
            }
            else {
                leftTv.setVisibility(View.GONE);
                rightTv.setVisibility(View.GONE);
            }

            return convertView;
        }

    }
}
