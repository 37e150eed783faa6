/*
 * Binds a list of contact JSON objects to rows of a selectable contact list, filling in the name,
 * both phone numbers and the address for each row. The row whose contacts_id string equals the id
 * given to the constructor shows the checked image, and every other row shows the unchecked one. A
 * row flagged changeImages "1" replaces that radio image with the change icon. Rows are recycled,
 * so each bind sets every view's text, image and visibility again rather than only on inflation.
 */
package com.melvorio.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvorio.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContactAdapter extends BaseAdapter {

	private ArrayList<JSONObject> json;
	private Context context;
	/**
	 * Id of the contact to show as checked. It is compared with each row's contacts_id through
	 * equals, so a null here checks no row.
	 */
	private String checkedContacts_id;
	
	
	public ContactAdapter(Context context,ArrayList<JSONObject> json,String contacts_id){
		super();
		this.context=context;
		this.json=json;
		this.checkedContacts_id=contacts_id;
	}
	@Override
	public int getCount() {
		return json.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.cake_order_goods_receipt_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.contact_name);
		TextView phone = (TextView) convertView
				.findViewById(R.id.contact_phone);
		TextView phone1 = (TextView) convertView
				.findViewById(R.id.contact_phone1);
		TextView address = (TextView) convertView
				.findViewById(R.id.contact_address);
		TextView ifDefaulttext = (TextView) convertView
				.findViewById(R.id.contact_default);
		ImageView contact_checked = (ImageView) convertView
				.findViewById(R.id.contactRadio);
		ImageView changeView = (ImageView) convertView.findViewById(R.id.contact_change);
		try {
			JSONObject contact = json.get(position);
			name.setText(contact.getString("contacts_name"));
			phone.setText(contact.getString("contacts_cellphone"));
			phone1.setText(contact.getString("contacts_telephone"));
			// Only the string "1" marks the default contact. Both branches write the address, and
			// only the marker text differs; for other rows the marker is cleared so a recycled row
			// does not keep it.
			if(contact.getString("contacts_ifdefault").equals("1")){
				address.setText(contact.getString("contacts_address"));
				ifDefaulttext.setText("[默认]");
			}
			else {
				address.setText(contact.getString("contacts_address"));
				ifDefaulttext.setText("");
			}
			if(contact.getString("contacts_id").equals(checkedContacts_id)){
				contact_checked.setImageResource(R.drawable.cake_gou_c);
			}else {
				contact_checked.setImageResource(R.drawable.cake_gou_h);
			}
			// Only the exact string "1" swaps in the change icon. Any other value shows the radio
			// image and hides the change icon.
			if(contact.getString("changeImages").equals("1")){
				contact_checked.setVisibility(View.GONE);
				changeView.setVisibility(View.VISIBLE);
			}else {
				contact_checked.setVisibility(View.VISIBLE);
				changeView.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			// A missing key makes getString throw, which ends the bind at that point. Views not
			// yet set keep whatever the recycled row held, and the row is still returned.
			System.out.println(ex);
		}
		return convertView;

	}

}
