/*
 * Draws one bus seat-map row per list position, where each row is a list of RetailerInfo seat
 * items. A row of two or more items is laid onto six seat buttons, and a single-item row uses one
 * wide berth button. Each button's drawable comes from seatDrawable unless the item is marked
 * selected. Tapping an available seat flips the selected flag on the shared RetailerInfo and
 * reports the change to BusSeatLayoutActivity.instance through toggleSeat. That activity's
 * selectedSeats list caps selection at six, and because the flag lives on the item, a row drawn
 * again later shows the same choice.
 */
package com.welvatec.C4uRetailer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.Bus.BusSeatLayoutActivity;
import com.welvatec.C4uRetailer.pojos.RetailerInfo;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.ArrayList;

public class BusSeatRowAdapter extends ArrayAdapter<ArrayList<RetailerInfo>>
{
    Context context;
    /**
     * The outer list holds the rows in display order and each inner list the seats of one row; the
     * same list is handed to the ArrayAdapter superclass, so the count follows its size.
     */
    private ArrayList<ArrayList<RetailerInfo>> rows;
    /**
     * Refreshed from the display metrics on every getView call; used to turn dp margins into
     * pixels.
     */
    private float density = 0;

    public BusSeatRowAdapter(Context context, ArrayList<ArrayList<RetailerInfo>> rows)
    {
        super(context, R.layout.bus_seat_row_item, rows);
        this.context = context;
        this.rows = rows;
    }

