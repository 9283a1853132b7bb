/*
 * Draws the main-menu rows, each showing menuItems[position] as text and an icon chosen by
 * position. There are two position-to-icon tables, picked by whether the Surcharge entry is
 * present. Row views are recycled, and their child views are kept in a ViewHolder stored in each
 * row's tag.
 */
package system.apps2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MainMenuListViewAdapter extends BaseAdapter {
	 
	private LayoutInflater mInflater;
	private String [] menuItems;
	/**
	 * Must match the title array passed in, because it decides which icon table applies.
	 */
	private boolean surchargeEnabled;
	 
	MainMenuListViewAdapter(Context context, String [] menuItems, boolean surchargeEnabled) {
		mInflater = LayoutInflater.from(context);
		this.menuItems = menuItems;
		this.surchargeEnabled = surchargeEnabled;
	}
 
	@Override
	public int getCount() {
		return menuItems.length;
	}
 
	@Override
	public Object getItem(int position) {
		// Both the item and its id are simply the position; the caller maps positions to screens
		// itself.
		return position;
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
 
		ViewHolder holder;
 
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.custom_menu_item, null);
			holder = new ViewHolder();
 
			holder.listItemImg = (ImageView) convertView.findViewById(R.id.lstitem_img);
			holder.listItemText = (TextView) convertView.findViewById(R.id.lstitem_txt);
 
			convertView.setTag(holder);
 
		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}
 
		holder.listItemText.setText(menuItems[position]);

		// With surcharging on, position 1 gets the surcharge icon and 2 the setup icon; with it
		// off, position 1 gets setup. A position outside the cases keeps the icon from the row's
		// earlier use.
		if(surchargeEnabled) {
			
			switch (position) {
			case 0:	holder.listItemImg.setImageResource(R.drawable.cardpayment);
			break;
			case 1:	holder.listItemImg.setImageResource(R.drawable.surcharge);
			break;
			case 2:	holder.listItemImg.setImageResource(R.drawable.setup);
			break;
			case 3:	holder.listItemImg.setImageResource(R.drawable.history);
			break;
			}
			
		} else {
			
			switch (position) {
			case 0:	holder.listItemImg.setImageResource(R.drawable.cardpayment);
			break;
			case 1:	holder.listItemImg.setImageResource(R.drawable.setup);
			break;
			case 2:	holder.listItemImg.setImageResource(R.drawable.history);
			break;
			}			
		}

		return convertView;
	}
 
	private class ViewHolder {
		
		ImageView listItemImg;
		TextView listItemText;
	}
 
}
