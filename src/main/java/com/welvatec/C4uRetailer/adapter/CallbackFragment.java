/*
 * Base for fragments that are themselves a CallbackListener and also hold a second listener given
 * through setListener.
 */
package com.welvatec.C4uRetailer.adapter;

import androidx.fragment.app.Fragment;

//Basic Skeleton for Fragments with Callbacks
public abstract class CallbackFragment extends Fragment implements CallbackListener
{
	protected CallbackListener listener;

	public void setListener(CallbackListener listener)
	{
		this.listener = listener;
	}
}
