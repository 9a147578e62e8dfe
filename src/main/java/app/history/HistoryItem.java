package app.history;

/**
 * A row of the history log: the entry id, its time and a one-line text. The row shows neither
 * mood nor image path, so they are not kept.
 */
public class HistoryItem {

    public long id;
    public Long time;
    public String text;

    /**
     * mood and imgPath are dropped; time is boxed and may be null.
     */
    public HistoryItem(long id, Long mood, Long time, String imgPath, String text) {
        this.id = id;
        this.time = time;
        this.text = text;
    }
}
