/*
 * Pairs a display name with a selected value that stays null until it is set. The name is given
 * directly or as a string resource id, which is resolved through the application context.
 */
package com.brarivel.vivaticket.utilities;

import com.brarivel.vivaticket.VivaTicketApplication;

public class SearchSelection {
	private String name;
	private String selectedValue;

	public SearchSelection(String name) {
		super();
		this.name = name;
	}
	
	public SearchSelection(int resourceId) {
		this(VivaTicketApplication.getAppContext()
				.getResources().getString(resourceId));
	}

	public String getSelectedValue() {
		return selectedValue;
	}

	public void setSelectedValue(String selection) {
		this.selectedValue = selection;
	}

	public String getName() {
		return name;
	}
}
