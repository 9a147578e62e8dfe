/*
 * Plain holder for one day's hour range, item count and reservation list.
 */
package gmin.app.reservations.hr2.free;

import java.util.ArrayList;

class DaySchedule {
    int count;
    int endHour;
    ArrayList reservations;
    int startHour;

    DaySchedule() {
    }
}
