/*
 * Holds a row id together with the ContentValues for that row; both are set once in the
 * constructor and only have getters.
 */
package app.data;

import android.content.ContentValues;

public class PendingRecord{
        private long rowId;
        private ContentValues values;
        public PendingRecord(long rowId,ContentValues values){
            this.rowId = rowId;
            this.values = values;
        }
        public long getRowId(){
            return rowId;
        }
        public ContentValues getValues(){
            return values;
        }

    }
