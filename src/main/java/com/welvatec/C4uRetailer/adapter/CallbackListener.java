package com.welvatec.C4uRetailer.adapter;

// Marker type for callback receivers of CallbackFragment
public interface CallbackListener
{
}
