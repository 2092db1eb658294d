/*
 * Shows feedback records from an array of JSON objects: the reference number, status, subject,
 * date and response date, each with a label. The View button opens FeedbackChatActivity with that
 * record's JSON text under the "cData" extra. Row views are recycled, but the child views are
 * looked up again on each call.
 */
package com.welvatec.C4uRetailer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.FeedbackChatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackAdapter extends ArrayAdapter<JSONObject>
{
    Context context;
    private JSONObject[] items;

    public FeedbackAdapter(Context context, JSONObject[] cFeedbacks)
    {
        super(context, R.layout.feedback_listview_item, cFeedbacks);
        // The same array backs the ArrayAdapter superclass, so the row count is its length.
        items = cFeedbacks;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A layout is inflated only when no recycled view is offered; otherwise the old row is
        // rebound.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.feedback_listview_item, parent, false);
        }
        TextView cno, cstatus, ctype, cdate, rdate;
        Button viewBtn;

        cno = (TextView) convertView.findViewById(R.id.feedback_cnoTv);
        cstatus = (TextView) convertView.findViewById(R.id.feedback_cstatusTv);
        ctype = (TextView) convertView.findViewById(R.id.feedback_ctypeTv);
        cdate = (TextView) convertView.findViewById(R.id.feedback_cdateTv);
        rdate = (TextView) convertView.findViewById(R.id.feedback_rdateTv);
        viewBtn = (Button) convertView.findViewById(R.id.feedback_viewBtn);

        // A missing key makes getString throw, and the stack trace is printed; the fields after
        // that point are not updated for this position.
        try
        {
            JSONObject item = items[position];
            cno.setText("C#Number : " + item.getString("referenceno"));
            cstatus.setText("C#Status : " + item.getString("status"));
            ctype.setText("C#Type : " + item.getString("subject"));
            String date = item.getString("date");
            cdate.setText("C#Date : " + date);
            rdate.setText("Responded on : " + item.getString("responsedate"));
            // A new listener replaces the old one each time the view is bound, so a recycled
            // button opens the record at its current position.
            viewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(context, FeedbackChatActivity.class);
                    // The record is read from the array when the button is tapped, using the
                    // captured final position.
                    intent.putExtra("cData", items[position].toString());
                    context.startActivity(intent);
                }
            });
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        return convertView;
    }
}
