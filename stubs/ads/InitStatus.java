// Stand-in for Google Mobile Ads InitializationStatus (renamed).
package ads;

public class InitStatus {
}
