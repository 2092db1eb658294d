/*
 * Builds each order-history row from a JSONObject, choosing a layout by txnType: "R" and "MT" use
 * the recharge layout, while "D", "dr", "P", "BP" and "RF" use the payment layout. In the recharge
 * layout the rOpt value then picks a bus ticket, flight ticket, donation, money transfer or
 * recharge presentation, and bus and flight rows get cancel, resend and details buttons. Those
 * buttons and the bill receipt button call into the static OrdersFragment.current, so that
 * fragment must be non-null when they are tapped. compareWithNow decides whether a journey date is
 * still ahead.
 */
package com.welvatec.C4uRetailer.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.fragment.OrdersFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdersAdapter extends ArrayAdapter<JSONObject>
{
	private JSONObject[] items;
	Context context = null;

	public OrdersAdapter(Context context, JSONObject[] items)
	{
		super(context, R.layout.orders_listview_item, items);
		this.items = items;
		this.context = context;
	}
	
	/**
	 * Returns now.compareTo(parsed date): negative when the "yyyy-MM-dd HH:mm:ss" date lies in the
	 * future, positive when it is past, and 0 when it equals now or cannot be parsed. A new
	 * formatter is made on each call, and the US locale keeps parsing independent of the device
	 * locale.
	 */
	private static int compareWithNow (String toCompareDate)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Date now = new Date();
		int res = 0;
		
		try
		{
			Date mStartDate = sdf.parse(toCompareDate);
			res = now.compareTo(mStartDate);
		} catch (ParseException e)
		{
		}
		
		return res;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		JSONObject item = null;
		String txnType = null;

		LinearLayout rechargeLayout = null;
		LinearLayout paymentLayout = null;
		LinearLayout busOrderLayout;

		TextView rechargeMobileTv = null;
		TextView rechargeAmountTv = null;
		TextView rechargeDateTv = null;
		TextView rechargeTimeTv = null;
		TextView rechargeStatus = null;
		TextView rechargeOperatorTv = null;
		TextView rechargeBalanceAmountTv = null;

		TextView paymentAmountTv = null;
		TextView paymentDateTv = null;
		TextView paymentTimeTv = null;
		TextView paymentStatusTv = null;
		TextView paymentRemarksTv = null;
		TextView paymentBalanceAmountTv = null;

		TextView orderModeTv = null;
		TextView txnId = null;

		Button cancelButten, detailsButton, resendButton;
		
		Button receiptBtn;

		// A recycled row may have shown any transaction type, so the branches below set visibility
		// and text again rather than relying on the inflated defaults.
		if (convertView == null)
		{
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.orders_listview_item, viewGroup, false);
		}

		rechargeLayout = (LinearLayout) convertView.findViewById(R.id.orders_rechargeLayout);
		paymentLayout = (LinearLayout) convertView.findViewById(R.id.orders_paymentLayout);

		busOrderLayout = (LinearLayout) convertView.findViewById(R.id.orders_busOrderLayout);

		rechargeMobileTv = (TextView) convertView.findViewById(R.id.orders_rechargeLayout_mobileNumTv);
		rechargeAmountTv = (TextView) convertView.findViewById(R.id.orders_rechargeLayout_amountTv);
		rechargeDateTv = (TextView) convertView.findViewById(R.id.orders_rechargeLayout_dateTv);
		rechargeTimeTv = (TextView) convertView.findViewById(R.id.orders_rechargeLayout_timeTv);
		rechargeStatus = (TextView) convertView.findViewById(R.id.orders_rechargeLayout_statusTv);
		rechargeOperatorTv = (TextView) convertView.findViewById(R.id.orders_rechargeLayout_operatorNameTv);
		rechargeBalanceAmountTv = (TextView) convertView.findViewById(R.id.orders_rechargeLayout_balAmountTv);
		txnId = (TextView) convertView.findViewById(R.id.orders_rechargeLayout_txnIdTv);

		paymentAmountTv = (TextView) convertView.findViewById(R.id.orders_paymentLayout_amountTv);
		paymentDateTv = (TextView) convertView.findViewById(R.id.orders_paymentLayout_dateTv);
		paymentTimeTv = (TextView) convertView.findViewById(R.id.orders_paymentLayout_timeTv);
		paymentStatusTv = (TextView) convertView.findViewById(R.id.orders_paymentLayout_statusTv);
		paymentRemarksTv = (TextView) convertView.findViewById(R.id.orders_paymentLayout_remarksTv);
		paymentBalanceAmountTv = (TextView) convertView.findViewById(R.id.orders_paymentLayout_balAmountTv);

		orderModeTv = (TextView) convertView.findViewById(R.id.orders_paymentLayout_orderMode);

		TextView orderMode = (TextView) convertView.findViewById(R.id.orders_rechargeLayout_orderMode);
		
		cancelButten = (Button)convertView.findViewById(R.id.orders_busOrderLayout_cancel_btn);
		detailsButton = (Button)convertView.findViewById(R.id.orders_busOrderLayout_details_btn);
		resendButton = (Button)convertView.findViewById(R.id.orders_busOrderLayout_resend_btn);
		
		receiptBtn = (Button)convertView.findViewById(R.id.orders_receiptBtn);

		try
		{
			// A missing key throws JSONException, which ends filling for this row; fields not yet
			// reached keep whatever the recycled view last showed.
			item = this.items[position];
			txnType = item.getString("txnType");

			if (txnType.equalsIgnoreCase("R") || txnType.equalsIgnoreCase("MT"))
			{
				rechargeLayout.setVisibility(View.VISIBLE);
				paymentLayout.setVisibility(View.GONE);

				rechargeMobileTv.setText(item.getString("rNum"));
				rechargeAmountTv.setText("₹" + item.getString("txnAmt") + " ");
				rechargeDateTv.setText(item.getString("txnDate"));
				rechargeTimeTv.setText(item.getString("txnTime"));
				String txtStatus = item.getString("txnStatus");
				
				// Numeric codes are turned into words first: "1" becomes Success, "2" Failed and
				// "0" Pending. Any other text, such as "cancelled", passes through unchanged and
				// is coloured by the checks below.
				if (txtStatus.equalsIgnoreCase("1"))
				{
					txtStatus = "Success";
				} else if (txtStatus.equalsIgnoreCase("2"))
				{
					txtStatus = "Failed";
				} else if (txtStatus.equalsIgnoreCase("0"))
				{
					txtStatus = "Pending";
				}

				// Colour follows the word, ignoring case: "2" becomes Failed and gets red, while
				// an unknown code such as "5" stays "5" and gets blue.
				if (txtStatus.equalsIgnoreCase("success"))
				{
					rechargeStatus.setBackgroundColor(Color.parseColor("#388e3c"));
				} else if (txtStatus.equalsIgnoreCase("failed"))
				{
					rechargeStatus.setBackgroundColor(Color.RED);
				} else if (txtStatus.equalsIgnoreCase("cancelled"))
				{
					rechargeStatus.setBackgroundColor(Color.CYAN);
				} else
				{
					rechargeStatus.setBackgroundColor(Color.BLUE);
				}

				rechargeStatus.setText(txtStatus);
				// Shown again here because the donation branch hides it, and this row may be a
				// recycled donation row.
				rechargeOperatorTv.setVisibility(View.VISIBLE);
				rechargeOperatorTv.setText(item.getString("rOpt"));
				rechargeBalanceAmountTv.setText("₹" + item.getString("aftrBal") + " ");
				
				// Hidden first and shown only for the bill types listed next, so a recycled row
				// does not keep a receipt button from an earlier bill.
				receiptBtn.setVisibility(View.GONE);
				
				// Final so that the click listeners created below can capture it.
				final String txnIdStr = item.getString("txnId");
				
				ArrayList<String> validOps = new ArrayList<String>(Arrays.asList("ebill","ibill","llbill","wbill","gbill","fbill","lpggas","cbill"));
				
				// rType is lower-cased before the lookup, so "EBILL" and "ebill" both match.
				if (validOps.contains(item.getString("rType").toLowerCase()))
				{
					receiptBtn.setVisibility(View.VISIBLE);

					receiptBtn.setOnClickListener(new OnClickListener()
					{
						public void onClick(View view)
						{
							OrdersFragment.current.viewBillReceipt(txnIdStr);
						}
					});
				}
				
				// rOpt decides the presentation: "BUS" and "Flight" in any case become tickets,
				// the text "null" together with an empty txnId and rNum becomes a donation, and
				// anything else becomes a money transfer or a recharge according to txnType.
				if (item.getString("rOpt").equalsIgnoreCase("BUS"))
				{
					orderMode.setText("BUS TICKET");
					// For bus tickets the number line shows the ticket number from opTxnId instead
					// of rNum.
					rechargeMobileTv.setText("TktNo: " + item.getString("opTxnId"));
					txnId.setText("TxnId: "+item.getString("txnId"));
					
					busOrderLayout.setVisibility(View.VISIBLE);
					
					String date = item.getString("doj");
					// Starts as expired, so a doj of zero or one character, or a doj that
					// compareWithNow cannot parse (which returns 0), leaves the buttons disabled.
					boolean isExpired=true;
					if (date.length()>1)
					{
						// A negative result means the journey date is still in the future, so the
						// ticket may be cancelled or resent.
						if (compareWithNow(date)<0)
						{
							isExpired=false;//allow cancellation
						}else
						{
							isExpired=true;
						}
					}
					
					// Both conditions are needed: the journey must be in the future and the status
					// must read Success after the code mapping, as with code "1". A pending "0" or
					// failed "2" ticket stays disabled.
					if (isExpired==false && (txtStatus.equalsIgnoreCase("success")))
					{
						cancelButten.setEnabled(true);
						resendButton.setEnabled(true);
						cancelButten.setTextColor(Color.parseColor("#009688"));
						resendButton.setTextColor(Color.parseColor("#009688"));
						
						resendButton.setOnClickListener(new OnClickListener()
						{
							
							@Override
							public void onClick(View arg0)
							{
								OrdersFragment.current.resendBusTicket(txnIdStr);
							}
						});
						
						cancelButten.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{
								// Because the dialog is not cancelable, back or an outside tap
								// cannot dismiss it; the user must pick Proceed, which asks
								// OrdersFragment.current to cancel the ticket, or Close, which
								// only closes the dialog.
								new AlertDialog.Builder(context).setCancelable(false).setTitle("Are you sure to cancel the bus ticket?").setPositiveButton("Yes, Proceed", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										OrdersFragment.current.cancelBusTicket(txnIdStr);
									}
								}).setNegativeButton("No, Close", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
									}
								}).show();
							}
						});
					}
					else
					{
						// Disabled buttons deliver no clicks, so listeners left on a recycled row
						// have no effect; the dark grey text marks the buttons as unavailable.
						cancelButten.setEnabled(false);
						resendButton.setEnabled(false);
						cancelButten.setTextColor(Color.DKGRAY);
						resendButton.setTextColor(Color.DKGRAY);
					}

					// Details stays active whatever the date or status, so the ticket can always
					// be viewed.
					detailsButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							OrdersFragment.current.viewBusTicket(txnIdStr);
						}  
					});
				}

				else if (item.getString("rOpt").equalsIgnoreCase("Flight"))
				{
					orderMode.setText("Flight TICKET");
					// For flights rNum holds the PNR, which is used both as the displayed number
					// and as the key for resend and cancel.
					rechargeMobileTv.setText("PNR: " + item.getString("rNum"));
					
					final String pnr=item.getString("rNum");
					
					txnId.setText("TxnId: "+item.getString("txnId"));

					busOrderLayout.setVisibility(View.VISIBLE);
					
					String date = item.getString("doj");
					boolean isExpired=true;
					if (date.length()>1)
					{
						if (compareWithNow(date)<0)
						{
							isExpired=false;//allow cancellation
						}
						else
						{
							isExpired=true;
						}
					}
					
					if (isExpired==false && (txtStatus.equalsIgnoreCase("success")))
					{
						cancelButten.setEnabled(true);
						resendButton.setEnabled(true);
						cancelButten.setTextColor(Color.parseColor("#009688"));
						resendButton.setTextColor(Color.parseColor("#009688"));
						
						// Resend and cancel go by PNR, while details at the end of this branch
						// goes by txnId.
						resendButton.setOnClickListener(new OnClickListener()
						{
							
							@Override
							public void onClick(View arg0)
							{
								OrdersFragment.current.resendFlightTicket(pnr);
							}
						});
						
						cancelButten.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{
								// Proceed asks OrdersFragment.current to show flight cancellation
								// information for the PNR; Close only closes the dialog.
								new AlertDialog.Builder(context).setCancelable(false).setTitle("Are you sure to cancel the flight ticket?").setPositiveButton("Yes, Proceed", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										OrdersFragment.current.showFlightCancelInfo(pnr);
									}
								}).setNegativeButton("No, Close", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
									}
								}).show();
							}
						});
					}
					else
					{
						cancelButten.setEnabled(false);
						resendButton.setEnabled(false);
						cancelButten.setTextColor(Color.DKGRAY);
						resendButton.setTextColor(Color.DKGRAY);
					}

					detailsButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							OrdersFragment.current.viewFlightTicket(txnIdStr);
						}
					});
				}
				else if (item.getString("rOpt").equalsIgnoreCase("null") && (item.getString("txnId").length()==0) && (item.getString("rNum").length()==0) )
				{
					// This branch is reached when rOpt is the text "null" and both the txnId and
					// rNum values are empty. The operator line is hidden here.
					orderMode.setText("DONATION");
					// txnId is empty on this branch, so this line reads just "TxnId: ".
					txnId.setText("TxnId: " + item.getString("txnId"));
					rechargeOperatorTv.setVisibility(View.GONE);
					// Donations have no ticket actions, so the ticket button bar is hidden.
					busOrderLayout.setVisibility(View.GONE);
				}
				else
				{
					// Money transfers show the bank reference from opTxnId and put rNum in the
					// operator line. Recharges keep the mobile number and operator set above and
					// show opTxnId as the transaction id.
					if (txnType.equalsIgnoreCase("MT"))
					{
						orderMode.setText("MONEY TRANSFER");
						rechargeMobileTv.setText("BRef: " + item.getString("opTxnId"));
						rechargeOperatorTv.setText(item.getString("rNum"));
						txnId.setText("TxnId: " + item.getString("txnId"));
					} else
					{
						orderMode.setText("RECHARGE");
						txnId.setText("TxnId: " + item.getString("opTxnId"));
					}
					// Hidden because a recycled row may have shown a ticket.
					busOrderLayout.setVisibility(View.GONE);
				}
			} else if (txnType.equalsIgnoreCase("D") || txnType.equalsIgnoreCase("dr"))
			{
				// Payment rows switch to the payment layout. Their txnStatus is compared as words,
				// not as the numeric codes used for recharges.
				rechargeLayout.setVisibility(View.GONE);
				paymentLayout.setVisibility(View.VISIBLE);

				paymentAmountTv.setText("₹" + item.getString("txnAmt") + " ");
				paymentDateTv.setText(item.getString("txnDate"));
				paymentTimeTv.setText(item.getString("txnTime"));

				String txnStatus = item.getString("txnStatus");
				
				// Any status other than success or failed, in any case, gets blue, and the raw
				// text is shown.
				if (txnStatus.equalsIgnoreCase("success"))
				{
					paymentStatusTv.setBackgroundColor(Color.parseColor("#388e3c"));
				} else if (txnStatus.equalsIgnoreCase("failed"))
				{
					paymentStatusTv.setBackgroundColor(Color.RED);
				} else
				{
					paymentStatusTv.setBackgroundColor(Color.BLUE);
				}

				paymentStatusTv.setText(txnStatus);

				paymentRemarksTv.setText(item.getString("remarks"));
				paymentBalanceAmountTv.setText("₹" + item.getString("aftrBal") + " ");

				// "D" is labelled TRANSFERRED and "dr" DEBITED, with case ignored.
				if (txnType.equalsIgnoreCase("D"))
				{
					orderModeTv.setText("TRANSFERRED");
				} else
				{
					orderModeTv.setText("DEBITED");
				}
			} else if (txnType.equalsIgnoreCase("P") || txnType.equalsIgnoreCase("BP"))
			{
				// Deposits ("P", "BP") also give rejected the red failure colour, and they colour
				// the remarks by status.
				rechargeLayout.setVisibility(View.GONE);
				paymentLayout.setVisibility(View.VISIBLE);

				paymentAmountTv.setText("₹" + item.getString("txnAmt") + " ");
				paymentDateTv.setText(item.getString("txnDate"));
				paymentTimeTv.setText(item.getString("txnTime"));

				String txnStatus = item.getString("txnStatus");
				
				if (txnStatus.equalsIgnoreCase("success"))
				{
					paymentStatusTv.setBackgroundColor(Color.parseColor("#388e3c"));
				} else if (txnStatus.equalsIgnoreCase("failed") || txnStatus.equalsIgnoreCase("rejected"))
				{
					paymentStatusTv.setBackgroundColor(Color.RED);
				} else
				{
					paymentStatusTv.setBackgroundColor(Color.BLUE);
				}

				paymentStatusTv.setText(txnStatus);
				
				// Set in both cases, since a reused row may still carry the remarks colour chosen
				// for an earlier deposit.
				if (txnStatus.equalsIgnoreCase("rejected"))
				{
					paymentRemarksTv.setTextColor(Color.RED);
				}
				else
				{
					paymentRemarksTv.setTextColor(Color.parseColor("#388e3c"));
				}
				
				paymentRemarksTv.setText(item.getString("remarks"));
				paymentBalanceAmountTv.setText("₹" + item.getString("aftrBal") + " ");
				orderModeTv.setText("DEPOSITED");
			} else if (txnType.equalsIgnoreCase("RF"))
			{
				// Refunds ("RF") use the payment layout with the same colour rules as transfers
				// and are labelled REFUNDED.
				rechargeLayout.setVisibility(View.GONE);
				paymentLayout.setVisibility(View.VISIBLE);

				paymentAmountTv.setText("₹" + item.getString("txnAmt") + " ");
				paymentDateTv.setText(item.getString("txnDate"));
				paymentTimeTv.setText(item.getString("txnTime"));

				String txnStatus = item.getString("txnStatus");
				
				if (txnStatus.equalsIgnoreCase("success"))
				{
					paymentStatusTv.setBackgroundColor(Color.parseColor("#388e3c"));
				} else if (txnStatus.equalsIgnoreCase("failed"))
				{
					paymentStatusTv.setBackgroundColor(Color.RED);
				} else
				{
					paymentStatusTv.setBackgroundColor(Color.BLUE);
				}

				paymentStatusTv.setText(txnStatus);

				paymentRemarksTv.setText(item.getString("remarks"));
				paymentBalanceAmountTv.setText("₹" + item.getString("aftrBal") + " ");
				orderModeTv.setText("REFUNDED");
			}
		} catch (JSONException e)
		{
			// The row is returned even after a failure. A txnType outside the handled values
			// changes nothing, so the recycled view stays as it was.
			e.printStackTrace();
		}

		return convertView;
	}
}
