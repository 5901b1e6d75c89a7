/*
 * ArrayAdapter that inflates each row from one layout resource and hands the row and its item to
 * an OnSetViewValues callback to fill in.
 */
package com.android.lib.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class XArrayAdapter<T> extends ArrayAdapter<T> {

	private OnSetViewValues<T>	onSetViewValues;
	private List<T> items;
    private int textViewResourceId;
    private Activity context;

	public XArrayAdapter(Context context, int textViewResourceId, List<T> items, OnSetViewValues<T> onSetViewValues) {
		super(context, textViewResourceId, items);
        this.textViewResourceId=textViewResourceId;
		this.onSetViewValues=onSetViewValues;
		// The context must be an Activity, since its layout inflater is used; any other Context
		// fails this cast.
		this.context=(Activity)context;
		this.items=items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// first check to see if the view is null. if so, we have to inflate it.
		if (v == null) {
			LayoutInflater vi = (this.context).getLayoutInflater();
			// With a null root, attachToRoot has no effect and the inflated layout itself is
			// returned.
			v = vi.inflate(textViewResourceId, null, true);
		}
		if(this.onSetViewValues!=null) {
			// items is the same list given to the superclass, so position indexes it directly;
			// with no callback, the row is returned unfilled.
			this.onSetViewValues.getViewValues(v,items.get(position));
		}
		return v;
	}
}
