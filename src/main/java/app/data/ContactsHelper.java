/*
 * Reads, creates, matches, updates and deletes entries in the Android contacts provider, and lists
 * device contacts not yet linked to the app's own records. Reads query the Data or Contacts tables
 * through the Activity's ContentResolver. Writes are gathered as ContentProviderOperation lists
 * and sent in one applyBatch call, and any failure there is caught and either printed or ignored.
 * insertContact first asks findContactId for a match, and only when there is none does it insert a
 * raw contact with its data rows. It then maps the new raw id to a contact id through
 * findContactIdByRawId. Display names are written as last name, a space, then first name, the same
 * form findContactId compares.
 */
package app.data;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ContactsHelper {

	/**
	 * Builds a single delete on the RawContacts table that matches rows by their CONTACT_ID column
	 * against the given number, so every raw contact under that aggregate id is removed.
	 * Exceptions from applyBatch are printed and not reported to the caller.
	 */
	public static void deleteContact(Activity act, int rawContactId) {

		final ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();

		String[] selectArgs = new String[] { rawContactId + "" };

		/* Delete raw contact */

		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newDelete(ContactsContract.RawContacts.CONTENT_URI)
				.withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?",
						selectArgs);
		cpo.add(builder.build());

		/* Execute */
		try {
			act.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					cpo);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Gathers one contact's name, phone, email and street into ContentValues under the keys fn,
	 * nm, tn, em and ad. Each kind comes from its own Data query filtered by contact id and MIME
	 * type, and only the first row returned is used. So a contact with several numbers yields
	 * whichever one the provider lists first. A kind with no row, or a null cursor, leaves that
	 * value as an empty string.
	 */
	public static ContentValues getContactValues(Activity act, int cxn) {

		ArrayList<String> names = new ArrayList<String>();

		final String cxString = (new StringBuilder()).append("").append(cxn)
				.toString();
		ContentValues values = new ContentValues();

		/* get name */

		Cursor cursor = (act.getContentResolver()).query(
				ContactsContract.Data.CONTENT_URI, new String[] { Data._ID,
						Data.DATA1 },
				Data.CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + "='"
						+ StructuredName.CONTENT_ITEM_TYPE + "'",
				new String[] { String.valueOf(cxn) }, null);
		String fullname = "";
		if (cursor != null) {
			if (cursor.moveToNext())
				fullname = cursor.getString(cursor
						.getColumnIndex(Data.DATA1));
		}
		if (cursor != null)
			cursor.close();

		/* get primary phone */

		cursor = (act.getContentResolver())
				.query(ContactsContract.Data.CONTENT_URI, new String[] {
						Data._ID, Data.DATA1 }, Data.CONTACT_ID + "=?" + " AND "
						+ Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'",
						new String[] { String.valueOf(cxn) }, null);
		String tel = "";
		if (cursor != null) {
			if (cursor.moveToNext())
				tel = cursor.getString(cursor
						.getColumnIndex(Data.DATA1));
		}
		if (cursor != null)
			cursor.close();

		/* get primary email */

		cursor = (act.getContentResolver())
				.query(ContactsContract.Data.CONTENT_URI, new String[] {
						Data._ID, Data.DATA1 }, Data.CONTACT_ID + "=?" + " AND "
						+ Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'",
						new String[] { String.valueOf(cxn) }, null);
		String email = "";
		if (cursor != null) {
			if (cursor.moveToNext())
				email = cursor.getString(cursor
						.getColumnIndex(Data.DATA1));
		}
		if (cursor != null)
			cursor.close();

		/* get address */

		cursor = (act.getContentResolver())
				.query(ContactsContract.Data.CONTENT_URI, new String[] {
						Data._ID, Data.DATA4 }, Data.CONTACT_ID + "=?" + " AND "
						+ Data.MIMETYPE + "='"
						+ StructuredPostal.CONTENT_ITEM_TYPE + "'",
						new String[] { String.valueOf(cxn) }, null);
		// Postal data is read from DATA4, the StructuredPostal.STREET column that insertContact
		// and updateContact write, rather than DATA1.
		String address = "";
		if (cursor != null) {
			if (cursor.moveToNext())
				address = cursor.getString(cursor
						.getColumnIndex(Data.DATA4));
		}
		if (cursor != null)
			cursor.close();

		/* prepare name */

		String first_name = "";
		// Splits on single spaces or tabs; the first part goes to fn and the rest are rejoined
		// with spaces into nm. For example, "Smith Anna Maria" gives fn "Smith" and nm "Anna
		// Maria". Names written by this class put the last name first, so for them fn holds the
		// value that was passed as last.
		String[] name_parts = fullname.split("[ \t]");
		String other_names = "";

		for (int i = 0; i < name_parts.length; i++) {
			if (i == 0)
				first_name = name_parts[i];
			else {
				if (other_names.length() > 0)
					other_names += " ";
				other_names += name_parts[i];
			}
		}

		values.put("fn", first_name);
		values.put("nm", other_names);
		values.put("tn", tel);
		values.put("em", email);
		values.put("ad", address);

		if (cursor != null)
			cursor.close();

		return values;
	}

	/**
	 * Returns every device contact whose id is absent from the numbers given by
	 * EventQuery.getPositiveValues, formatted as display name, " cxn:" and the contact id. Because
	 * the name leads each string, the final sort orders mainly by display name. An exception
	 * anywhere in the scan is swallowed, and whatever entries were collected up to then are
	 * returned, possibly none.
	 */
	public static String[] getUnlinkedContactNames(Activity act, BackupDatabaseHelper dbHelper) {
		ArrayList<String> res = new ArrayList<String>();

		int[] cxns = EventQuery.getPositiveValues(act, dbHelper);

		try {
			Cursor cursor = act.getContentResolver().query(
					Contacts.CONTENT_URI, null, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String contactId = cursor.getString(cursor
							.getColumnIndex(BaseColumns._ID));
					String name = cursor.getString(cursor
							.getColumnIndex(Contacts.DISPLAY_NAME));

					boolean b_linked = false;
					for (int cxnumber : cxns) {
						if (Integer.parseInt(contactId) == cxnumber) {
							b_linked = true;
							break;
						}
					}

					if (b_linked)
						continue;

					res.add(name + " cxn:" + contactId);
				}
			}
			if (cursor != null)
				cursor.close();

		} catch (Exception E) {
		}

		String[] results = new String[res.size()];
		for (int i = 0; i < res.size(); i++)
			results[i] = res.get(i);

		Arrays.sort(results);

		return results;

	}

	/**
	 * Maps a raw contact id to its aggregate contact id by reading every Data row and returning
	 * the contact_id of the first row whose raw_contact_id matches. Returns -1 when the cursor is
	 * null, when no row matches, or when every matching row has a null contact_id.
	 */
	private static int findContactIdByRawId(Activity act, int ethalon_id) {
		Cursor cursor = act.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				null, null, null, null);
		if (cursor == null)
			return -1;

		int result = -1;
		for (int i = 0; i < cursor.getCount(); i++) {
			if (cursor.moveToNext()) {
				if (cursor.getString(cursor.getColumnIndex("contact_id")) != null) {
					if (cursor.getInt(cursor.getColumnIndex("raw_contact_id")) == ethalon_id) {
						result = cursor.getInt(cursor
								.getColumnIndex("contact_id"));
						break;
					}
				}
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns the contact id for the given name and phone, creating the contact when findContactId
	 * finds none. A new contact gets one structured name row, one mobile phone row, one email row
	 * and one postal street row, all sent in a single batch. Returns -1 when the batch fails or
	 * its result cannot be parsed.
	 */
	public static int insertContact(Activity act, String last,
			String first, String contact, String mail, String address) {

		int existingId = ContactsHelper.findContactId(last, first,
				contact, act);
		if (existingId != -1)
			return existingId;

		final ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();

		/* insert the row */

		int previousIndex = cpo.size();
		// This raw contact insert sits at index previousIndex, which is 0 because the list is
		// empty. Each data insert below passes that index to withValueBackReference, so the
		// provider fills RAW_CONTACT_ID with the id created at apply time. A null account type and
		// name leave the contact without an account, and disabled aggregation keeps the provider
		// from merging it into other contacts.
		cpo.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.withValue(RawContacts.AGGREGATION_MODE,
						RawContacts.AGGREGATION_MODE_DISABLED).build());

		/* first and last names */

		cpo.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID,
						previousIndex)
				.withValue(Data.MIMETYPE,
						StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, last + " " + first)
				.build());

		/* telephone number */

		cpo.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID,
						previousIndex)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, contact)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());

		/* email */
		cpo.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(Email.RAW_CONTACT_ID, previousIndex)
				.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
				.withValue(Email.DATA1, mail).build());

		/* address */
		cpo.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(StructuredPostal.RAW_CONTACT_ID,
						previousIndex)
				.withValue(Data.MIMETYPE,
						StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(StructuredPostal.STREET, address)
				.build());

		/* execute */
		int contactId = -1;
		try {
			final ContentProviderResult[] results = act
					.getContentResolver().applyBatch(
							ContactsContract.AUTHORITY, cpo);
			// results[0] answers the raw contact insert; its URI ends with the new raw id, so a
			// URI ending in /57 yields 57.
			Uri rawContactUri = results[0].uri;
			int lastslsh = rawContactUri.toString().lastIndexOf("/");
			contactId = Integer.parseInt((String) rawContactUri.toString()
					.subSequence(lastslsh + 1, rawContactUri.toString()
							.length()));
		} catch (Exception e) {
		}

		// A positive raw id is translated to the aggregate contact id; otherwise the -1 left by a
		// failed batch or parse is returned.
		return contactId > 0 ? ContactsHelper.findContactIdByRawId(act,
				contactId) : contactId;

	}

	/**
	 * Scans phone rows in display-name order and returns the contact id of the first row whose
	 * display name equals trimmed last, a space, trimmed first, and whose number matches contact.
	 * Returns -1 if no row qualifies. The number counts as matching when contact is null or empty,
	 * when the row has no number, or when both give the same toCallerIDMinMatch key, so formatting
	 * differences are ignored.
	 */
	public static int findContactId(String last, String first,
			String contact, Context act) {
		final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
		final String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
		final String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
		final String _ID = ContactsContract.CommonDataKinds.Phone._ID;
		String[] colsproj = { _ID, CONTACT_ID, DISPLAY_NAME, NUMBER, };

		Cursor cursor = act.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, colsproj,
				null, null, DISPLAY_NAME);

		String clim_name = last.trim() + " " + first.trim();

		int id = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// Rows without a display name are skipped; continue inside a do-while jumps to
					// the moveToNext condition.
					if (cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)) == null)
						continue;

					int c = 0;

					boolean b_num = true;
					if (contact != null)
						if (!contact.isEmpty()) {
							if (cursor.getString(cursor.getColumnIndex(NUMBER)) != null) {
								if (!PhoneNumberUtils.toCallerIDMinMatch(contact)
										.equals(PhoneNumberUtils.toCallerIDMinMatch(cursor
												.getString(cursor.getColumnIndex(NUMBER))))) {
									b_num = false;
								}
							}

						}

					if (b_num)
						c++;

					if (cursor.getString(cursor.getColumnIndex(DISPLAY_NAME))
							.equals(clim_name))
						c++;

					// c reaches 2 only when both the number test and the exact, case-sensitive
					// name test pass.
					if (c == 2) {
						id = cursor.getInt(cursor.getColumnIndex(CONTACT_ID));
						break;
					}
				} while (cursor.moveToNext());

			}
		}
		if (cursor != null)
			cursor.close();
		return id;
	}

	/**
	 * Rewrites the name, phone, email and street of contact cxid in one batch, each as an update
	 * of the Data rows with that contact id and MIME type. Every row of a kind is changed, so all
	 * phone rows of the contact get the same number. A kind with no existing row is not created.
	 * Errors from applyBatch are only printed.
	 */
	public static void updateContact(Activity act, int cxid, String last,
			String first, String contact, String mail,
			String address) {

		final ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();

		/* update first and last names */

		String where = ContactsContract.Data.CONTACT_ID + "=?" + " AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] params = new String[] { cxid + "",
				StructuredName.CONTENT_ITEM_TYPE };
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, params)
				.withValue(StructuredName.DISPLAY_NAME, last + " " + first);

		cpo.add(builder.build());

		/* update telephone number */

		where = ContactsContract.Data.CONTACT_ID + "=?" + " AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		params = new String[] { cxid + "", Phone.CONTENT_ITEM_TYPE };

		builder = ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, params).withValue(Phone.NUMBER, contact);
		// DATA2 is the type column of phone, email and postal rows; 0 is the custom type value.
		builder.withValue(Data.DATA2, 0);
		cpo.add(builder.build());

		/* email */

		where = ContactsContract.Data.CONTACT_ID + "=?" + " AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		params = new String[] { cxid + "", Email.CONTENT_ITEM_TYPE };

		cpo.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, params).withValue(Email.DATA1, mail)
				.withValue(Data.DATA2, 0).build());

		/* address */

		where = ContactsContract.Data.CONTACT_ID + "=?" + " AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		params = new String[] { cxid + "", StructuredPostal.CONTENT_ITEM_TYPE };

		cpo.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, params)
				.withValue(StructuredPostal.STREET, address)
				.withValue(Data.DATA2, 0).build());

		/* execute */
		try {
			act.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					cpo);

		} catch (Exception e) {
			e.printStackTrace();
		}

		ContactsHelper.findContactIdByRawId(act, cxid);

	}

}
