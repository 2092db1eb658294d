/*
 * Each call to getView inflates a new row and fills it from the BusResult at that position. The
 * row shows operator, bus type, departure and arrival times, duration, price and seats. Rows
 * alternate backgrounds by position, and the row's click listener carries its own BusResult into
 * the next screen.
 */
package com.welvatec.C4uRetailer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.Bus.BusSeatLayoutActivity;
import com.welvatec.C4uRetailer.pojos.BusResult;

import java.util.ArrayList;

/**
 * Lists bus search results. The list is BusOnewayActivity's own, which it sorts and filters in
 * place. Tapping a row opens BusSeatLayoutActivity with the BusResult under "busItem".
 */
public class BusListAdapter extends ArrayAdapter<BusResult>
{
    /**
     * Used both to inflate rows and to start the seat layout activity.
     */
    Context context;
    private ArrayList<BusResult> buses;

    public BusListAdapter(Context context, ArrayList<BusResult> buses)
    {
        super(context, R.layout.bus_list_item, buses);
        this.context = context;
        this.buses = buses;
    }

    @Override
    public View getView(int position, View child, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is built on every call and child is not reused, so every row starts from the
        // layout's own background.
        View row = inflater.inflate(R.layout.bus_list_item, null, false);

        LinearLayout mainLayout = (LinearLayout) row.findViewById(R.id.bus_item_mainLayout);
        TextView operator = (TextView) row.findViewById(R.id.bus_item_operator_tv);
        TextView busType = (TextView) row.findViewById(R.id.bus_item_bustype_tv);
        TextView departTime = (TextView) row.findViewById(R.id.bus_item_depart_time_tv);
        TextView arrivalTime = (TextView) row.findViewById(R.id.bus_item_arrival_time_tv);
        TextView duration = (TextView) row.findViewById(R.id.bus_item_duration_tv);
        TextView price = (TextView) row.findViewById(R.id.bus_item_price_tv);
        TextView seats = (TextView) row.findViewById(R.id.bus_item_seats_tv);

        // Odd positions 1, 3, 5 and so on get the gray selector, while even rows keep the layout
        // default, which gives striped rows.
        if (position % 2 == 1)
        {
            mainLayout.setBackgroundResource(R.drawable.plan_item_selector_gray);
        }

        // Final so the click listener keeps the BusResult of this row, even after the list is
        // re-sorted.
        final BusResult bus = buses.get(position);
        operator.setText(bus.getOperatorName());
        busType.setText(bus.getBusType());
        departTime.setText(bus.getDepartureTime());
        arrivalTime.setText(bus.getArrivalTime());
        // The duration comes as "10h-30m" and is shown as "10h 30m".
        duration.setText(bus.getDuration().replace("-", " "));
        price.setText(bus.getPrice());
        seats.setText(bus.getSeats());

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The tapped row's bus travels in the intent extra named busItem.
                Intent intent = new Intent(context, BusSeatLayoutActivity.class);
                intent.putExtra("busItem", bus);
                context.startActivity(intent);
            }
        });

        return row;
    }
}
