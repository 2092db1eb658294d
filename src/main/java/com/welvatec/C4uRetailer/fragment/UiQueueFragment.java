/*
 * Base fragment that records whether its activity has been created and holds a list of actions;
 * once the activity exists, onActivityCreated posts those actions to the UI thread. A shared lock
 * guards both the flag and the list.
 */
package com.welvatec.C4uRetailer.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.LinkedList;
import java.util.List;

public class UiQueueFragment extends Fragment {

    private final Object lock = new Object();
    private Boolean attached = false;
    private List<Runnable> pendingActions = new LinkedList<Runnable>();

    /**
     * Needs getActivity() to be non-null at the time of the call.
     */
    private void runOnUi(Runnable action) {
        getActivity().runOnUiThread(action);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        synchronized (lock) {
            attached = false;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Under the lock, each pass of the countdown loop removes the head of the list, so actions
        // are posted in queue order; for example, three queued actions run as remove(0) three
        // times.
        synchronized (lock) {
            attached = true;
            // Run the actions queued before the activity was created
            for (int i = pendingActions.size(); i > 0; i--)
                runOnUi(pendingActions.remove(0));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
