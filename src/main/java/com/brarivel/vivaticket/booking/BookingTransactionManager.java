/*
 * Saves a booking transaction as a row through the content provider, and later changes its status
 * or buyer details. The two public insert methods differ only in where they find city, location
 * name, title, date-time and location code. One reads them from a single perform row; the other
 * reads them from a title row plus a show row. Both then call a shared private step that adds the
 * acquisition time, the booking reference and the TransactionInternal status, and totals the
 * seats. Every query, insert and update goes through the application context's ContentResolver,
 * and an SQLException turns into a null Uri or false.
 */
package com.brarivel.vivaticket.booking;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.brarivel.vivaticket.VivaTicketApplication;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.webservice.tickets.BookingTransaction;
import com.brarivel.vivaticket.webservice.tickets.Seat;
import com.brarivel.vivaticket.webservice.tickets.TicketReduction;
import com.brarivel.vivaticket.webservice.tickets.TransactionStatus;
import com.brarivel.vivaticket.webservice.tickets.UserInfo;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

public class BookingTransactionManager
{
	private BookingTransactionManager()
	{
	}

	/**
	 * If the perform query returns no row, these five columns are left out and the insert goes
	 * ahead with the transaction fields alone.
	 */
	public static Uri insertBookingTransactionFromPerform(BookingTransaction bookingTransaction, Uri peformIdentifierUri)
	{
		ContentValues transactionCV = new ContentValues();
		ContentResolver contentResolver = VivaTicketApplication.getAppContext().getContentResolver();

		Cursor performCursor = contentResolver.query(peformIdentifierUri, null, null, null, null);
		if (performCursor.moveToFirst())
		{
			transactionCV.put("city", performCursor.getString(performCursor
					.getColumnIndex("city")));
			transactionCV.put("locationname", performCursor.getString(performCursor
					.getColumnIndex("locationname")));
			transactionCV.put("title", performCursor.getString(performCursor
					.getColumnIndex("title")));
			// The perform row names this column "showdatetime", but it is stored under the
			// transaction's "datetime" column.
			transactionCV.put("datetime", performCursor.getLong(performCursor
					.getColumnIndex("showdatetime")));
			transactionCV.put("locationcode", performCursor.getString(performCursor
					.getColumnIndex("locationcode")));
		}
		performCursor.close();

		return insertBookingTransactionFrom(transactionCV, bookingTransaction);
	}

	/**
	 * Title fields come from titleUri and schedule fields from showUri; either cursor being empty
	 * leaves its own columns unset.
	 */
	public static Uri insertBookingTransactionFromTitle(BookingTransaction bookingTransaction, Uri showUri, Uri titleUri)
	{
		ContentValues transactionCV = new ContentValues();
		ContentResolver contentResolver = VivaTicketApplication.getAppContext().getContentResolver();

		Cursor titleCursor = contentResolver.query(titleUri, null, null, null, null);
		if (titleCursor.moveToFirst())
		{
			transactionCV.put("city", titleCursor.getString(titleCursor.getColumnIndex("city")));
			transactionCV.put("locationname", titleCursor.getString(titleCursor
					.getColumnIndex("locationname")));
			transactionCV.put("title", titleCursor.getString(titleCursor.getColumnIndex("title")));
		}
		titleCursor.close();

		Cursor showCursor = contentResolver.query(showUri, null, null, null, null);
		if (showCursor.moveToFirst())
		{
			transactionCV.put("datetime", showCursor.getLong(showCursor.getColumnIndex("datetime")));
			transactionCV.put("locationcode", showCursor.getString(showCursor
					.getColumnIndex("locationcode")));
		}
		showCursor.close();

		return insertBookingTransactionFrom(transactionCV, bookingTransaction);
	}

	/**
	 * Expects the transaction's seat list and each seat's reduction to be non-null, since both are
	 * dereferenced without checks.
	 */
	private static Uri insertBookingTransactionFrom(ContentValues transactionCV, BookingTransaction bookingTransaction)
	{
		transactionCV.put("dateacquired", System.currentTimeMillis());
		transactionCV.put("transactionreference", bookingTransaction.getBookingReference());
		transactionCV.put("status", TransactionStatus.TransactionInternal.toString());

		List<Seat> seats = bookingTransaction.getSeats();
		Iterator<Seat> it = seats.iterator();

		StringBuilder sb = new StringBuilder();
		BigDecimal amountPresale = BigDecimal.ZERO;
		BigDecimal amountCommission = BigDecimal.ZERO;
		BigDecimal amountTicket = BigDecimal.ZERO;
		int ticketCount = 0;

		while (it.hasNext())
		{
			Seat seat = it.next();
			// The newline goes only between descriptions, so seats "A1" and "A2" give "A1\nA2"
			// with no trailing break.
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(seat.getDescription());

			TicketReduction ticketReduction = seat.getReduction();
			// BigDecimal adds exactly, so 10.50 plus 2.00 gives 12.50, with no rounding.
			amountPresale = amountPresale.add(ticketReduction.getPresale());
			amountTicket = amountTicket.add(ticketReduction.getPrice());
			amountCommission = amountCommission.add(ticketReduction.getCommissionAndTaxes());
			ticketCount++;
		}

		// With no seats the count is 0, each amount is stored as "0" and the details are an empty
		// string.
		transactionCV.put("ticketsnumber", ticketCount);
		// Amounts are stored as BigDecimal.toString() text, which keeps the scale, rather than as
		// floating-point numbers.
		transactionCV.put("commissionamount", amountCommission.toString());
		transactionCV.put("presaleamount", amountPresale.toString());
		transactionCV.put("ticketprice", amountTicket.toString());
		transactionCV.put("ticketsdetails", sb.toString());

		ContentResolver cr = VivaTicketApplication.getAppContext().getContentResolver();
		Uri rv = null;

		try
		{
			// Returns the new row's Uri; if the insert throws SQLException, rv stays null.
			rv = cr.insert(DatabaseMetaData.BookingTransactionTableMetadata.ContentUri, transactionCV);
		}
		catch (SQLException e)
		{
		}

		return rv;
	}

	public static boolean updateBookingTransactionStatus(Uri bookingTransactionUri, TransactionStatus status)
	{
		ContentValues cv = new ContentValues();

		cv.put("status", status.toString());
		ContentResolver cr = VivaTicketApplication.getAppContext().getContentResolver();
		boolean rv = false;

		try
		{
			int updatedRecords = cr.update(bookingTransactionUri, cv, null, null);
			// True only when exactly one row changed; a Uri matching no row, or several rows,
			// returns false.
			rv = (updatedRecords == 1);
		}
		catch (SQLException ex)
		{
		}

		return rv;
	}

	public static boolean updateBookingTransactionUserInfo(Uri bookingTransactionUri, UserInfo buyerUserInfo)
	{
		ContentValues cv = new ContentValues();

		// All four buyer columns are written together, so each one is overwritten even when only
		// some details changed.
		cv.put("buyerfirstname", buyerUserInfo.getFirstName());
		cv.put("buyerlastname", buyerUserInfo.getLastName());
		cv.put("buyermail", buyerUserInfo.getMail());
		cv.put("buyertelephone", buyerUserInfo.getTelephone());

		ContentResolver cr = VivaTicketApplication.getAppContext().getContentResolver();
		boolean rv = false;

		try
		{
			int updatedRecords = cr.update(bookingTransactionUri, cv, null, null);
			// Uses the same success rule as the status update: exactly one updated row, with
			// SQLException giving false.
			rv = (updatedRecords == 1);
		}
		catch (SQLException ex)
		{
		}

		return rv;
	}
}
