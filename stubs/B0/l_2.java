// Stand-in for Google Mobile Ads LoadAdError (every load ends in no fill).
package B0;

public class l_2 extends b_2 {
}
