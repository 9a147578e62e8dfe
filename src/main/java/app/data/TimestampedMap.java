/*
 * A long-to-string HashMap that also carries a timestamp, -1 until set, and a label left null.
 */
package app.data;

import java.util.HashMap;

public class TimestampedMap extends HashMap<Long,String>{
        long timestamp = -1;
        String label = null;

        public void setTimestamp(long theTimestamp){
            timestamp = theTimestamp;
        }

    }
