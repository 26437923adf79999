/*
 * Shows saved Preferenze searches in a row layout chosen by the caller, using a ViewHolder stored
 * in each row's tag so recycled rows skip the findViewById lookups. Each row shows the item's
 * userPreferecesName field and its toString text; the date and image views are always hidden.
 */
package com.brarivel.vivaticket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarivel.vivaticket.Preferenze;
import com.brarivel.vivaticket.R;

import java.util.List;

public class RicercheSalvateListAdapter extends ArrayAdapter<Preferenze>{

    private LayoutInflater inflater;
    private int resource;

    /**
     * The resource id serves both the base class and this adapter's own inflation.
     */
    public RicercheSalvateListAdapter(Context context, int resource, List<Preferenze> data) {
        super(context, resource, data);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Preferenze item = getItem(position);

        if (convertView == null) {
            // Inflating with the parent but not attaching gives the row the parent's layout
            // params.
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.userPreferecesName = (TextView) convertView.findViewById(R.id.userPreferecesName);
            holder.descrizioneRicercaSalvata = (TextView) convertView.findViewById(R.id.descrizioneRicercaSalvata);
            holder.preferenzeImageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
            // Only rows created here carry a holder, which the else branch relies on.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.userPreferecesName.setText(item.userPreferecesName);
        holder.descrizioneRicercaSalvata.setText(item.toString());
        // Hidden on every bind, so recycled rows never show the date or the image.
        holder.dateTextView.setVisibility(View.GONE);
        holder.preferenzeImageView.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Caches the four child views of one row.
     */
    private static class ViewHolder {
        TextView userPreferecesName;
        TextView descrizioneRicercaSalvata;
        ImageView preferenzeImageView;
        TextView dateTextView;
    }
}
