// Stand-in for Google Mobile Ads AdError.
package B0;

public class b_2 {
}
