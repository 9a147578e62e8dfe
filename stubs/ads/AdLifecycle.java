// Stand-in for the ad view's lifecycle calls (no real type; AdView implements it).
package ads;

public interface AdLifecycle {
	void destroy();
	void pause();
	void resume();
}
