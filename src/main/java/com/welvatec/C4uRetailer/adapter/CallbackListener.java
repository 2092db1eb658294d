package com.welvatec.C4uRetailer.adapter;

// Receiver of the callbacks of CallbackFragment pages
public interface CallbackListener
{
	/**
	 * A page tells its host that something happened on it (the int says what). Hosts that act on
	 * it override this; the others take no action.
	 */
	default void onCallback(int i)
	{
	}
}
