/*
 * Manages photo pages tied to a record: moving a picked image into the app's photo directory,
 * building and showing thumbnails, opening the full photo, and deleting photo files. Every method
 * that touches files reads the directory from ConfigStore under the key named by R.string.c8 and
 * appends R.string.ph_dir. Each page row from PageQueries holds the bare file name under
 * R.string.ph_fifi, and the thumbnail sits beside it under the same name prefixed with "t".
 * loadThumbnails creates missing thumbnails with decodeScaledBitmap, which samples, scales and
 * EXIF-rotates an image. It then adds ThumbnailView children whose rowId the delete callback uses
 * to find the view to remove.
 */
package app.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gmin.app.reservations.hr2.free.PhotoViewAct;
import gmin.app.reservations.hr2.free.R;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import views.ThumbnailView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class PhotoThumbnails {
	public PhotoThumbnails(Activity activity, BackupDatabaseHelper dbHelper) {
		this.activity = activity;
		this.dbHelper = dbHelper;
	}

	/**
	 * Used for resources, config, view lookups and starting the viewer; dbHelper is only passed on
	 * to PageQueries.
	 */
	Activity activity;
	BackupDatabaseHelper dbHelper;

	/**
	 * decodeScaledBitmap scales uniformly when its scale_mode equals this value and stretches to
	 * both target sides otherwise. loadThumbnails passes this value itself, so thumbnails keep
	 * their aspect ratio unless it is changed.
	 */
	public static int scaleMode = 1;

	/**
	 * Handles a message whose arg1 is R.id.ID_DELETE and whose obj is the page row id as a Long.
	 * It removes the photo and its "t" thumbnail, then the page row, then the matching
	 * ThumbnailView from photocollwrap. An unset photo directory, an unknown page, or an exception
	 * while deleting files stops it before the row is touched.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.arg1) {
			case R.id.ID_DELETE:

				ConfigStore configHelper = new ConfigStore(activity);
				ContentValues configValues = configHelper.readAll(activity);
				String intExtDir = configValues.getAsString(activity
						.getResources().getString(R.string.c8));
				if (intExtDir == null)
					return false;
				if (intExtDir.equals(""))
					return false;

				intExtDir = intExtDir
						+ "/"
						+ activity.getResources().getString(R.string.ph_dir);

				long id = ((Long) msg.obj).longValue();

				ContentValues recvalues = PageQueries.loadPage(id, activity,
						dbHelper);
				if (recvalues == null)
					return false;
				String fileName = recvalues.getAsString(activity.getResources()
						.getString(R.string.ph_fifi));

				try {
					File thumbFile = new File(intExtDir + "/" + fileName);
					thumbFile.delete();

					if (new File(intExtDir + "/t" + fileName).exists())
						new File(intExtDir + "/t" + fileName).delete();
				} catch (Exception e) {
					return false;
				}

				PageQueries.removePage(id, activity, dbHelper);

				/* update thumbnails */
				for (int i = 0; i < ((LinearLayout) activity
						.findViewById(R.id.photocollwrap)).getChildCount(); i++) {
					// Children that are not ThumbnailView are skipped. The loop stops at the first
					// view whose rowId equals the deleted id, since removing a view shifts the
					// later indexes.
					if (((LinearLayout) activity
							.findViewById(R.id.photocollwrap)).getChildAt(i) instanceof ThumbnailView)
						if (((ThumbnailView) ((LinearLayout) activity
								.findViewById(R.id.photocollwrap)).getChildAt(i)).rowId == id) {
							((LinearLayout) activity
									.findViewById(R.id.photocollwrap))
									.removeViewAt(i);
							break;
						}
				}

				// Every path returns false, so the Handler also runs its own handleMessage for
				// this message.
				return false;
			default:
				break;
			}
			return false;
		}

	};

	/**
	 * Picks the largest power of two that keeps the sampled image at least as large as the request
	 * on both sides; options must already hold bounds from an inJustDecodeBounds decode. For
	 * example, 4000x3000 with a 400x300 request has halves of 2000x1500. The loop doubles 1 to 2,
	 * 4 and 8, and stops when 2000/8=250 drops below 400, giving 8 and a 500x375 decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Converts the EXIF orientation tag to degrees for 90, 180 and 270; flipped or unknown
	 * orientations, and any read error, give 0.
	 */
	private static int readExifRotation(String filePath) {
		int rotation = 0;
		try {
			File imageFile = new File(filePath);
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());

			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotation = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotation = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotation = 270;
			} else if (orientation == ExifInterface.ORIENTATION_NORMAL) {
				rotation = 0;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return rotation;
	}

	/**
	 * Decodes a file at reduced size, scales it to width (and to height, depending on scale_mode)
	 * and applies its EXIF rotation. Passing -1 as width skips both sampling and scaling, leaving
	 * only the rotation. Returns null when the file cannot be decoded or every createBitmap
	 * attempt fails.
	 */
	public static Bitmap decodeScaledBitmap(String file_name, int width,
			int height, int scale_mode) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = true;
		// The first pass reads only the image size into options, without allocating pixels.
		options.inJustDecodeBounds = true;
		// RGB_565 uses two bytes per pixel and has no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		BitmapFactory.decodeFile(file_name, options);
		if (width != -1 && width != -1) {
			options.inSampleSize = calculateInSampleSize(options,
					width, height);
		} else {
			options.inSampleSize = 1;
		}
		options.inJustDecodeBounds = false;

		Bitmap rbmp = BitmapFactory.decodeFile(file_name, options);
		if (rbmp == null)
			return null;

		int target_w = rbmp.getWidth();
		int target_h = rbmp.getHeight();
		float scaleWidth = 1, scaleHeight = 1;
		if (width != -1) {

			/* scale to fit mode */
			scaleWidth = ((float) width) / target_w;
			// Uniform mode reuses the width factor, so a 500-pixel-wide decode with width 200
			// scales both sides by 0.4.
			if (scale_mode != scaleMode)
				scaleHeight = ((float) height) / target_h;
			else
				scaleHeight = scaleWidth;

		}
		/* scale and rotate */
		Matrix matrix = new Matrix();
		if (width != -1)
			matrix.postScale(scaleWidth, scaleHeight);

		matrix.postRotate(readExifRotation(file_name));

		/* recreate the new Bitmap */
		Bitmap resizedBitmap = null;
		boolean success = false;
		// Makes up to four attempts; after each exception the source region shrinks to three
		// quarters of its width and height, taken from the top-left corner of the decoded bitmap.
		for (int px = 0; px < 4; px++) {
			try {
				resizedBitmap = Bitmap.createBitmap(rbmp, 0, 0, target_w,
						target_h, matrix, false);
				success = true;
			} catch (Exception e) {
				target_w = (int) (target_w * 0.75);
				target_h = (int) (target_h * 0.75);
			}
			if (success)
				break;
		}

		return resizedBitmap;
	}

	/**
	 * Loads the file into img with Picasso, fitted to the view's size and skipping Picasso's
	 * memory cache on both read and write, so a changed file shows its current content. The
	 * loading indicator is hidden whether loading succeeds or fails.
	 */
	public static void loadImage(Context context, String file_name,
			ImageView img, final View loadingBar) {

		Picasso.with(context)
				.load("file:///" + file_name)
				.fit()
				.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
				.into(img, new Callback() {
					@Override
					public void onSuccess() {

						loadingBar.setVisibility(View.GONE);
					}

					@Override
					public void onError() {

						loadingBar.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Deletes the photo and "t" thumbnail files of every page listed for rowId, leaving the page
	 * rows in the database; a failure on one file is ignored.
	 */
	public static void deletePhotoFiles(long rowId, Activity activity,
			BackupDatabaseHelper dbHelper) {

		ConfigStore configHelper = new ConfigStore(activity);
		ContentValues configValues = configHelper.readAll(activity);
		String intExtDir = configValues.getAsString(activity.getResources()
				.getString(R.string.c8));
		if (intExtDir == null)
			return;
		if (intExtDir.equals(""))
			return;

		intExtDir = intExtDir + "/"
				+ activity.getResources().getString(R.string.ph_dir);

		ArrayList<PendingRecord> pages = PageQueries.listPagesFor(rowId,
				activity, dbHelper);
		if (pages == null)
			return;

		for (Iterator iterator = pages.iterator(); iterator.hasNext();) {
			PendingRecord notice = (PendingRecord) iterator.next();
			ContentValues recvalues = notice.getValues();
			String fileName = recvalues.getAsString(activity.getResources()
					.getString(R.string.ph_fifi));

			File thumbFile = new File(intExtDir + "/" + fileName);
			try {
				thumbFile.delete();
			} catch (Exception e) {
			}

			String thumbPath = intExtDir + "/t" + fileName;
			thumbFile = new File(thumbPath);
			try {
				thumbFile.delete();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Does the same file removal for a single page, where rowId is the page id given to
	 * PageQueries.loadPage; the page row is kept.
	 */
	public static void deletePhotoFile(long rowId, Activity activity,
			BackupDatabaseHelper dbHelper) {

		ConfigStore configHelper = new ConfigStore(activity);
		ContentValues configValues = configHelper.readAll(activity);
		String intExtDir = configValues.getAsString(activity.getResources()
				.getString(R.string.c8));
		if (intExtDir == null)
			return;
		if (intExtDir.equals(""))
			return;

		intExtDir = intExtDir + "/"
				+ activity.getResources().getString(R.string.ph_dir);

		ContentValues recvalues = PageQueries.loadPage(rowId,
				activity, dbHelper);
		if (recvalues == null)
			return;
		String fileName = recvalues.getAsString(activity.getResources()
				.getString(R.string.ph_fifi));

		File thumbFile = new File(intExtDir + "/" + fileName);
		try {
			thumbFile.delete();
		} catch (Exception e) {
		}

		String thumbPath = intExtDir + "/t" + fileName;
		thumbFile = new File(thumbPath);
		try {
			thumbFile.delete();
		} catch (Exception e) {
		}

	}

	/**
	 * Moves the picked file into the photo directory under its own name, then records a page row
	 * for rowId. If the copy fails, no row is inserted and the source file is kept.
	 */
	public void copyPhotoToGallery(Context context, long rowId, String filePath) {
		if (filePath == null)
			return;
		if (filePath.equals(""))
			return;

		String targetDir = "";
		String pickedName = "";
		try {
			File file = new File(filePath);
			pickedName = file.getName();
			targetDir = file.getAbsolutePath().replace(file.getName(), "");
		} catch (Exception e) {
			return;
		}

		ConfigStore configHelper = new ConfigStore(activity);
		ContentValues configValues = configHelper.readAll(activity);
		String intExtDir = configValues.getAsString(activity.getResources()
				.getString(R.string.c8));
		if (intExtDir == null)
			return;
		if (intExtDir.equals(""))
			return;

		intExtDir = intExtDir + "/"
				+ activity.getResources().getString(R.string.ph_dir);

		/* move picture into the photo directory */
		try {
			byte[] buffer = new byte[1024];
			int read;

			File dir = new File(intExtDir);
			if (!dir.exists())
				dir.mkdirs();

			InputStream is = new FileInputStream(filePath);
			// Copies in 1024-byte chunks to a file with the picked name; a file of that name
			// already in the directory is overwritten.
			OutputStream os = new FileOutputStream(intExtDir + "/" + pickedName);
			while ((read = is.read(buffer)) != -1)
				os.write(buffer, 0, read);

			is.close();
			os.flush();
			os.close();
			new File(filePath).delete();
		} catch (Exception e) {
			return;
		}

		ContentValues recvalues = new ContentValues();

		// The page row links the record rowId to the bare file name, which the thumbnail and
		// delete code join with the photo directory.
		recvalues.put(activity.getResources()
				.getString(R.string.ph_contentvalues_key_rowid), rowId);
		recvalues.put(activity.getResources()
				.getString(R.string.ph_fifi), pickedName);
		PageQueries.insertPage(
				recvalues, activity, dbHelper);
		new File(filePath).delete();

	}

	/**
	 * Rebuilds the thumbnail strip for rowId. View changes are posted to handler, while config
	 * reads, database queries, bitmap decoding and thumbnail writes run on the calling thread. A
	 * page whose image cannot be decoded is left out.
	 */
	public void loadThumbnails(Handler handler,
			ProgressDialog pagesProgressDialog, final LinearLayout container,
			long rowId, String contactName) {

		// Clearing is posted rather than done directly, so view changes happen on the handler's
		// thread; the thumbnails posted later are queued after it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				container.removeAllViews();
			}
		});
		
		ConfigStore configHelper = new ConfigStore(activity);
		ContentValues configValues = configHelper.readAll(activity);
		String intExtDir = configValues.getAsString(activity.getResources()
				.getString(R.string.c8));
		if (intExtDir == null)
			return;
		if (intExtDir.equals(""))
			return;

		intExtDir = intExtDir + "/"
				+ activity.getResources().getString(R.string.ph_dir);
		final String photoDir = intExtDir;

		/* load pictures */
		ArrayList<PendingRecord> pages = PageQueries.listPagesFor(rowId,
				activity, dbHelper);

		if (pages == null)
			return;

	
				for (Iterator iterator = pages.iterator(); iterator.hasNext();) {
					PendingRecord notice = (PendingRecord) iterator.next();
					ContentValues recvalues = notice.getValues();
					String fileName = recvalues.getAsString(activity
							.getResources().getString(R.string.ph_fifi));

					File photoFile = new File(intExtDir + "/" + fileName);

					String thumbPath = intExtDir + "/t" + fileName;
					File thumbFile = new File(thumbPath);
					Bitmap shrunk = null;
					// A missing thumbnail is made from the full photo at the photo_width by
					// photo_height dimension size and saved as JPEG at quality 100. If decoding
					// returned null, compress throws inside the try, the error is swallowed, and
					// the null check below skips the page.
					if (!thumbFile.exists()) {

						shrunk = decodeScaledBitmap(intExtDir
								+ "/" + fileName,
								activity.getResources().getDimensionPixelSize(
										R.dimen.photo_width),
								activity.getResources().getDimensionPixelSize(
										R.dimen.photo_height), scaleMode);

						/* thumbnail */
						try {
							FileOutputStream out = new FileOutputStream(
									thumbFile);
							shrunk.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
							out.close();
						} catch (Exception e) {
						}
					} else/* thumbnail exists, load that */{
						// An existing thumbnail is decoded without sampling or scaling, only
						// rotated by any EXIF tag it carries.
						shrunk = decodeScaledBitmap(thumbPath, -1, -1,
								scaleMode);
					}

					if (shrunk == null)
						continue;

					final ThumbnailView thumbview = new ThumbnailView(
							activity, notice.getRowId());
					thumbview.setImageBitmap(shrunk);
					final LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					prms.leftMargin = activity.getResources()
							.getDimensionPixelSize(R.dimen.photo_left_margin);
					prms.rightMargin = 0;
					thumbview.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// The viewer gets the page id as "id", the photo directory as "pfd"
							// and the contact name as "cn", and is started for a result with
							// request code 21091.
							new Handler().post(new Runnable() {

								@Override
								public void run() {

									Intent intent = new Intent(activity,
											PhotoViewAct.class);

									intent.putExtra("id", notice.getRowId());
									intent.putExtra("pfd", photoDir);
									intent.putExtra("cn", contactName);

									activity.startActivityForResult(intent,
											21091);
								}
							});
						}
					});

					// Each thumbnail is added on the handler's thread, with the left margin taken
					// from photo_left_margin.
					handler.post(new Runnable() {
						@Override
						public void run() {
							container.addView(thumbview,
									prms);
							container.invalidate();
						}
					});

				}

	}

}
