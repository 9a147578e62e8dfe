package gmin.app.reservations.hr2.free;

import android.app.Application;
import androidx.work.Configuration;

/**
 * The application. As a Configuration.Provider it lets WorkManager initialise itself on first use,
 * since no start-up provider from WorkManager's own manifest is merged into this one.
 */
public class ReservationsApp extends Application implements Configuration.Provider {

	@Override
	public Configuration getWorkManagerConfiguration() {
		// Default configuration; WorkManager asks for it once, at its first getInstance.
		return new Configuration.Builder().build();
	}
}
