// Stand-in for Google Mobile Ads InitializationStatus.
package H0;

public class b_2 {
}
