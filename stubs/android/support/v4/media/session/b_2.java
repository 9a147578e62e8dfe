// Stand-in for an R8-made helper that takes a value and discards it.
package android.support.v4.media.session;

public class b_2 {
	public static void a(Object value) {
	}
}
