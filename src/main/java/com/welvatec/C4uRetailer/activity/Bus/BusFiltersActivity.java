/*
 * Edits the bus search filters owned by BusOnewayActivity.activeInstance. onCreate copies that
 * activity's five filter lists and three name lists into local fields. It then marks the bus-type
 * and departure buttons that are already chosen and shows bracketed summaries for operators,
 * boarding points and dropping points. Bus-type and departure buttons switch on and off through
 * toggleFilter. The other three buttons open multi-choice dialogs that edit the local lists live,
 * and Close restores a snapshot. Apply replaces the search activity's lists with the local copies
 * and calls its applyFilters; Reset clears those lists there directly. Both then close this
 * screen, while Back closes it and leaves the search activity unchanged.
 */
package com.welvatec.C4uRetailer.activity.Bus;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welvatec.C4uRetailer.R;

import java.util.ArrayList;

public class BusFiltersActivity extends AppCompatActivity {

    /**
     * Static reference, also used as the Context for the three AlertDialog builders.
     */
    public static BusFiltersActivity instance;
    /**
     * Local working copies of the chosen filters. Each entry is a selected button's label or
     * dialog name; onCreate replaces them with copies taken from BusOnewayActivity.
     */
    ArrayList<String> busTypeFilters = new ArrayList<>();
    ArrayList<String> departureFilters = new ArrayList<>();
    ArrayList<String> operatorFilters = new ArrayList<>();
    ArrayList<String> boardingPointFilters = new ArrayList<>();
    ArrayList<String> droppingPointFilters = new ArrayList<>();
    /**
     * Names offered in the dialogs; a dialog row's index is its position in these lists.
     */
    ArrayList<String> operatorOptions = new ArrayList<>();
    ArrayList<String> boardingPointOptions = new ArrayList<>();
    ArrayList<String> droppingPointOptions = new ArrayList<>();
    SharedPreferences prefs;
    Button applyButton,nonAcButton,acButton,nonAcSleeperButton,acSleeperButton,departFirstButton,
            departSecondButton,departThirdButton,departFourthButton,operatorsButton,
            boardingPointsButton,
            droppingPointsButton;
    TextView resetText,operatorsText,boardingPointsText,droppingPointsText;
    ImageView backImage;
    /**
     * Rebuilt each time a dialog opens. They are kept as fields so each Clear All listener can
     * untick the same array its dialog is showing.
     */
    boolean[] operatorsChecked,boardingPointsChecked,droppingPointsChecked;

