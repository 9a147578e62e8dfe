package gmin.app.reservations.hr2.free;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.Button;

/**
 * A button tied to one servant, its group and a grid cell.
 */
class ServantSlotButton extends Button {

	private long servantId;
	private int rowIndex;
	private int colIndex;
	private int slotCount;
	private long groupId;
	private float weight;
	
	public long getServantId() {
		return servantId;
	}
		
	public long getGroupId() {
		return groupId;
	}
	
	public int getSlotCount() {
		return slotCount;
	}

	public void setSlotCount(int slotCount) {
		this.slotCount = slotCount;
	}

	public ServantSlotButton(Context context, long resId, int rID, int cID, int sCount, long groupId, float weight) {
		super(context);
		this.servantId = resId;
		this.rowIndex = rID;
		this.colIndex = cID;
		this.groupId = groupId;
		this.slotCount = sCount;
		this.weight = weight;
	}

	/**
	 * This short form leaves the row, column, slot count and weight at 0.
	 */
	public ServantSlotButton(Context context, long resId, long groupId) {
		super(context);
		this.servantId = resId;
		this.groupId = groupId;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
    }
	
}
