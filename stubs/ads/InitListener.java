// Stand-in for Google Mobile Ads OnInitializationCompleteListener (renamed).
package ads;

public interface InitListener {
	void onComplete(InitStatus status);
}
