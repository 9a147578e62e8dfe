// Stand-in for Google Mobile Ads AdRequest and its Builder.
package B0;

import android.os.Bundle;

public class g_2 {
	public static class a_2 extends B0.a_2 {
		/** addNetworkExtrasBundle: no ad network is reached, so the extras go nowhere. */
		public a_2 b(Class<?> adapter, Bundle extras) {
			return this;
		}

		/** build */
		public g_2 g() {
			return new g_2();
		}
	}
}
