/*
 * Lets the user pick stop, departure-time and airline filters for the flight list screen, then
 * writes them back into FlightListActivity.instance. onCreate copies the list screen's current
 * filter lists into local working lists and highlights the buttons of values already chosen. It
 * also wires each stop and time button to toggleFilter. Airlines are chosen in a multi-choice
 * dialog built from the list screen's airline names. Apply replaces the list screen's filter lists
 * with the working copies, Reset empties them, and both then call applyFilters and close this
 * screen.
 */
package com.welvatec.C4uRetailer.activity.Flight;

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

public class FlightFiltersActivity extends AppCompatActivity {

    /**
     * Static reference to the most recently created instance, which the airline dialog uses as its
     * context.
     */
    public static FlightFiltersActivity instance;

    ImageView backImageView;

    TextView resetTextView;
    TextView airlineNamesTextView;

    Button nonstopButton;
    Button oneStopButton;
    Button onePlusStopsButton;
    Button departFirstButton;
    Button departSecondButton;
    Button departThirdButton;
    Button departFourthButton;
    Button applyButton;
    Button airlineNamesButton;

    /**
     * Working filter values. Stop and time entries are button label texts and airline entries are
     * names, and these exact strings are what Apply copies to the list screen.
     */
    ArrayList<String> selectedStops = new ArrayList<>();
    ArrayList<String> selectedDepartTimes = new ArrayList<>();
    ArrayList<String> selectedAirlines = new ArrayList<>();

    /**
     * Airline names offered in the dialog, in the order shown there. The index passed to the
     * multi-choice listener indexes this list.
     */
    ArrayList<String> airlineOptions = new ArrayList<>();

    /**
     * Checked state for each airlineOptions index. The dialog reads and writes this array, and it
     * is rebuilt each time the dialog opens.
     */
    boolean[] selectedAirlineFlags;

    SharedPreferences preferences;

