/*
 * Fills one money-transfer report row per JSONObject in the given array, reusing a recycled row
 * view when the list offers one. Each row shows the bank reference, the amount plus commission,
 * the transaction id, date, time, receiving bank name, the balance after, and a coloured status
 * label.
 */
package com.welvatec.C4uRetailer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MtReportAdapter extends ArrayAdapter<JSONObject>
{
	private JSONObject[] items;
	Context context=null;
	public MtReportAdapter(Context context, JSONObject[] items) {
		super(context, R.layout.mtreport_listview_item, items);
		this.items = items;
		this.context=context;
	}
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null)
		{
			// A row is inflated only when the list has none to recycle; otherwise every field
			// below is overwritten in place.
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mtreport_listview_item, viewGroup, false);
		}
		TextView nameTv=(TextView)convertView.findViewById(R.id.mt_report_nameTv);
		TextView statusTv=(TextView)convertView.findViewById(R.id.mtreport_statusTv);
		TextView amountTv=(TextView)convertView.findViewById(R.id.mtreport_amountTv);
		TextView accountTv=(TextView)convertView.findViewById(R.id.mtreport_accTv);
		TextView dateTv=(TextView)convertView.findViewById(R.id.mtreport_dateTv);
		TextView timeTv=(TextView)convertView.findViewById(R.id.mtreport_timeTv);
		TextView txnIdTv=(TextView)convertView.findViewById(R.id.mtreport_txnId);
		TextView balanceTv=(TextView)convertView.findViewById(R.id.mtreport_balAmountTv);
		try
		{
			JSONObject item= this.items[position];
			nameTv.setText("BRef:"+item.getString("opTxnId"));
			// Amount and commission are parsed as floats and added, so "100" and "2.5" show as
			// "₹102.5", while "100" and "0" show as "₹100.0".
			amountTv.setText("₹"+(Float.parseFloat(item.getString("txnAmount"))+Float.parseFloat(item.getString("txnCommission"))));
			accountTv.setText("TxnId : "+item.getString("txnId"));
			dateTv.setText(item.getString("txnDate"));
			timeTv.setText(item.getString("txnTime"));
			txnIdTv.setText(item.getString("recBankName"));
			balanceTv.setText("₹"+item.getString("afterAmount")+" ");
			String txnStatus = item.getString("txnStatus");			
			// Status code "1" is shown as green SUCCESS, "2" as red FAILED, and any other value as
			// blue PENDING.
			if (txnStatus.equalsIgnoreCase("1"))
			{
				statusTv.setBackgroundColor(Color.GREEN);
				statusTv.setText("SUCCESS");
			}
			else if (txnStatus.equalsIgnoreCase("2"))
			{
				statusTv.setBackgroundColor(Color.RED);
				statusTv.setText("FAILED");
			}
			else
			{
				statusTv.setBackgroundColor(Color.BLUE);
				statusTv.setText("PENDING");
			}
		}catch(JSONException e)
		{
			// A missing key stops filling at that field; the row is still returned with the fields
			// set so far.
			e.printStackTrace();
		}
		return convertView;
	}
}
