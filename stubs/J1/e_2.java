// Stand-in for the User Messaging Platform FormError.
package J1;

public class e_2 {
	private final int code;

	e_2(int code) {
		this.code = code;
	}

	/** getErrorCode: 2 = INTERNET_ERROR */
	public int a() {
		return code;
	}
}
