/*
 * Holds one task row's ids and start date, plus whether the row is shown expanded; a new item
 * always starts collapsed.
 */
package app.tasks.list;

public class TaskItem {
    long taskId;
    long startDate;
    long linkedId;
    boolean expanded;

    public TaskItem(long taskId, long startDate, long linkedId){
        this.taskId = taskId;
        this.startDate = startDate;
        this.linkedId = linkedId;
        expanded = false;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
