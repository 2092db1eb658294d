/*
 * Draws each FlightItem as a row with the airline logo, flight code, departure and arrival times,
 * duration, total fare, refund status, stops and baggage. Odd rows get a gray background. Tapping
 * a row opens FlightDetailsActivity with the FlightItem passed as an extra, but only while
 * FlightListActivity.instance is set.
 */
package com.welvatec.C4uRetailer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.Flight.FlightDetailsActivity;
import com.welvatec.C4uRetailer.activity.Flight.FlightListActivity;
import com.welvatec.C4uRetailer.pojos.FlightItem;
import com.welvatec.C4uRetailer.utility.DateUtils;

import java.util.ArrayList;

public class FlightAdapter extends ArrayAdapter<FlightItem>
{

    Context context;
    private ArrayList<FlightItem> flights;

    public FlightAdapter(Context context, ArrayList<FlightItem> flights)
    {
        super(context, R.layout.flight_item, flights);
        this.context = context;
        this.flights = flights;
    }

    @Override
    public View getView(int position, View child, ViewGroup parent)
    {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.flight_item, null, false);

        ImageView logo;
        TextView code, departTime, arrivalTime, duration, price, refundable, stops, checkin, cabin;
        logo = (ImageView) row.findViewById(R.id.flight_item_logo_img);
        code = (TextView) row.findViewById(R.id.flight_item_code_tv);
        departTime = (TextView) row.findViewById(R.id.flight_item_depart_time_tv);
        arrivalTime = (TextView) row.findViewById(R.id.flight_item_arrival_time_tv);
        duration = (TextView) row.findViewById(R.id.flight_item_duration_time_tv);
        price = (TextView) row.findViewById(R.id.flight_item_price_tv);
        refundable = (TextView) row.findViewById(R.id.flight_item_refundable_tv);
        stops = (TextView) row.findViewById(R.id.flight_item_stops_tv);
        checkin = (TextView) row.findViewById(R.id.flight_item_checkin_tv);
        cabin = (TextView) row.findViewById(R.id.flight_item_cabin_tv);

        LinearLayout mainLayout = (LinearLayout) row.findViewById(R.id.flight_item_mainLayout);
        // Only odd positions get the gray selector. Each row is freshly inflated, so even rows
        // need no reset.
        if (position % 2 == 1)
        {
            mainLayout.setBackgroundResource(R.drawable.plan_item_selector_gray);
        }

        final FlightItem flight = flights.get(position);

        // For example, airline code "AI" gives "_ai". The leading underscore keeps the name a
        // valid resource identifier even when a code starts with a digit.
        String imageName = "_" + flight.getAirlineCode().toLowerCase();

        //  get the resource id by using the name
        int resID = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so airlines without a bundled
        // logo show the no_image drawable.
        if (resID != 0)
        {
            logo.setImageResource(resID);
        }
        else
        {
            logo.setImageResource(R.drawable.no_image);
        }

        code.setText(flight.getAirlineCode() + "-" + flight.getFlightNumber());
        // Both times are parsed with the full date-time pattern and shown only as hours and
        // minutes, e.g. a time part of 14:05:00 becomes "14:05".
        departTime.setText(DateUtils.convertDateFormat(flight.getDepartTime(), "yyyy-MM-dd HH:mm:ss", "HH:mm"));
        arrivalTime.setText(DateUtils.convertDateFormat(flight.getArrivalTime(), "yyyy-MM-dd HH:mm:ss", "HH:mm"));
        duration.setText(flight.getDuration());
        // Base fare plus tax is cast to float before it is joined to the text, so a total of 4500
        // + 820 shows as "₹5320.0".
        price.setText("₹" + (float) (flight.getBaseFare() + flight.getTax()));
        refundable.setText(flight.getRefundable());
        // A stops value of one character or less, such as "" or "0", counts as non-stop; anything
        // longer is shown after "Via ".
        if (flight.getStops().length() > 1)
        {
            stops.setText("Via " + flight.getStops());
        }
        else
        {
            stops.setText("Non-Stop");
        }
        cabin.setText(flight.getCabinBaggage());
        checkin.setText(flight.getCheckinBaggage());

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // If the list activity is gone, the tap does nothing.
                if (FlightListActivity.instance != null)
                {
                    Intent intent = new Intent(context, FlightDetailsActivity.class);
                    // Passing the FlightItem as an extra requires it to be Serializable or
                    // Parcelable.
                    intent.putExtra("flightItem", flight);
                    context.startActivity(intent);
                }
            }
        });


        return row;
    }
}
