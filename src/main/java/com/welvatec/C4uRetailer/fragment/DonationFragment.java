/*
 * Collects a donation amount and hands it to RechargesFragment's confirm dialog. If no
 * RechargesFragment belongs to this activity, it first adds a headless one as a child.
 * onCreateView wires the views, publishes the fragment through the static instance and loads a
 * banner image whose address is read from the "C4UR" preferences. clearAmount and
 * setMenuVisibility reset the field and the keyboard, from other pages or when this page is shown.
 */
package com.welvatec.C4uRetailer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.view.TouchImageView;

public class DonationFragment extends CallbackFragment {
    /**
     * Set in onCreateView, so it is null until the first view is created and afterwards points to
     * the most recent one.
     */
    public static DonationFragment instance;
    SharedPreferences prefs;
    Button donateButton;
    EditText amountField;
    TouchImageView logoImage;

    /**
     * The null check lets other code call this before onCreateView has run; clearing focus also
     * takes the cursor out of the field.
     */
    public void clearAmount() {
        if (amountField != null) {
            amountField.setText("");
            amountField.clearFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        View donationView = inflater.inflate(R.layout.fragment_donation, container, false);
        donateButton = (Button) donationView.findViewById(R.id.donation_donateBtn);
        amountField = (EditText) donationView.findViewById(R.id.donation_amount);
        logoImage = (TouchImageView) donationView.findViewById(R.id.donation_image);

        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = amountField.getText().toString();
                // Only emptiness is checked here; any non-empty text is passed on as the amount
                // string, unparsed.
                if (amount.length() > 0) {
                    AppUtils.hideKeyboard(getView(), getActivity());
                    // The confirm dialog and payment live in RechargesFragment: without one on
                    // screen, a headless one is added to this page to run them.
                    if (RechargesFragment.instance == null || RechargesFragment.instance.getActivity() != getActivity())
                        getChildFragmentManager().beginTransaction().add(new RechargesFragment(), "Donation").commitNow();
                    // commitNow applies the add before returning rather than on a later frame, so
                    // the child fragment has already been added when this call runs.
                    RechargesFragment.instance.showConfirmDialog("Donation", 0, amount, "", "Donation", "", "", "", "", "Donation");
                } else {
                    // Focus comes first so the error bubble appears on the field the user must
                    // fill.
                    amountField.requestFocus();
                    amountField.setError("Amount should not be empty");
                }
            }
        });

        // The default "0" is not empty, so the load below also runs when no image address has been
        // saved.
        String donationImage = prefs.getString("donationImage", "0");
        if (donationImage.length() > 0) {
            // Both Glide caches are turned off, so each new view fetches the image again from its
            // source; onLoadStarted shows the loading drawable until the image arrives.
            Glide.with(getActivity())
                    .load(donationImage)
                    .apply(new RequestOptions().centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true))
                    .into(logoImage)
                    .onLoadStarted(getActivity().getResources().getDrawable(R.drawable.loading));
        }
        return donationView;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // This runs when the page becomes the visible one, possibly before any view exists, hence
        // the null check. toggleSoftInputFromWindow flips the keyboard's current state rather than
        // only showing it.
        if (menuVisible) {
            if (amountField != null) {
                amountField.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInputFromWindow(amountField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }
    }
}
