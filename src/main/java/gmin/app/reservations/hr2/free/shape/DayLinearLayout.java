/*
 * A LinearLayout cell that records its day, column and slot indices together with an active flag
 * and its own selection flag, and overrides isSelected to report that flag instead of the View's
 * selected state.
 */
package gmin.app.reservations.hr2.free.shape;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DayLinearLayout extends LinearLayout {

	public int dayNumber;
	public int columnNumber;
	public int slotNumber;
	Context context;

	public float weight;
	private boolean active;
	private boolean selected;

	/**
	 * Both branches leave selected false, so a new cell always starts unselected whatever active
	 * is.
	 */
	public DayLinearLayout(Context context, int day, int column, int rowIx, boolean active) {
		super(context);
		this.context=context;

		this.dayNumber=day; this.columnNumber=column; this.slotNumber=rowIx; this.active=active;
		if (this.active) {
			this.selected=false; this.resetSelection();
		} else {
			this.clearSelection();
		}
	}
	public boolean isActive() {
		return this.active;
	}
	public void clearSelection() {
		this.selected=false;
	}

	public void select() {
		this.selected=true;
	}

	public void resetSelection() {
		this.selected=false;
	}
	/**
	 * Constructor used for XML inflation; the indices stay 0 and active stays false.
	 */
	public DayLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

}
