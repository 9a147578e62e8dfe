// Stand-in for the User Messaging Platform ConsentRequestParameters.
package J1;

public class d_2 {
	public static class a_2 {
		/** setTagForUnderAgeOfConsent: the local form asks the same of everyone. */
		public a_2 b(boolean underAge) {
			return this;
		}

		/** build */
		public d_2 a() {
			return new d_2();
		}
	}
}