    /**
     * Moves one button's value into or out of a filter list, using the button's label as the
     * value. Removing restores the blue style and adding sets the orange style, so the button's
     * look follows list membership. Example: tapping the nonstop button twice adds its label and
     * then removes it, leaving the list unchanged.
     */
    public void toggleFilter(ArrayList<String> filterList, Button button) {

        String item = button.getText().toString();

        if (filterList.contains(button.getText().toString())) {
            filterList.remove(item);
            button.setBackgroundResource(R.drawable.blue_rounded_btn);
            button.setTextColor(Color.parseColor("#2D4C9C"));
        } else {
            filterList.add(item);
            button.setBackgroundResource(R.drawable.orange_rounded_btn);
            button.setTextColor(Color.parseColor("#ff9800"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        preferences = getSharedPreferences("C4UR", MODE_PRIVATE);

        setContentView(R.layout.activity_flight_filters);

        backImageView = findViewById(R.id.flight_filters_back_img);
        applyButton = findViewById(R.id.flight_filters_apply_btn);
        resetTextView = findViewById(R.id.flight_filters_reset_tv);
        airlineNamesTextView = findViewById(R.id.flight_filters_airlinenames_tv);

        nonstopButton = findViewById(R.id.flight_filters_stops_nonstop_btn);
        oneStopButton = findViewById(R.id.flight_filters_stops_1stop_btn);
        onePlusStopsButton = findViewById(R.id.flight_filters_stops_1pstops_btn);
        departFirstButton = findViewById(R.id.flight_filters_depart_first_btn);
        departSecondButton = findViewById(R.id.flight_filters_depart_second_btn);
        departThirdButton = findViewById(R.id.flight_filters_depart_third_btn);
        departFourthButton = findViewById(R.id.flight_filters_depart_fourth_btn);
        airlineNamesButton = findViewById(R.id.flight_filters_airlinenames_btn);

        // These are working copies. Taps on this screen change only these lists, and the list
        // screen's filters change only on Apply or Reset. Without FlightListActivity.instance (the
        // app was restarted here) this screen closes.
        if(FlightListActivity.instance==null){
            finish();
            return;
        }
        selectedStops = new ArrayList<>(FlightListActivity.instance.stopFilters);
        selectedDepartTimes = new ArrayList<>(FlightListActivity.instance.timeFilters);
        selectedAirlines = new ArrayList<>(FlightListActivity.instance.airlineFilters);
        // The offered airline names are copied once here and stay fixed while this screen is open.
        airlineOptions = new ArrayList<>(FlightListActivity.instance.airlineNames);


        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Keeps the selected-airlines label on one line instead of wrapping it. The view is marked
        // selected, which marquee-style scrolling needs in order to run.
        airlineNamesTextView.setHorizontallyScrolling(true);
        airlineNamesTextView.setSelected(true);

        // Reset ignores the working copies and empties the list screen's filters directly.
        // applyFilters therefore runs with no filter values at all.
        resetTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FlightListActivity.instance.stopFilters.clear();
                FlightListActivity.instance.timeFilters.clear();
                FlightListActivity.instance.airlineFilters.clear();

                FlightListActivity.instance.applyFilters();

                finish();
            }
        });

        nonstopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilter(selectedStops, nonstopButton);
            }
        });

        oneStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilter(selectedStops, oneStopButton);
            }
        });

        onePlusStopsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilter(selectedStops, onePlusStopsButton);
            }
        });

        departFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilter(selectedDepartTimes, departFirstButton);
            }
        });

        departSecondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilter(selectedDepartTimes, departSecondButton);
            }
        });

        departThirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilter(selectedDepartTimes, departThirdButton);
            }
        });

        departFourthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilter(selectedDepartTimes, departFourthButton);
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing before addAll replaces the old values instead of merging with them.
                // Without it, earlier values would remain beside the new ones and duplicates could
                // pile up.
                FlightListActivity.instance.stopFilters.clear();
                FlightListActivity.instance.timeFilters.clear();
                FlightListActivity.instance.airlineFilters.clear();

                FlightListActivity.instance.stopFilters.addAll(selectedStops);
                FlightListActivity.instance.timeFilters.addAll(selectedDepartTimes);
                FlightListActivity.instance.airlineFilters.addAll(selectedAirlines);

                // applyFilters is called only after all three lists hold the new selection, so it
                // sees all of it at once.
                FlightListActivity.instance.applyFilters();

                finish();
            }
        });

        // Highlight the buttons of the filters that are already selected
        for (String stop : selectedStops) {

            // Defaults to the 1+ stops button. Any stored value that matches neither the one-stop
            // nor the nonstop label, ignoring case, highlights it.
            Button buttonToChange = onePlusStopsButton;

            if (stop.equalsIgnoreCase(oneStopButton.getText().toString())) {
                buttonToChange = oneStopButton;

            } else if ( stop.equalsIgnoreCase(nonstopButton.getText().toString())) {
                buttonToChange = nonstopButton;
            }

            buttonToChange.setBackgroundResource(R.drawable.orange_rounded_btn);
            buttonToChange.setTextColor(Color.parseColor("#ff9800"));
        }

        for (String time : selectedDepartTimes) {

            // Uses the same fallback for departure times: a value matching none of the first three
            // labels highlights the fourth button.
            Button buttonToChange = departFourthButton;

            if (time.equalsIgnoreCase(departFirstButton.getText().toString())) {
                buttonToChange = departFirstButton;

            } else if ( time.equalsIgnoreCase(departSecondButton.getText().toString())) {
                buttonToChange = departSecondButton;
            } else if ( time.equalsIgnoreCase(departThirdButton.getText().toString())) {
                buttonToChange = departThirdButton;
            }

            buttonToChange.setBackgroundResource(R.drawable.orange_rounded_btn);
            buttonToChange.setTextColor(Color.parseColor("#ff9800"));
        }

        // Joins the names with ", " and wraps them in brackets, so ["A","B"] becomes "[A, B]".
        // With nothing selected, the label keeps the state the layout gives it.
        if (selectedAirlines.size() > 0) {
            StringBuilder airlinesText = new StringBuilder();
            for (String airline : selectedAirlines) {
                // An empty builder means this is the first name, so it starts the text without a
                // separator.
                if (airlinesText.length() <= 0)
                    airlinesText = new StringBuilder(airline);
                else {
                    airlinesText.append(", ");
                    airlinesText.append(airline);
                }
            }
            airlineNamesTextView.setText("[" + airlinesText + "]");
            airlineNamesTextView.setVisibility(View.VISIBLE);
        }

        airlineNamesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(FlightFiltersActivity.instance);
                builder.setTitle("Select Airlines");

                // Kept so that "Close" can undo the changes made in the dialog
                ArrayList<String> previouslySelectedAirlines = new ArrayList<>(selectedAirlines);
                String[] list = airlineOptions.toArray(new String[airlineOptions.size()]);
                // Rebuilt on every open so the ticks mirror selectedAirlines, including changes
                // kept by an earlier OK.
                selectedAirlineFlags = new boolean[airlineOptions.size()];

                int index = 0;

                for (String option : airlineOptions) {
                    selectedAirlineFlags[index] = selectedAirlines.contains(option);
                    index++;
                }

                builder.setMultiChoiceItems(list, selectedAirlineFlags,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {

                                if (isChecked) {
                                    // Each tick edits selectedAirlines immediately instead of
                                    // waiting for OK, which is why Close needs the snapshot.
                                    selectedAirlines.add(airlineOptions.get(which));
                                } else {
                                    selectedAirlines.remove(airlineOptions.get(which));
                                }
                            }
                        });


                // Because the dialog is not cancelable, back or an outside touch cannot dismiss it
                // without going through one of its buttons. This keeps the Close path that
                // restores the snapshot from being skipped.
                builder.setCancelable(false);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Uses the same join as in onCreate: ticking "A" and then "B" gives "[A,
                        // B]".
                        StringBuilder airlinesText = new StringBuilder();
                        for (String airline : selectedAirlines) {
                            if (airlinesText.length() <= 0)
                                airlinesText = new StringBuilder(airline);
                            else {
                                airlinesText.append(", ");
                                airlinesText.append(airline);
                            }
                        }

                        // The label changes when the joined text is longer than one character,
                        // and an empty selection hides it.
                        if (airlinesText.length() > 1) {
                            airlineNamesTextView.setText("[" + airlinesText + "]");
                            airlineNamesTextView.setVisibility(View.VISIBLE);
                        } else airlineNamesTextView.setVisibility(View.GONE);
                    }
                });

                builder.setNegativeButton("Close",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Returns the list to its contents when the dialog opened,
                                // discarding every tick made since.
                                selectedAirlines.clear();
                                selectedAirlines.addAll(previouslySelectedAirlines);
                                dialog.dismiss();
                            }
                        });

                builder.setNeutralButton("Clear All", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Unticks every entry in the flags array. AlertDialog buttons dismiss the
                        // dialog after their handler runs, so the dialog closes after this.
                        for(int i = 0; i < selectedAirlineFlags.length; i++)
                        {
                            selectedAirlineFlags[i] = false;
                        }

                        // Empties the working airline list too, so a later Apply sends no airline
                        // filter.
                        selectedAirlines.clear();

                        airlineNamesTextView.setText("");
                        airlineNamesTextView.setVisibility(View.GONE);
                    }
                });

                AlertDialog airlinesDialog = builder.create();

                // The dialog edits selectedAirlines only. Nothing reaches the list screen until
                // Apply is pressed.
                airlinesDialog.show();
            }
        });
    }
}
