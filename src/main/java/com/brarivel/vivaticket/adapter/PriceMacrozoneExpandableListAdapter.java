/*
 * Feeds an expandable list with one group per price macrozone, followed by one extra group that
 * shows a running euro total. A macrozone group's children are the reductions of all its zones,
 * flattened in zone order. getZoneAndReductionIndexesFromChildPositionPosition maps a flat child
 * position back to a zone index and a reduction index, and getPriceZone, getReduction, getChildId
 * and getChildView all depend on that mapping. setPriceMacrozones replaces the groups and
 * addToTicketsTotal grows the total; both notify the list so rows are redrawn. Screen width is
 * read once, in the constructor, and sizes the name column of child rows.
 */
package com.brarivel.vivaticket.adapter;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.brarivel.vivaticket.R;
import com.brarivel.vivaticket.VivaTicketApplication;
import com.brarivel.vivaticket.utilities.LocalizedEuroCurrencyFormatter;
import com.brarivel.vivaticket.webservice.tickets.PriceMacrozone;
import com.brarivel.vivaticket.webservice.tickets.PriceZone;
import com.brarivel.vivaticket.webservice.tickets.TicketReduction;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PriceMacrozoneExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Slots of the two-element array returned by the index-mapping helper: the zone index goes
	 * first and the reduction index second.
	 */
	private static final int ArrayIndexZone = 0;
	private static final int ArrayIndexReduction = 1;

	/**
	 * Id for the trailing total group, which has no macrozone code; it is also used for children
	 * that have no reduction.
	 */
	private static final int TotalGroupId = -1;

	
	private List<PriceMacrozone> priceMacrozones;
	/**
	 * Sum shown in the total group; it starts at zero and changes only through addToTicketsTotal.
	 */
	private BigDecimal ticketsTotal;
	
	/**
	 * Default display width in pixels, taken at construction; half of it becomes the name column
	 * width in child rows.
	 */
	private int screenWidth;

	public PriceMacrozoneExpandableListAdapter() {

		priceMacrozones = new ArrayList<PriceMacrozone>();
		ticketsTotal = BigDecimal.ZERO;
		

		// The application context is used here, so the adapter needs no Context argument.
		WindowManager wm = (WindowManager) VivaTicketApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display mainDisplay = wm.getDefaultDisplay();
		screenWidth = mainDisplay.getWidth();

	}

	public void setPriceMacrozones(List<PriceMacrozone> priceMacrozones) {
		this.priceMacrozones = priceMacrozones;
		// Notifying makes the list ask again for the group count and views, including the total
		// row.
		this.notifyDataSetChanged();
	}

	public void addToTicketsTotal( BigDecimal amount){
		// BigDecimal.add returns a new value, so the field is reassigned; a null amount throws
		// NullPointerException.
		this.ticketsTotal = this.ticketsTotal.add(amount);
		this.notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		// The one extra position is the total row, so three macrozones give four groups, with
		// position 3 as the total.
		return priceMacrozones.size() + 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getPriceMacroZone(groupPosition);
	}

	public PriceMacrozone getPriceMacroZone(int groupPosition){
		// Positions at or beyond the list size map to null, and the rest of the adapter uses that
		// null to recognise the total group.
		return groupPosition < priceMacrozones.size() ? priceMacrozones.get(groupPosition) : null;
	}

	@Override
	public long getGroupId(int groupPosition) {

		PriceMacrozone macrozone = getPriceMacroZone(groupPosition);
		// Macrozone codes act as group ids, which hasStableIds reports as stable; the total group
		// gets -1.
		return macrozone!=null? macrozone.getCode():TotalGroupId;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		// The count is the sum of reductions across all zones, e.g. zones with 2 and 3 reductions
		// give 5 children; the total group gets 0.
		PriceMacrozone macro = getPriceMacroZone(groupPosition);
		
		if(macro!=null){
			List<PriceZone> zones = macro.getZones();
			int numberOfChildren = 0;
			for(int i=0,count=zones.size();i<count;++i){
				numberOfChildren += zones.get(i).getReductions().size();
			}
			return numberOfChildren;
		}
		else{
			return 0;
		}
		
	}

	public PriceZone getPriceZone(int groupPosition, int childPosition){
		int[] arrayIndex = getZoneAndReductionIndexesFromChildPositionPosition(groupPosition, childPosition);
		PriceMacrozone macro = getPriceMacroZone(groupPosition);
		// For the total group the index array is null, but macro is also null there, so the array
		// is never read.
		return macro != null? macro.getZones().get(arrayIndex[ArrayIndexZone]):null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		TicketReduction reduction = getReduction(groupPosition, childPosition);
		return reduction!=null? reduction.getCode() : TotalGroupId;
	}

	public TicketReduction getReduction(int groupPosition, int childPosition){
		int[] arrayIndex = getZoneAndReductionIndexesFromChildPositionPosition(groupPosition, childPosition);
		PriceMacrozone macro = getPriceMacroZone(groupPosition);
		// Picks the reduction at the mapped position inside the mapped zone; the total group
		// yields null.
		return macro!=null? macro.getZones().get(arrayIndex[ArrayIndexZone]).getReductions().get(arrayIndex[ArrayIndexReduction]) : null;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getReduction(groupPosition, childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// Macrozone and total groups share one header layout, so any recycled group view can be
		// reused.
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) VivaTicketApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.ticketreduction_macrozoneheader, null);
		}

		PriceMacrozone macrozone = this.getPriceMacroZone(groupPosition);
		TextView macrozoneTextView = (TextView) convertView.findViewById(R.reductionRow.headerMacrozoneNameTextView);

		if(macrozone != null){
			macrozoneTextView.setText(macrozone.getDescription());
		}
		else{
			NumberFormat nf = LocalizedEuroCurrencyFormatter.getLocalizedEuroCurrencyFormatter();
			// The total label is the localized "total" string followed by the sum, converted to
			// double and formatted as euro currency.
			String text = String.format(
					"%s %s", 
					VivaTicketApplication.getAppContext().getResources().getString(R.string.total),
					nf.format(ticketsTotal.doubleValue())
					);

			macrozoneTextView.setText(text);
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Splits the flat child position into a zone index and a reduction index; reduction index
		// 0 marks the first row of a zone.
		int[] dividedIndexes = this.getZoneAndReductionIndexesFromChildPositionPosition(groupPosition, childPosition);

		LayoutInflater inflater = (LayoutInflater) VivaTicketApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		//recupera il macrozone
		PriceMacrozone macrozone = getPriceMacroZone(groupPosition);
		
		//recupera la specifica zona
		PriceZone zone = getPriceZone(groupPosition,childPosition);

		//recupera la specifica riduzione
		TicketReduction reduction = getReduction(groupPosition, childPosition);

		//determina se bisogna aggiungere il nome della zona e il numero di posti disponibili

		boolean isARowWithZoneIndication = dividedIndexes[ArrayIndexReduction] == 0;

		// The Boolean tag records which layout a view was inflated from; a recycled view is reused
		// only when it matches the row kind needed, because only the zone layout has the header
		// views read below.
		boolean convertViewCanBeUsed = convertView !=null && (Boolean)convertView.getTag() == isARowWithZoneIndication;

		//inizializza la riga
		if(! convertViewCanBeUsed){


			if( ! isARowWithZoneIndication){
				convertView = inflater.inflate(R.layout.ticketreduction_reduction, null);
			}else{
				convertView = inflater.inflate(R.layout.ticketreduction_zoneandreduction, null);
			}

			// Every view inflated here is tagged, which is what the reuse check above reads.
			convertView.setTag(new Boolean(isARowWithZoneIndication));
		}

		TextView nameTextView = (TextView) convertView.findViewById(R.reductionRow.nameTextView);
		TextView numberOfTicketsTextView = (TextView) convertView.findViewById(R.reductionRow.numberOfTicketsTextView);
		TextView priceTextView = (TextView) convertView.findViewById(R.reductionRow.reductionPriceTextView);

		nameTextView.setMaxLines(2);
		// The name column is fixed at half the screen width (a shift by one), e.g. 720 px gives
		// 360 px, with at most two lines.
		nameTextView.setMaxWidth(screenWidth >> 1);
		nameTextView.setWidth(screenWidth >> 1);

		nameTextView.setText(reduction.getDescription());
		numberOfTicketsTextView.setText(String.format("%d",reduction.getRequiredTickets()));

		BigDecimal ticketPrice = reduction.getTicketPrice();

		// The formatter is applied to the BigDecimal price directly, unlike the total row, which
		// goes through double.
		priceTextView.setText(LocalizedEuroCurrencyFormatter.getLocalizedEuroCurrencyFormatter().format(ticketPrice));

		if( isARowWithZoneIndication == true){

			TextView zoneNameTextView = (TextView) convertView.findViewById(R.reductionRow.headerZoneNameTextView);
			TextView numberOfPlacesTextView = (TextView) convertView.findViewById(R.reductionRow.headerNumberOfPlacesTextView);
			
			// With a single zone in the macrozone the zone name is blanked, since the macrozone
			// header already identifies it; places available are still shown.
			if(macrozone.getZones().size() <= 1){
				zoneNameTextView.setText(null);
			}else{
				zoneNameTextView.setText(zone.getDescription());
			}
			
			String numberOfPlacesPlaceholder = VivaTicketApplication.getAppContext().getResources().getString(R.string.placesAvailable);
			numberOfPlacesTextView.setText(String.format("%s %d",numberOfPlacesPlaceholder,zone.getPlacesAvailable()));
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		
		// Only children of real macrozone groups are selectable; the total group has no children
		// anyway.
		return groupPosition < priceMacrozones.size();
	}

	/**
	 * Walks the zones, adding up reduction counts until the running count passes childPosition.
	 * Example: zones with 2, 3 and 1 reductions and childPosition 3; after zone 0 the count is 2
	 * (not > 3), after zone 1 it is 5 (> 3), so the zone is 1 and the reduction is 3 - 2 = 1.
	 * Returns null for the total group.
	 */
	private int[] getZoneAndReductionIndexesFromChildPositionPosition(int groupPosition, int childPosition){

		PriceMacrozone macro = getPriceMacroZone(groupPosition);
		
		if(macro!=null){
			List<PriceZone> zones = macro.getZones();

			int[] indexes = new int[2];

			int numReducZonesBefore = 0;	//il numero di riduzioni nelle zone che precedono la zona contenente childPosition
			int zoneCount = zones.size();


			for(indexes[ArrayIndexZone] = 0;indexes[ArrayIndexZone] < zoneCount;++indexes[ArrayIndexZone]){

				//il numero di riduzioni fino alla zona corrente compresa
				int numReducUpToThis = numReducZonesBefore + zones.get(indexes[ArrayIndexZone]).getReductions().size();

				if(numReducUpToThis > childPosition){
					break;
				}
				// Holds the reductions of every zone before the current one, which is subtracted
				// below to get the offset within the zone.
				numReducZonesBefore = numReducUpToThis;
			}
			indexes[ArrayIndexReduction] = childPosition - numReducZonesBefore;

			return indexes;

		}
		else{
			return null;
		}

	}

}
