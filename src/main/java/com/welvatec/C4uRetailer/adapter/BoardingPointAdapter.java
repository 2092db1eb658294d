/*
 * Each row is filled from one BoardingPoint taken by position from the list given to the
 * constructor. Selection state lives in each point's selected string, which getView reads to
 * choose the background. The row's click listener is the only code here that marks a point, and it
 * reaches the activity through that activity's static instance field.
 */
package com.welvatec.C4uRetailer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.Bus.BusBoardingPointsActivity;
import com.welvatec.C4uRetailer.pojos.BoardingPoint;

import java.util.ArrayList;

/**
 * Lists the boarding points of the chosen bus. The picked point ("yes") is highlighted; a tap
 * marks the point and hands it to BusBoardingPointsActivity.selectBoardingPoint, which clears the
 * previous pick.
 */
public class BoardingPointAdapter extends ArrayAdapter<BoardingPoint>
{
    /**
     * Used to get the layout inflater for each row.
     */
    Context context;
    private ArrayList<BoardingPoint> points;

    public BoardingPointAdapter(Context context, ArrayList<BoardingPoint> points)
    {
        super(context, R.layout.boarding_point_item, points);
        this.context = context;
        this.points = points;
    }

    @Override
    public View getView(int position, View child, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The recycled view passed in as child is ignored, so a new row is built on every call and
        // no background from an earlier point can carry over.
        View row = inflater.inflate(R.layout.boarding_point_item, null, false);

        LinearLayout mainLayout = (LinearLayout) row.findViewById(R.id.boarding_item_mainLayout);
        TextView time = (TextView) row.findViewById(R.id.boarding_item_time_tv);
        TextView name = (TextView) row.findViewById(R.id.boarding_item_name_tv);
        TextView location = (TextView) row.findViewById(R.id.boarding_item_location_tv);
        TextView landmark = (TextView) row.findViewById(R.id.boarding_item_landmark_tv);
        TextView contact = (TextView) row.findViewById(R.id.boarding_item_contact_tv);

        // Final so the click listener keeps this row's own point rather than looking up a position
        // later.
        final BoardingPoint point = points.get(position);
        time.setText(point.getTime());
        name.setText(point.getName());
        location.setText(point.getLocation());
        landmark.setText(point.getLandmark());
        contact.setText(point.getContactNumber());

        // getSelected() must not be null here. Only the value yes, in any letter case, turns on
        // the highlight; any other value keeps the layout's default background.
        if (point.getSelected().equalsIgnoreCase("yes"))
        {
            mainLayout.setBackgroundResource(R.drawable.boarding_point_selected);
        }

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // When the activity is not live, a tap does nothing and the point stays unmarked.
                if (BusBoardingPointsActivity.instance != null)
                {
                    // selectBoardingPoint clears the previous pick's flag, which is this point
                    // again on a second tap, so the flag is set after it.
                    BusBoardingPointsActivity.instance.selectBoardingPoint(point);
                    point.setSelected("yes");
                }
            }
        });

        return row;
    }
}
