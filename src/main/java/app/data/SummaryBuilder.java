/*
 * Turns a string of selected reservation entries into a list of SummaryRow. There is one row per
 * entry that has stored values, plus a final total row whose name is sentinelKey. The price comes
 * from the entry unless it is -1, in which case it comes from the stored usable-price column.
 * Package minutes are summed for the total row. A currency suffix comes from the first token of a
 * preference value.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import model.ReservationRecord;

public class SummaryBuilder {
	/**
	 * Marks the trailing total row by its name, so consumers can tell it apart from item rows.
	 */
	public final String sentinelKey = "S00R00U00N";

	private void processRows(ArrayList rowArray) {
		for (Iterator iter = rowArray.iterator(); iter.hasNext(); ) {
			SummaryRow row = (SummaryRow) iter.next();
		}
	}

	public ArrayList buildSummaryRows(Context ctx, BackupDatabaseHelper criteria, String selectedIds) {

		ArrayList rowArray = new ArrayList();
		boolean nonemptyCoupon = false;
		ContentValues row;
		long    totalBillableMinutes = 0;
		double  netTotal = 0.0;
		String GLEE = ConfigStore.lookupValue(ctx, ctx.getString(R.string.pref_key_desk_bell)).trim();
		// Splits on commas and spaces and keeps the first token. For example, "EUR, x" yields "
		// EUR". An empty value leaves just the leading space.
		String currency = " " + (GLEE.split("[,\\ ]"))[0];

		 for(ReservationRecord rsvpID : RecordLoader.parseEntries(selectedIds)){
			row = RecordStore.loadValues(rsvpID.getId(), ctx, criteria);//reservationID

			// Entries with no stored values are skipped entirely. If none have values, no total
			// row is added and the list is empty.
			if ((row != null) && (row.size() > 0)) {
				nonemptyCoupon = true;
				double price = rsvpID.getAmount() != -1 ? rsvpID.getAmount() : row.getAsDouble(ctx.getString(R.string.col_name_usable_price));
				int pkgTime = row.getAsInteger(ctx.getString(R.string.col_name_package_time));
				
				netTotal += price;
				totalBillableMinutes += pkgTime;

				String dur = TimeFormat.formatDuration(ctx, row.getAsInteger(ctx.getString(R.string.col_name_package_time)));
				// Item rows carry amount 0, count 1 and the reservation id. The price is
				// concatenated as a double, so 25 shows as "25.0", with two spaces before the
				// currency.
				rowArray.add(new SummaryRow(row.getAsString(ctx.getString(R.string.col_name_name)), 
					dur + " / "+ price + " " + currency,
					0, rsvpID.getId(), 1));
			}
		}//for()

		//add a final summary row
		if (nonemptyCoupon) {	
			String dur = TimeFormat.formatDuration(ctx, (int) totalBillableMinutes);
			// The total shows two decimals only when it has a fraction. For example, 25.0 prints
			// "25" and 25.5 prints "25.50".
			String total = dur + " / "+ String.format((netTotal % 1 != 0)? "%.2f": "%.0f", netTotal)+currency;
			// The total row carries the real net total as its amount and -1 as its id.
			rowArray.add(new SummaryRow(sentinelKey, total, netTotal, -1, 1));
		}

		processRows(rowArray);
		return rowArray;
	}//buildSummaryRows

}//Summary Builder
