/*
 * Shows ContactField entries as label and value rows for a list view. The row layout is inflated
 * only when no recycled view is given. setItems replaces the whole list and notifies observers.
 * Links in each value are made clickable.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Adapter displaying ContactField objects as label/value rows.
 */
public class PropertyAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Starts as an immutable empty list, so getCount is 0 before setItems. setItems keeps the
	 * caller's list itself rather than a copy.
	 */
	List<ContactField> items = Collections.emptyList();

	public PropertyAdapter(Context context) {
		super();
		this.context = context;
	}

	public ContactField getPropertyAt(int position) {
		return items.get(position);
	}

	public void setItems(List<ContactField> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getPropertyAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow order rather than the field.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as is, so it must come from the details_property layout for
		// the id lookups below.
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.details_property, parent, false);
			assert view != null;
		}

		ContactField prop = getPropertyAt(position);

		TextView labelView = (TextView) view.findViewById(R.id.keyText);
		labelView.setText(prop.getLabel(context.getResources()));
		TextView valueView = (TextView) view.findViewById(R.id.valueText);
		valueView.setText(prop.getValue());

		// Make links clickable
		Linkify.addLinks(valueView, Linkify.ALL);

		return view;
	}
}