    @Override
    public View getView(int pos, View child, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<Button> viewArray = new ArrayList<Button>();
        density = getContext().getResources().getDisplayMetrics().density;
        // A new row is inflated on every call and the recycled view is not used, so the
        // visibility, margins and listeners set below start from the layout's defaults each time.
        View row = inflater.inflate(R.layout.bus_seat_row_item, null, false);
        viewArray.add((Button) row.findViewById(R.id.bus_seat_btn1));
        viewArray.add((Button) row.findViewById(R.id.bus_seat_btn2));
        viewArray.add((Button) row.findViewById(R.id.bus_seat_btn3));
        viewArray.add((Button) row.findViewById(R.id.bus_seat_btn4));
        viewArray.add((Button) row.findViewById(R.id.bus_seat_btn5));
        viewArray.add((Button) row.findViewById(R.id.bus_seat_btn6));

        LinearLayout seatRow = (LinearLayout) row.findViewById(R.id.bus_seat_row_layout);
        RelativeLayout berthRow = (RelativeLayout) row.findViewById(R.id.bus_berth_row_layout);

        Button berthBtn = (Button) row.findViewById(R.id.bus_berth_btn);

        ArrayList<RetailerInfo> rowItems = rows.get(pos);
        // buttons are filled from the last one backwards
        int itemPosition = 5;
        for (final RetailerInfo item : rowItems)
        {
            // Seven items must fit six buttons, so an unnamed item reached when the countdown is
            // at slot 3 is dropped without using a slot. For example, items 1 and 2 take slots 5
            // and 4, an unnamed item 3 is skipped, and items 4 to 7 take slots 3 to 0.
            if (rowItems.size() == 7 && item.getName().length() <= 0 && itemPosition == 3)
            {
                continue;
            }
            // In the last row with more than five items, each unnamed item is skipped without
            // using a slot, so the named seats pack into the highest slots.
            if (pos == rows.size() - 1 && rowItems.size() > 5 && item.getName().length() <= 0)
            {
                continue;
            }
            final String column = item.getColumnNo();
            String type = item.getSeatType();
            String name = item.getName();
            // An item whose width is "2" is a berth. Its seat type is overwritten to "2" on the
            // shared item, so the click handler and seatDrawable also treat it as type "2".
            boolean isBerth = item.getWidth().equalsIgnoreCase("2");
            if (isBerth)
            {
                item.setSeatType("2");
                type = "2";
            }
            Button seatBtn = viewArray.get(itemPosition);
            // An item is left as a gap when it has no name, or when both its column and seat type
            // are empty.
            boolean isDisabled = ((column.length() == 0 && type.length() == 0) || name.length() == 0);
            int drawId;
            // Two or more items use the six-button seat row; a one-item row falls to the berth
            // branch.
            if (rowItems.size() >= 2)
            {
                if (rowItems.size() == 4)
                {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Fewer seats get wider side margins so the row stays centred: 4 items 40 dp,
                    // 3 items 60 dp, 2 items 80 dp per side. Adding 0.5 before the int cast
                    // rounds, e.g. density 2.0 gives 40 * 2 + 0.5 = 80.5, which becomes 80 px.
                    // Rows of five or more keep the layout's own params.
                    lp.setMargins((int) (40 * density + 0.5f), 0, (int) (40 * density + 0.5f), 0);
                    seatRow.setLayoutParams(lp);
                }
                else if (rowItems.size() == 3)
                {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins((int) (60 * density + 0.5f), 0, (int) (60 * density + 0.5f), 0);
                    seatRow.setLayoutParams(lp);
                }
                else if (rowItems.size() == 2)
                {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins((int) (80 * density + 0.5f), 0, (int) (80 * density + 0.5f), 0);
                    seatRow.setLayoutParams(lp);
                }
                seatRow.setVisibility(View.VISIBLE);
                berthRow.setVisibility(View.GONE);
                if (isDisabled)
                {
                    seatBtn.setVisibility(View.INVISIBLE);
                }
                else
                {
                    seatBtn.setVisibility(View.VISIBLE);
                    seatBtn.setText(name);
                    // A selected value of "yes" is the state that the click handler sets and
                    // clears.
                    if (item.getSelected().equalsIgnoreCase("yes"))
                    {
                        // Selected plain seats start with the left seat drawable, and type "2"
                        // items switch to a selected berth, the right-hand one for width-2 berths
                        // and the left-hand one otherwise.
                        drawId = R.drawable.bus_seat_selected_l;
                        if (type.equalsIgnoreCase("2"))
                        {
                            drawId = isBerth ? R.drawable.bus_berth_selected_r : R.drawable.bus_berth_selected_l;
                        }
                    }
                    else
                    {
                        drawId = seatDrawable(item, isBerth);
                    }
                    // Type "2" buttons are resized. Width-2 berths are 95 dp wide and others
                    // 110 dp tall. In two-item rows, odd slots get a 25 dp left margin and even
                    // slots a 25 dp right margin.
                    if (type.equalsIgnoreCase("2"))
                    {
                        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) seatBtn.getLayoutParams();
                        // This local density holds the same value as the field and shadows it
                        // inside this block.
                        float density = getContext().getResources().getDisplayMetrics().density;
                        if (isBerth)
                        {
                            margin.width = (int) (95 * density + 0.5f);
                        }
                        else
                        {
                            margin.height = (int) (110 * density + 0.5f);
                        }
                        if (rowItems.size() == 2)
                        {
                            // In a two-item row the first item lands in slot 5, which is odd, and
                            // gets the left margin; the second lands in slot 4 and gets the right
                            // margin.
                            if (itemPosition % 2 == 1)
                            {
                                margin.setMargins((int) (25 * density + 0.5f), 0, 0, 0);
                            }
                            else
                            {
                                margin.setMargins(0, 0, (int) (25 * density + 0.5f), 0);
                            }
                        }
                        seatBtn.setLayoutParams(margin);
                    }
                    // The background is set only for shown buttons; hidden gaps keep the layout's
                    // background.
                    seatBtn.setBackgroundResource(drawId);
                }
            }
            else
            {
                berthRow.setVisibility(View.VISIBLE);
                seatRow.setVisibility(View.GONE);
                // From here on the click listener is attached to the berth button instead of a
                // seat slot.
                seatBtn = berthBtn;
                if (!isDisabled)
                {
                    seatBtn.setVisibility(View.VISIBLE);
                    seatBtn.setText(name);
                    // Single-item rows always use right-hand berth drawables, whatever the item's
                    // width.
                    drawId = item.getSelected().equalsIgnoreCase("yes") ? R.drawable.bus_berth_selected_r : seatDrawable(item, true);
                    seatBtn.setBackgroundResource(drawId);
                }
                // a single item uses the berth button
                isBerth = true;
            }
            // A final copy of isBerth for the listener, so a tap redraws with the same left or
            // right variant that the row was drawn with.
            final boolean rightBerth = isBerth;
            seatBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps act only while BusSeatLayoutActivity.instance exists and the item's
                    // seat status is "true". Otherwise the tap does nothing.
                    if (BusSeatLayoutActivity.instance != null && item.getSeatStatus().equalsIgnoreCase("true"))
                    {
                        Button btn = (Button) v;
                        // Left seat drawable by default; replaced below for berths and type "2"
                        // items.
                        int seatRes = R.drawable.bus_seat_selected_l;
                        if (item.getSelected().equalsIgnoreCase("yes"))
                        {
                            // On deselect the unselected drawable is rebuilt through seatDrawable,
                            // and toggleSeat runs before the flag is reset to "no".
                            seatRes = seatDrawable(item, rightBerth);
                            BusSeatLayoutActivity.instance.toggleSeat(item, false);
                            item.setSelected("no");
                            btn.setBackgroundResource(seatRes);
                        }
                        else
                        {
                            // A new selection is accepted only while fewer than six seats are
                            // held. With five held the sixth is accepted; with six held a seventh
                            // tap shows the message and leaves the item unchanged.
                            if (BusSeatLayoutActivity.instance.selectedSeats.size() < 6)
                            {
                                if (rightBerth)
                                {
                                    seatRes = R.drawable.bus_berth_selected_r;
                                }
                                else
                                {
                                    if (item.getSeatType().equalsIgnoreCase("2"))
                                    {
                                        seatRes = R.drawable.bus_berth_selected_l;
                                    }
                                }
                                BusSeatLayoutActivity.instance.toggleSeat(item, true);
                                item.setSelected("yes");
                                btn.setBackgroundResource(seatRes);
                            }
                            else
                            {
                                AppUtils.showMessage("Maximum of 6 Travellers can be allowed for a single booking, Please do another booking for the other Travellers Thank you.", context);
                            }
                        }
                    }
                }
            });
            // The countdown moves on only for items that were drawn; skipped items never reach
            // this step.
            itemPosition--;
        }
        return row;
    }

    /**
     * Returns the unselected drawable. A seat status of "true" picks the reserve/available set and
     * anything else the booked set. IsLadiesSeat "true" picks the lady variant. isBerth picks the
     * right-hand berth. Otherwise type "2" picks the left-hand berth and any other type the left
     * seat.
     */
    private int seatDrawable(RetailerInfo item, boolean isBerth)
    {
        // For seats that are not right-hand berths, the seat drawable is chosen first and then
        // replaced when the type is "2"; the right-hand berth branch ignores the type.
        int id;
        String type = item.getSeatType();
        if (item.getSeatStatus().equalsIgnoreCase("true"))
        {
            if (isBerth)
            {
                id = item.getIsLadiesSeat().equalsIgnoreCase("true") ? R.drawable.bus_berth_lady_reserve_r : R.drawable.bus_berth_available_r;
            }
            else
            {
                id = item.getIsLadiesSeat().equalsIgnoreCase("true") ? R.drawable.bus_seat_lady_reserve_l : R.drawable.bus_seat_available_l;
                if (type.equalsIgnoreCase("2"))
                {
                    id = item.getIsLadiesSeat().equalsIgnoreCase("true") ? R.drawable.bus_berth_lady_reserve_l : R.drawable.bus_berth_available_l;
                }
            }
        }
        else
        {
            if (isBerth)
            {
                id = item.getIsLadiesSeat().equalsIgnoreCase("true") ? R.drawable.bus_berth_lady_booked_r : R.drawable.bus_berth_booked_r;
            }
            else
            {
                id = item.getIsLadiesSeat().equalsIgnoreCase("true") ? R.drawable.bus_seat_lady_booked_l : R.drawable.bus_seat_booked_l;
                if (type.equalsIgnoreCase("2"))
                {
                    id = item.getIsLadiesSeat().equalsIgnoreCase("true") ? R.drawable.bus_berth_lady_booked_l : R.drawable.bus_berth_booked_l;
                }
            }
        }
        return id;
    }
}
