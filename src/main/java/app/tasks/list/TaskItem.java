package app.tasks.list;

public class TaskItem {
    long id;
    long startTime;
    long endTime;
    boolean enabled;

    public TaskItem(long id, long start, long end){
        this.id = id;
        this.startTime = start;
        this.endTime = end;
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
