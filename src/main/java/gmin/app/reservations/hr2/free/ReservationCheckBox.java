/*
 * CheckBox carrying the id of the reservation it stands for, which UiHelper reads back when
 * counting or deleting checked rows.
 */
package gmin.app.reservations.hr2.free;

import android.content.Context;
import android.widget.CheckBox;

class ReservationCheckBox extends CheckBox {
    private long reservationId;

    public long getReservationId() {
        return this.reservationId;
    }

    public ReservationCheckBox(Context context, long reservationId) {
        super(context);
        this.reservationId = reservationId;
    }
}