    /**
     * Uses the button's label as the filter value. If the list already holds it, the value is
     * removed and the button returns to the blue style; otherwise the value is added and the
     * button turns orange. For example, with busTypeFilters empty, tapping a button labelled "L"
     * adds "L" and turns it orange, and a second tap removes it. Matching here is by exact text,
     * while onCreate marks buttons with case-insensitive matching.
     */
    public void toggleFilter(ArrayList<String> filters,Button button){
        String operator = button.getText().toString();

        if(filters.contains(button.getText().toString())) {
            filters.remove(operator);
            button.setBackgroundResource(R.drawable.blue_rounded_btn);
            button.setTextColor(Color.parseColor("#2D4C9C"));
        }else {
            filters.add(operator);
            button.setBackgroundResource(R.drawable.orange_rounded_btn);
            button.setTextColor(Color.parseColor("#ff9800"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        prefs = getSharedPreferences("C4UR",MODE_PRIVATE);
        setContentView(R.layout.activity_bus_filters);
        backImage = findViewById(R.id.bus_filters_back_img);
        applyButton = findViewById(R.id.bus_filters_apply_btn);
        resetText = findViewById(R.id.bus_filters_reset_tv);
        operatorsText = findViewById(R.id.bus_filters_operators_tv);
        boardingPointsText = findViewById(R.id.bus_filters_boardingPoints_tv);
        droppingPointsText = findViewById(R.id.bus_filters_droppingPoints_tv);
        nonAcButton = findViewById(R.id.bus_filters_bustype_nonac_btn);
        acButton = findViewById(R.id.bus_filters_bustype_ac_btn);
        nonAcSleeperButton = findViewById(R.id.bus_filters_bustype_nonac_sleeper_btn);
        acSleeperButton = findViewById(R.id.bus_filters_bustype_ac_sleeper_btn);
        departFirstButton = findViewById(R.id.bus_filters_depart_first_btn);
        departSecondButton = findViewById(R.id.bus_filters_depart_second_btn);
        departThirdButton = findViewById(R.id.bus_filters_depart_third_btn);
        departFourthButton = findViewById(R.id.bus_filters_depart_fourth_btn);
        operatorsButton = findViewById(R.id.bus_filters_operators_btn);
        boardingPointsButton = findViewById(R.id.bus_filters_boardingPoints_btn);
        droppingPointsButton = findViewById(R.id.bus_filters_droppingPoints_btn);
        // Copies, so toggling here leaves BusOnewayActivity's lists untouched until Apply.
        // Without BusOnewayActivity.activeInstance (the app was restarted here) this screen closes.
        if(BusOnewayActivity.activeInstance==null){
            finish();
            return;
        }
        busTypeFilters = new ArrayList<String>(BusOnewayActivity.activeInstance.busTypeFilter);
        departureFilters = new ArrayList<String>(BusOnewayActivity.activeInstance.timeSlotFilter);
        operatorFilters = new ArrayList<String>(BusOnewayActivity.activeInstance.operatorFilter);
        boardingPointFilters = new ArrayList<String>(BusOnewayActivity.activeInstance
                .boardingPointFilter);
        droppingPointFilters = new ArrayList<String>(BusOnewayActivity.activeInstance
                .droppingPointFilter);

        // The name lists are copied too, so the dialogs show the names held when this screen
        // opened.
        operatorOptions = new ArrayList<String>(BusOnewayActivity.activeInstance.operatorNames);
        boardingPointOptions = new ArrayList<String>(BusOnewayActivity.activeInstance
                .boardingPointNames);
        droppingPointOptions = new ArrayList<String>(BusOnewayActivity.activeInstance
                .droppingPointNames);
        backImage.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        // Keeps each summary on one line. setSelected(true) is what a TextView needs before a
        // marquee can run, if its layout asks for one.
        operatorsText.setHorizontallyScrolling(true);
        operatorsText.setSelected(true);
        boardingPointsText.setHorizontallyScrolling(true);
        droppingPointsText.setHorizontallyScrolling(true);
        boardingPointsText.setSelected(true);
        droppingPointsText.setSelected(true);
        resetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset works on the search activity's own lists, not the local copies, so choices
                // made on this screen are dropped as well.
                BusOnewayActivity.activeInstance.busTypeFilter.clear();
                BusOnewayActivity.activeInstance.timeSlotFilter.clear();
                BusOnewayActivity.activeInstance.operatorFilter.clear();
                BusOnewayActivity.activeInstance.boardingPointFilter.clear();
                BusOnewayActivity.activeInstance.droppingPointFilter.clear();
                BusOnewayActivity.activeInstance.applyFilters();
                finish();
            }
        });
        // The four bus-type buttons all edit busTypeFilters, and a single tap changes one value.
        nonAcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter(busTypeFilters,nonAcButton);
            }
        });
        acButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter(busTypeFilters,acButton);
            }
        });
        acSleeperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter(busTypeFilters,acSleeperButton);
            }
        });
        nonAcSleeperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter(busTypeFilters,nonAcSleeperButton);
            }
        });
        // The four departure buttons all edit departureFilters, each button's label being its
        // value.
        departFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter(departureFilters,departFirstButton);
            }
        });
        departSecondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter(departureFilters,departSecondButton);
            }
        });
        departThirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter(departureFilters,departThirdButton);
            }
        });
        departFourthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter(departureFilters,departFourthButton);
            }
        });
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing and then calling addAll keeps the same list objects on
                // BusOnewayActivity and swaps only their contents, so anything holding those lists
                // sees the new values.
                BusOnewayActivity.activeInstance.busTypeFilter.clear();
                BusOnewayActivity.activeInstance.timeSlotFilter.clear();
                BusOnewayActivity.activeInstance.operatorFilter.clear();
                BusOnewayActivity.activeInstance.boardingPointFilter.clear();
                BusOnewayActivity.activeInstance.droppingPointFilter.clear();
                BusOnewayActivity.activeInstance.busTypeFilter.addAll(busTypeFilters);
                BusOnewayActivity.activeInstance.timeSlotFilter.addAll(departureFilters);
                BusOnewayActivity.activeInstance.operatorFilter.addAll(operatorFilters);
                BusOnewayActivity.activeInstance.boardingPointFilter.addAll(boardingPointFilters);
                BusOnewayActivity.activeInstance.droppingPointFilter.addAll(droppingPointFilters);
                // Called only after all five lists are refilled, so it sees the complete new set.
                BusOnewayActivity.activeInstance.applyFilters();
                finish();
            }
        });

        // Turns a button orange for each stored bus type, matching its label without regard to
        // case. nonAcSleeperButton is the fallback, so a value that matches none of the other
        // three labels lights that button. For example, a stored "l" lights a button labelled "L".
        for(String filter:busTypeFilters) {
            Button button = nonAcSleeperButton;
            if(filter.equalsIgnoreCase(acButton.getText().toString())){
                button = acButton;
            }else if(filter.equalsIgnoreCase(nonAcButton.getText().toString())){
                button = nonAcButton;
            }else if(filter.equalsIgnoreCase(acSleeperButton.getText().toString())){
                button = acSleeperButton;
            }
            button.setBackgroundResource(R.drawable.orange_rounded_btn);
            button.setTextColor(Color.parseColor("#ff9800"));
        }


        // Same marking for departure slots, with departFourthButton as the fallback for a value
        // that matches none of the first three labels.
        for(String filter:departureFilters) {
            Button button = departFourthButton;
            if(filter.equalsIgnoreCase(departFirstButton.getText().toString())){
                button = departFirstButton;
            }else if(filter.equalsIgnoreCase(departSecondButton.getText().toString())){
                button = departSecondButton;
            }else if(filter.equalsIgnoreCase(departThirdButton.getText().toString())){
                button = departThirdButton;
            }
            button.setBackgroundResource(R.drawable.orange_rounded_btn);
            button.setTextColor(Color.parseColor("#ff9800"));
        }

        // The first name starts the builder and each later name is appended after ", ", so
        // ["A","B"] shows as "[A, B]". An empty list leaves the label as the layout set it.
        if(operatorFilters.size()>0){
            StringBuilder builder = new StringBuilder();
            for (String details : operatorFilters) {
                if (builder.length() > 0) {
                    builder.append(", ").append(details);
                } else {
                    builder = new StringBuilder(details);
                }
            }

            operatorsText.setText("[" + builder + "]");
            operatorsText.setVisibility(View.VISIBLE);
        }

        // Same joining and display for boarding points.
        if(boardingPointFilters.size()>0){
            StringBuilder builder = new StringBuilder();
            for (String details : boardingPointFilters) {
                if (builder.length() > 0) {
                    builder.append(", ").append(details);
                } else {
                    builder = new StringBuilder(details);
                }
            }

            boardingPointsText.setText("["+builder+"]");
            boardingPointsText.setVisibility(View.VISIBLE);
        }

        // Same joining and display for dropping points.
        if(droppingPointFilters.size()>0){
            StringBuilder builder = new StringBuilder();
            for (String details : droppingPointFilters) {
                if (builder.length() > 0) {
                    builder.append(", ").append(details);
                } else {
                    builder = new StringBuilder(details);
                }
            }

            droppingPointsText.setText("["+builder+"]");
            droppingPointsText.setVisibility(View.VISIBLE);
        }

        // Builds the operator dialog fresh on each tap, from the current operatorFilters and
        // operatorOptions.
        operatorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
                dialog.setTitle("Select Bus Operators");
                // A snapshot of the selection when the dialog opens; Close copies it back to undo
                // the ticks made in this dialog.
                final ArrayList<String> ready = new ArrayList<>(operatorFilters);
                final String[] opt = operatorOptions.toArray(new String[operatorOptions.size()]);
                // Row i starts ticked when operatorOptions.get(i) is already in operatorFilters,
                // so the array and the option list line up by index.
                operatorsChecked = new boolean[operatorOptions.size()];
                int i=0;
                for(String operator:operatorOptions){
                    operatorsChecked[i] = operatorFilters.contains(operator);
                    i+=1;
                }
                // Each tick adds or removes the name at once, so operatorFilters changes while the
                // dialog is still open, not just on OK.
                dialog.setMultiChoiceItems(opt, operatorsChecked, new
                        DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if(isChecked){
                            operatorFilters.add(operatorOptions.get(which));
                        }else{
                            operatorFilters.remove(operatorOptions.get(which));
                        }
                    }
                });
                // Not cancelable, so the dialog ends only through OK, Close or Clear All, and
                // tapping outside cannot skip the snapshot restore on Close.
                dialog.setCancelable(false);
                // OK keeps the live edits and only rebuilds the summary label, using the same
                // joining as onCreate.
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder builder = new StringBuilder();
                        for (String guest : operatorFilters) {
                            if (builder.length() > 0) {
                                builder.append(", ").append(guest);
                            } else {
                                builder = new StringBuilder(guest);
                            }
                        }

                        // The label is rewritten when the joined text is longer than one
                        // character, and hidden otherwise.
                        if(builder.length()>1){
                            operatorsText.setText("["+builder+"]");
                            operatorsText.setVisibility(View.VISIBLE);
                        } else operatorsText.setVisibility(View.GONE);
                    }
                });
                // Clears the list and refills it from the snapshot, so the selection is back to
                // what it was when the dialog opened.
                dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        operatorFilters.clear();
                        operatorFilters.addAll(ready);
                        dialog.dismiss();
                    }
                });
                // Unticks every row and empties the list, but does not restore the snapshot. The
                // cleared state stays in the local list and reaches the search screen only through
                // Apply.
                dialog.setNeutralButton("Clear All", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for(int i=0;i<operatorsChecked.length;i++){
                            operatorsChecked[i] = false;
                        }
                        operatorFilters.clear();
                        operatorsText.setText("");
                        operatorsText.setVisibility(View.GONE);
                    }
                });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();

            }
        });

        // Same dialog flow as for operators, using boardingPointFilters, boardingPointOptions and
        // boardingPointsChecked.
        boardingPointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
                dialog.setTitle("Select Boarding Points");
                // Snapshot that Close copies back into boardingPointFilters.
                final ArrayList<String> ready = new ArrayList<>(boardingPointFilters);
                final String[] opt = boardingPointOptions.toArray(new
                        String[boardingPointOptions.size()]);
                // Row i starts ticked when boardingPointOptions.get(i) is already chosen.
                boardingPointsChecked = new boolean[boardingPointOptions.size()];
                int i=0;
                for(String operator:boardingPointOptions){
                    boardingPointsChecked[i] = boardingPointFilters.contains(operator);
                    i+=1;
                }
                // Ticks edit boardingPointFilters live, by the row's index into
                // boardingPointOptions.
                dialog.setMultiChoiceItems(opt, boardingPointsChecked, new
                        DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if(isChecked){
                            boardingPointFilters.add(boardingPointOptions.get(which));
                        }else{
                            boardingPointFilters.remove(boardingPointOptions.get(which));
                        }
                    }
                });
                // Keeps the dialog open until one of its three buttons is pressed.
                dialog.setCancelable(false);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder builder = new StringBuilder();
                        for (String guest : boardingPointFilters) {
                            if (builder.length() > 0) {
                                builder.append(", ").append(guest);
                            } else {
                                builder = new StringBuilder(guest);
                            }
                        }

                        // The label is updated when the joined text is longer than one
                        // character, and hidden otherwise.
                        if(builder.length()>1){
                            boardingPointsText.setText("["+builder+"]");
                            boardingPointsText.setVisibility(View.VISIBLE);
                        } else boardingPointsText.setVisibility(View.GONE);
                    }
                });
                // Restores the boarding points chosen before the dialog opened.
                dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boardingPointFilters.clear();
                        boardingPointFilters.addAll(ready);
                        dialog.dismiss();
                    }
                });
                // Empties the boarding-point choice and hides its summary; the snapshot is not
                // restored.
                dialog.setNeutralButton("Clear All", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for(int i=0;i<boardingPointsChecked.length;i++){
                            boardingPointsChecked[i] = false;
                        }
                        boardingPointFilters.clear();
                        boardingPointsText.setText("");
                        boardingPointsText.setVisibility(View.GONE);
                    }
                });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();

            }
        });

        // Same dialog flow again, using droppingPointFilters, droppingPointOptions and
        // droppingPointsChecked.
        droppingPointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
                dialog.setTitle("Select Dropping Points");
                // Snapshot that Close copies back into droppingPointFilters.
                final ArrayList<String> ready = new ArrayList<>(droppingPointFilters);
                final String[] opt = droppingPointOptions.toArray(new
                        String[droppingPointOptions.size()]);
                // Row i starts ticked when droppingPointOptions.get(i) is already chosen.
                droppingPointsChecked = new boolean[droppingPointOptions.size()];
                int i=0;
                for(String operator:droppingPointOptions){
                    droppingPointsChecked[i] = droppingPointFilters.contains(operator);
                    i+=1;
                }
                // Ticks edit droppingPointFilters live, by the row's index into
                // droppingPointOptions.
                dialog.setMultiChoiceItems(opt, droppingPointsChecked, new
                        DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if(isChecked){
                            droppingPointFilters.add(droppingPointOptions.get(which));
                        }else{
                            droppingPointFilters.remove(droppingPointOptions.get(which));
                        }
                    }
                });
                // Keeps the dialog open until one of its three buttons is pressed.
                dialog.setCancelable(false);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder builder = new StringBuilder();
                        for (String guest : droppingPointFilters) {
                            if (builder.length() > 0) {
                                builder.append(", ").append(guest);
                            } else {
                                builder = new StringBuilder(guest);
                            }
                        }

                        // The label is updated when the joined text is longer than one
                        // character, and hidden otherwise.
                        if(builder.length()>1){
                            droppingPointsText.setText("["+builder+"]");
                            droppingPointsText.setVisibility(View.VISIBLE);
                        } else droppingPointsText.setVisibility(View.GONE);
                    }
                });
                // Restores the dropping points chosen before the dialog opened.
                dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        droppingPointFilters.clear();
                        droppingPointFilters.addAll(ready);
                        dialog.dismiss();
                    }
                });
                // Empties the dropping-point choice and hides its summary; the snapshot is not
                // restored.
                dialog.setNeutralButton("Clear All", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for(int i=0;i<droppingPointsChecked.length;i++){
                            droppingPointsChecked[i] = false;
                        }
                        droppingPointFilters.clear();
                        droppingPointsText.setText("");
                        droppingPointsText.setVisibility(View.GONE);
                    }
                });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();

            }
        });

    }
}
