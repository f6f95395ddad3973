/*
 * Binds receipt rows from a cursor into list rows, each showing a title line, amount, time and, at
 * the first row of each day, a date header. newView inflates a row and stores its text views in a
 * ViewHolder tag, and bindView fills them for the cursor's current position. headerCache keeps
 * each bound row's header label by position so bindView can compare it with the row before. The
 * cache is resized to the cursor's count at construction and on every changeCursor.
 */
package com.sytevel.mpayment.qr.androidapp.ui.receipts;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.LocaleFormatter;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReceiptCursorAdapter extends CursorAdapter {

	/**
	 * Both calendars are fixed when the adapter is built, so "today" and "yesterday" mean the days
	 * around construction time.
	 */
	private Calendar todayCal;
	private Calendar yesterdayCal;
	/**
	 * One header label per cursor position; a null slot means that row has not been bound since
	 * the last cursor change.
	 */
	private CharSequence[] headerCache = null;
	/**
	 * Value of the isReceived column that marks an outgoing P2P payment; any other value is
	 * treated as incoming.
	 */
	private static final int OUTGOING_P2P = 0;
	
	public ReceiptCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		// The cursor passed in must be non-null, since its count sizes the header cache.
		headerCache = new CharSequence[c.getCount()];
		todayCal = GregorianCalendar.getInstance();
		yesterdayCal = GregorianCalendar.getInstance();
		yesterdayCal.add(GregorianCalendar.DAY_OF_YEAR, -1);
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		// Resized before the superclass swaps cursors, so binds against the new cursor index an
		// array of the new length and never see labels left over from the old one.
		headerCache = new CharSequence[cursor.getCount()];
		super.changeCursor(cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder viewHolder = (ViewHolder) view.getTag();

		// Position indexes headerCache and decides whether this is the first row.
		final int position = cursor.getPosition();
		String invoiceReference = cursor.getString(cursor.getColumnIndexOrThrow("invoice_reference"));
		if(invoiceReference != null && invoiceReference.startsWith("P2P")) {
			String payerName = cursor.getString(cursor.getColumnIndexOrThrow("payer_name"));
			String receiverName = cursor.getString(cursor.getColumnIndexOrThrow("receiver_name"));
			String issuerName = cursor.getString(cursor.getColumnIndexOrThrow("issuer_name"));
			int p2pStatus = cursor.getInt(cursor.getColumnIndexOrThrow("isReceived"));
			
			StringBuffer sb = new StringBuffer();
			// For example, isReceived 0 gives "<recipient label>: receiverName", while 1 gives
			// "<from label>: payerName".
			if (p2pStatus == OUTGOING_P2P) { // outgoing
				sb.append(context.getText(R.string.p2p_recipient_label)).append(": ").append(receiverName);
			} else { // incoming
				sb.append(context.getText(R.string.android_from)).append(": ");
				// An empty or null payer name falls back to the issuer name; if both are null only
				// the "from" label is shown.
				if (payerName != null && !payerName.equals(""))
					sb.append(payerName);
				else if (issuerName != null) // if payer name is missing, show the issuer name
					sb.append(issuerName);
			}
			viewHolder.textView.setText(sb.toString());
			
		} else {
			final String issuerName = cursor.getString(cursor.getColumnIndexOrThrow("issuer_name"));
			viewHolder.textView.setText(issuerName);
		}

		final String amount = cursor.getString(cursor.getColumnIndexOrThrow("amount_value"));
		final String currencyCode = cursor.getString(cursor.getColumnIndexOrThrow("amount_currency"));
		final Long paymentDate = cursor.getLong(cursor.getColumnIndexOrThrow("payment_date"));
		
		viewHolder.amountView.setText(LocaleFormatter.getInstance().formatDisplayAmount(amount, currencyCode));
		viewHolder.dateView.setText(LocaleFormatter.getInstance().formatTime(paymentDate));

		// Stored before the comparison below, which reads this slot and the one before it.
		headerCache[position] = getHeaderDate(paymentDate);
		
		boolean displayHeader = false;
		// The first row always starts a group, so it always shows its header.
		if (position == 0) {
			
			displayHeader = true;
			
		} else {
			
			// This comparison reads the entry for the row before, which is set only if that row
			// has been bound since the last cursor change. An unbound previous slot is filled here
			// from the row before, and the cursor is moved back to this row.
			if (headerCache[position - 1] == null && cursor.moveToPrevious()) {
				headerCache[position - 1] = getHeaderDate(cursor.getLong(cursor.getColumnIndexOrThrow("payment_date")));
				cursor.moveToNext();
			}
			// For example, rows 0 and 1 both paid today share the "today" label, so row 1 hides
			// its header; row 2 paid yesterday differs and shows the "yesterday" header.
			if (!headerCache[position].equals(headerCache[position - 1])) {
				displayHeader = true;
			}
		}
		
		if (displayHeader) {
				
			viewHolder.headerView.setText(headerCache[position]);
			viewHolder.headerView.setVisibility(View.VISIBLE);
		} else {

			// Recycled rows may still show a header from an earlier bind, so it is hidden
			// explicitly.
			viewHolder.headerView.setVisibility(View.GONE);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		
		final View view = inflater.inflate(R.layout.receipt_list_row_item, parent, false);
		
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
		
		final ViewHolder holder = new ViewHolder();

		holder.textView = (TextView) view.findViewById(R.id.receipt_list_item);
		holder.headerView = (TextView) view.findViewById(R.id.receipt_list_header);
		holder.dateView = (TextView) view.findViewById(R.id.receipt_list_date);
		holder.amountView = (TextView) view.findViewById(R.id.receipt_list_amount);
		
		ThemeManager.getInstance().apply(holder.dateView, ThemeManager.THEME_STYLE_THIN_FONT);
		// Hidden by default; bindView shows it only where a new day begins.
		holder.headerView.setVisibility(View.GONE);
		
		view.setTag(holder);
		return view;
	}

	/**
	 * Compares year and day of year in the default time zone; a payment at 23:30 yesterday gets
	 * the "yesterday" label, while one from two days back falls through to the formatted date.
	 */
	private CharSequence getHeaderDate(final long paymentDateInLong) {
		CharSequence returnDate = null;
		Calendar paymentDate = GregorianCalendar.getInstance();
		paymentDate.setTimeInMillis(paymentDateInLong);
		
		// check year and day of year
		if(paymentDate.get(GregorianCalendar.YEAR) == todayCal.get(GregorianCalendar.YEAR) && paymentDate.get(GregorianCalendar.DAY_OF_YEAR) == todayCal.get(GregorianCalendar.DAY_OF_YEAR)){
			returnDate = LocaleFormatter.getInstance().getTodayString();
		} else if(paymentDate.get(GregorianCalendar.YEAR) == yesterdayCal.get(GregorianCalendar.YEAR) && paymentDate.get(GregorianCalendar.DAY_OF_YEAR) == yesterdayCal.get(GregorianCalendar.DAY_OF_YEAR)){
			returnDate = LocaleFormatter.getInstance().getYesterdayString();
		} else {
			returnDate = LocaleFormatter.getInstance().formatDate(paymentDateInLong);
		}
		return returnDate;
	}
	
	/**
	 * Closes the adapter's current cursor if it has one; it does not detach the cursor from the
	 * adapter.
	 */
	public void closeCursor() {
		Cursor cursor = getCursor();
		if (cursor != null)
			cursor.close();
	}
	
	static class ViewHolder {
		TextView textView;
		TextView headerView;
		TextView dateView;
		TextView amountView;
		
	}

}
