/*
 * Shows one list row per stored transaction, each with a status icon, a multi-line summary and a
 * receipt button. getView inflates a row or reuses a recycled one, keeping the row's child views
 * in a ViewHolder stored as the row's tag. It then tags the button with the row position and calls
 * addHistoryListsItemContent, which uses the transaction status to choose the icon, the button
 * visibility and the text layout. Amounts go through formatAmount, which strips symbols and
 * separators, reformats the digits with Extensions.toMoney and puts the account currency in front.
 */
package system.apps2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import system.apps2data.Account;
import system.apps2data.Extensions;
import system.apps2data.TransactionHistory;

public class HistoryListViewAdapter extends BaseAdapter {

	/**
	 * Held as an Activity rather than a plain Context because getView calls its getLayoutInflater.
	 */
	private Activity context;
	private ArrayList<TransactionHistory> transactionHistoryList;
	/**
	 * Its currency supplies the symbol shown in front of every formatted amount.
	 */
	private Account account;

	public HistoryListViewAdapter(Activity context,ArrayList<TransactionHistory> transactionHistoryList, Account account) {
		this.context = context;
		this.transactionHistoryList = transactionHistoryList;
		this.account = account;
	}

	@Override
	public int getCount() {
		// The row count is the list size at the time of the call, so the list must not shrink
		// while the view is drawing rows.
		return this.transactionHistoryList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.transactionHistoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder viewHolder;
		// use to inflate the history list view items
		LayoutInflater layoutInflater = context.getLayoutInflater(); 

		// A null convertView means no recycled row is available. Otherwise the holder stored in
		// the recycled row's tag is reused, so the findViewById lookups run only once per inflated
		// row.
		if(convertView == null) {

			// inflate the acts as container to add all view items
			convertView = layoutInflater.inflate(R.layout.custom_history_item, null);
			//connect to layout
			viewHolder = new ViewHolder();
			viewHolder.listItemImg  = (ImageView) convertView.findViewById(R.id.transactionStatus_imageView);
			viewHolder.listItemText = (TextView) convertView.findViewById(R.id.transactionInfo_textView);
			viewHolder.listItemBtn = (Button) convertView.findViewById(R.id.sendReceipt_Btn);

			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}

		// use to set each email button tag with its row index
		viewHolder.listItemBtn.setTag(position);

		// add content to each row index
		addHistoryListsItemContent(viewHolder,position);

		return convertView;
	}

	// will add dynamic content for each single row index
	private void addHistoryListsItemContent(ViewHolder viewHolder, int position) {

		String transactionDateTime = transactionHistoryList.get(position).getTransactionDateTime();
		String transReferenceText = transactionHistoryList.get(position).getReferenceText();
		String cardLastFourDigits = transactionHistoryList.get(position).getPartialCardNum();
		String MPOSId = transactionHistoryList.get(position).getMPOSId();
		String authCode = transactionHistoryList.get(position).getAuthCode();
		String amount = formatAmount(transactionHistoryList.get(position).getAmount());
		String serverResp = transactionHistoryList.get(position).getServerResponse();

		// Status matching ignores case, so "SUCCESS" and "success" both take this branch. A status
		// that matches none of the four branches leaves the icon, button and text unchanged, so a
		// recycled row keeps what it showed before.
		if(transactionHistoryList.get(position).getTransactionStatus().equalsIgnoreCase("success")) {

			viewHolder.listItemImg.setImageResource(R.drawable.green_tick);
			// Only the success and duplicate branches show the receipt button. The two failure
			// branches use INVISIBLE, which hides the button but keeps its space in the row.
			viewHolder.listItemBtn.setVisibility(View.VISIBLE);
			String strTransInfo = String.format("Success !\n%s\nCard Number: %s\nReference: %s\nMPOS ID: %s\nAuth Code: %s\nAmount: %s",
					transactionDateTime,
					cardLastFourDigits,
					transReferenceText,
					MPOSId,
					authCode,
					amount);
			viewHolder.listItemText.setText(strTransInfo);

		} else if(transactionHistoryList.get(position).getTransactionStatus().equalsIgnoreCase("duplicate")) {
			
			viewHolder.listItemImg.setImageResource(R.drawable.amber_duplicate_cross);
			viewHolder.listItemBtn.setVisibility(View.VISIBLE);
			// Duplicate rows use the same layout as successes but leave out the card-number line.
			String strTransInfo = String.format("Duplicate !\n%s\nReference: %s\nMPOS ID: %s\nAuth Code: %s\nAmount: %s",
					transactionDateTime,
					transReferenceText,
					MPOSId,
					authCode,
					amount);
			viewHolder.listItemText.setText(strTransInfo);
			
		} else if(transactionHistoryList.get(position).getTransactionStatus().equalsIgnoreCase("syserr")) {
		
			// The syserr and fail branches build identical text, with the server response added as
			// an Error line. They differ only in the icon.
			viewHolder.listItemImg.setImageResource(R.drawable.amber_cross);
			viewHolder.listItemBtn.setVisibility(View.INVISIBLE);
			String strTransInfo = String.format("Unsuccessful !\n%s\nReference: %s\nMPOS ID: %s\nAuth Code: %s\nAmount: %s\nError: %s",
					transactionDateTime,
					transReferenceText,
					MPOSId,
					authCode,
					amount,
					serverResp);
			viewHolder.listItemText.setText(strTransInfo);

		} else if(transactionHistoryList.get(position).getTransactionStatus().equalsIgnoreCase("fail")) {
			
			viewHolder.listItemImg.setImageResource(R.drawable.red_cross);
			viewHolder.listItemBtn.setVisibility(View.INVISIBLE);
			String strTransInfo = String.format("Unsuccessful !\n%s\nReference: %s\nMPOS ID: %s\nAuth Code: %s\nAmount: %s\nError: %s",
					transactionDateTime,
					transReferenceText,
					MPOSId,
					authCode,
					amount,
					serverResp);
			viewHolder.listItemText.setText(strTransInfo);
		}
	}

	// will format the amount to the display standard
	private String formatAmount(String strAmount) {

		StringBuilder strBuilder = new StringBuilder();
		
		// get the account currency
		// if not exist, use default "£"
		String currencySymbol  = (!account.getCurrency().equals("")) ? account.getCurrency() : "£";
		
		// need to remove the £ symbol to format the amount correctly
		strAmount = strAmount.replace("£", "").replace("€", "").replace(" ", "").replace(".", "");
		String strFormattedAmount = Extensions.toMoney(Integer.parseInt(strAmount));		
		strBuilder.append(currencySymbol).append(" ").append(strFormattedAmount);

		return strBuilder.toString();
	}

	// use to hold each email button - text view
	private class ViewHolder {
		/**
		 * The button whose tag getView sets to the row position.
		 */
		Button listItemBtn;
		TextView listItemText;
		ImageView listItemImg;
	}
}
