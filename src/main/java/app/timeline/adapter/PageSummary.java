package app.timeline.adapter;

/**
 * Row model for the timeline. Selected starts false, so every row opens collapsed.
 */
public class PageSummary {
    public long id; // page id
    public long time; // time shown in the row header
    public boolean selected; // if true, displays page details after loading from db during listview display
    public boolean flagged; // reservation rather than history entry

    public PageSummary(long id, long time, boolean flagged) {
        this.id = id;
        this.time = time;
        this.selected = false;
        this.flagged = flagged;
    }
}
