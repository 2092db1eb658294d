package com.welvatec.C4uRetailer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;

/**
 * A travel tab whose service is not offered yet (Hotel): a page saying it will be enabled soon.
 */
public class OtherTabFragment extends CallbackFragment {

    public OtherTabFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_other_tab, container, false);
    }
}
