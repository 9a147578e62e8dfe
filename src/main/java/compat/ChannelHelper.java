package compat;

// Called before a notification channel is made; the channels need nothing prepared.
public class ChannelHelper {

	/**
	 * Empty; calling it any number of times has no effect.
	 */
	public static void prepare() {
	}
}
