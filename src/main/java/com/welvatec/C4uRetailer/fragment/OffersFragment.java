package com.welvatec.C4uRetailer.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.adapter.OffersAlertAdapter;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists offers fetched once per fragment instance; the response is shown as-is through
 * OffersAlertAdapter.
 */
public class OffersFragment extends UiQueueFragment
{
    private View rootView;
    
    ListView offersList;
    OffersAlertAdapter offersAdapter;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_retailer_plans, container, false);
        return rootView;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Sent from onCreate, before the view exists; with the instance retained, this runs once,
		// and onActivityCreated sends it again only for a new view of offers already shown.
		loadOffers();
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// The list that the offers response fills; it is looked up only here. A view made again for
		// the retained fragment asks for the offers again, for an adapter of the new activity.
		offersList = (ListView)rootView.findViewById(R.id.offers_images_lv);
		if (offersAdapter != null) loadOffers();
		
	}
    
    
    
    public void loadOffers() 
   	{
    	JSONObject json = new JSONObject();
		
	    try 
	    {
	    	json.put("method", "OffersList");		
		} 
	    catch (JSONException e){ }
	    
	    DeflatePostTask deflateTask = new DeflatePostTask(json, getActivity(), "AF");
	    deflateTask.setOnResultListener(new DeflatePostTask.ResultListener() 
	    {
			@Override
			public void onResult(String result) 
			{
				try
				{
					JSONObject json = new JSONObject(result);
					int status = json.getInt("ResultStatus");
					// Any status other than 1 leaves the list without an adapter and shows
					// nothing; a reply that cannot be read shows the generic message.
					if(status==1)
					{
						JSONArray jsonArray = json.getJSONArray("OffersList");
						offersAdapter = new OffersAlertAdapter(MainActivity.instance, jsonArray);										
						offersList.setAdapter(offersAdapter);
					}
		        }
		    	catch (Exception e){ AppUtils.showMessage("", getActivity()); }
			}
		});
	    deflateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }
    
    
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);	
	}

	@Override
	public void onResume(){ super.onResume();	}
	
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onStart(){ super.onStart();	}

	@Override
	public void onStop() { super.onStop(); }

	@Override
	public void onDestroy() { super.onDestroy(); }

	/**
	 * Dropped so the retained fragment does not keep the destroyed view hierarchy alive.
	 */
	@Override
	public void onDestroyView()	{ super.onDestroyView();	rootView=null; }

	@Override
	public void onDetach() { super.onDetach();	}

}
