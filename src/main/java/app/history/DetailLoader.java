package app.history;

import app.data.BackupDatabaseHelper;
import app.data.EventQuery;
import app.data.PageDao;
import app.data.PhotoThumbnails;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;

/**
 * Fills the detail and photo area that both history screens carry: the entry's linked events and
 * info text, and its note image. Each view is hidden when it has nothing to show.
 */
public class DetailLoader {

    public void load(Activity activity, BackupDatabaseHelper dbHelper, long entryId) {
        ContentValues values = PageDao.loadValues(entryId, activity, dbHelper);
        // An unknown entry leaves both views as they were.
        if (values == null)
            return;

        // Linked events come first, one per line, then the info text.
        String details = EventQuery.formatEntries(activity, dbHelper, values.getAsString(activity.getString(R.string.dbc_DEL_EV_IDS_STR)));
        String info = values.getAsString(activity.getString(R.string.dbc_ENTRY_INFO_STR));
        // Events "A" and info "x" give "A\nx"; no events give just "x".
        if (info != null && !info.isEmpty())
            details += (details.isEmpty() ? "" : "\n") + info;
        TextView detailView = (TextView) activity.findViewById(R.id.Page_diary_Details);
        detailView.setText(details);
        // GONE, not INVISIBLE, so the empty area takes no space.
        detailView.setVisibility(details.isEmpty() ? View.GONE : View.VISIBLE);

        String imgPath = values.getAsString(activity.getString(R.string.dbc_NOTE_IMG_PATH));
        // An empty path gets null without decoding, and any null result hides the view.
        Bitmap photo = (imgPath == null || imgPath.isEmpty()) ? null : PhotoThumbnails.decodeScaledBitmap(imgPath,
                activity.getResources().getDimensionPixelSize(R.dimen.photo_width),
                activity.getResources().getDimensionPixelSize(R.dimen.photo_height), PhotoThumbnails.scaleMode);
        ImageView photoView = (ImageView) activity.findViewById(R.id.Page_diary_Photo);
        // Setting a null bitmap clears an image left from a previous entry.
        photoView.setImageBitmap(photo);
        photoView.setVisibility(photo == null ? View.GONE : View.VISIBLE);
    }
}
