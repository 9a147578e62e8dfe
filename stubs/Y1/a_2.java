// Stand-in for google-http-client-gson GsonFactory (the local Drive reads no JSON).
package Y1;

public class a_2 {
}
