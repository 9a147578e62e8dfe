/*
 * Plain mutable record for one list row: database id, epoch-millisecond start time, icon drawable,
 * two text lines and an expanded flag the adapter toggles.
 */
package app.appointments.ui;

/**
 * A list entry describing one appointment.
 */
public class EntryRecord {

    public long id;
    public String title;
    public String subtitle;
    public long startTime;
    public int iconRes;
    public boolean expanded;

    public EntryRecord(long id, long startTime, int iconRes, String title, String subtitle) {
        this.id = id;
        this.startTime = startTime;
        this.iconRes = iconRes;
        this.title = title;
        this.subtitle = subtitle;
        expanded = false;
    }
}
