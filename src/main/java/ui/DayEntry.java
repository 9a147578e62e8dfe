package ui;

/**
 * One appointment box of a day in the schedule grid: its label, its sub-column, its first row and
 * the number of rows it spans, and its colour index. The time only names the day and is not kept.
 */
public class DayEntry {

    private String label;
    private int column;
    private int row;
    private int colorIndex;
    private int rowSpan;

    /**
     * rowSpan counts rows from row, so the box covers rows row to row + rowSpan - 1. Column is a
     * sub-column inside the day.
     */
    public DayEntry(long time, String label, int column, int row, int colorIndex, int rowSpan) {
        this.label = label;
        this.column = column;
        this.row = row;
        this.colorIndex = colorIndex;
        this.rowSpan = rowSpan;
    }

    public String getLabel() {
        return label;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getRowSpan() {
        return rowSpan;
    }
}
