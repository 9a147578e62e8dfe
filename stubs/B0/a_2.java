// Stand-in for Google Mobile Ads AbstractAdRequestBuilder.
package B0;

public abstract class a_2 {
}
