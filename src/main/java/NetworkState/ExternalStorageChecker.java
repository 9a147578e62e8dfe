package NetworkState;

import android.content.Context;
import android.os.Environment;

public class ExternalStorageChecker {

	// True when shared external storage is mounted for reading and writing.
	public boolean isMounted(Context context) {
		// A read-only mount reports MEDIA_MOUNTED_READ_ONLY and so gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
