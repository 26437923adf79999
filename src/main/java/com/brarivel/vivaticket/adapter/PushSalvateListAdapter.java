/*
 * Shows saved Profilazioni items in a row layout chosen by the caller, using a ViewHolder stored
 * in each row's tag so recycled rows skip the findViewById lookups. Each row shows the item's
 * userProfilazioniName field and its toString text; the date and image views are always hidden.
 */
package com.brarivel.vivaticket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarivel.vivaticket.Profilazioni;
import com.brarivel.vivaticket.R;

import java.util.List;

public class PushSalvateListAdapter extends ArrayAdapter<Profilazioni> {

	    private LayoutInflater inflater;
	    private int resource;

	    /**
	     * The same resource id is passed to the base class and used for this adapter's own
	     * inflation.
	     */
	    public PushSalvateListAdapter(Context context, int resource, List<Profilazioni> data) {
	        super(context, resource, data);
	        this.resource = resource;
	        inflater = LayoutInflater.from(context);
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        Profilazioni item = getItem(position);

	        if (convertView == null) {
	            // Inflating against the parent with attachToRoot false applies the parent's layout
	            // params but leaves adding the view to the list.
	            convertView = inflater.inflate(resource, parent, false);
	            holder = new ViewHolder();
	            holder.userProfilazioniName = (TextView) convertView.findViewById(R.id.userProfilazioniName);
	            holder.descrizionePushSalvata = (TextView) convertView.findViewById(R.id.descrizionePushSalvata);
	            holder.profilazioniImageView = (ImageView) convertView.findViewById(R.id.imageView);
	            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
	            // The holder is stored in the tag here, so every recycled view reaching the else
	            // branch carries one.
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        holder.userProfilazioniName.setText(item.userProfilazioniName);
	        holder.descrizionePushSalvata.setText(item.toString());
	        // Hidden on every bind rather than once, so no recycled row ever shows these views.
	        holder.dateTextView.setVisibility(View.GONE);         
	        holder.profilazioniImageView.setVisibility(View.GONE);
	        return convertView;
	    }

	    /**
	     * Caches the four child views of one row for reuse across binds.
	     */
	    private static class ViewHolder {
	        TextView userProfilazioniName;
	        TextView descrizionePushSalvata;
	        ImageView profilazioniImageView;
	        TextView dateTextView;
	    }
}
