/*
 * Returns a formatter for the device's default locale that always uses euros. Separators and
 * symbol placement follow the locale.
 */
package com.brarivel.vivaticket.utilities;

import java.text.NumberFormat;
import java.util.Currency;

public class LocalizedEuroCurrencyFormatter {
	public static NumberFormat getLocalizedEuroCurrencyFormatter() {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		nf.setCurrency(Currency.getInstance("EUR"));
		return nf;
	}
}
