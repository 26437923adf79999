/*
 * Shows search filter selections as two columns: filter name and selected value. Each column gets
 * half the screen width and at most two lines, and a null value reads as the localized "any"
 * string. Screen width is taken once, in the constructor.
 */
package com.brarivel.vivaticket.adapter;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brarivel.vivaticket.R;
import com.brarivel.vivaticket.utilities.SearchSelection;

import java.util.List;

public class SearchSelectionAdapter extends ArrayAdapter<SearchSelection>{

	/**
	 * Display width in pixels at construction; halved for each column.
	 */
	private int screenWidth;

	public SearchSelectionAdapter(Context context, int textViewResourceId,
			List<SearchSelection> filtri) {
		super(context, textViewResourceId, filtri);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display mainDisplay = wm.getDefaultDisplay();
		screenWidth = mainDisplay.getWidth();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Always inflates searchselectionrow, regardless of the resource id given to the
			// constructor.
			convertView = inflater.inflate(R.layout.searchselectionrow, null);
		}

		TextView nomeView = (TextView) convertView.findViewById(R.search.selectionNameTextView);
		TextView selezioneView = (TextView) convertView.findViewById(R.search.selectionValueTextView);

		// Half the width for each column, e.g. 1080 px gives 540 px.
		nomeView.setWidth(screenWidth >> 1);
		selezioneView.setWidth(screenWidth >> 1);

		selezioneView.setMaxLines(2);
		nomeView.setMaxLines(2);
		SearchSelection filtro = getItem(position);

		if(filtro.getName() != null){
			nomeView.setText(filtro.getName());
		}

		// A null selected value stands for no restriction and is shown as "any".
		if(filtro.getSelectedValue() != null){
			selezioneView.setText(filtro.getSelectedValue());
		}
		else{
			selezioneView.setText(getContext().getResources().getString(R.string.any));
		}



		return convertView;
	}



}
