package gmin.app.reservations.hr2.free;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.Button;

/**
 * A button tied to one appointment record, its servant and a grid cell.
 */
class ServantSlotButton extends Button {

	private long recordId;
	private int rowIndex;
	private int colIndex;
	private int slotCount;
	private long servantId;
	private float weight;
	private int duration;
	
	public long getRecordId() {
		return recordId;
	}
		
	public long getServantId() {
		return servantId;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public int getSlotCount() {
		return slotCount;
	}

	public void setSlotCount(int slotCount) {
		this.slotCount = slotCount;
	}

	public ServantSlotButton(Context context, long recordId, int rID, int cID, int sCount, long servantId, float weight) {
		super(context);
		this.recordId = recordId;
		this.rowIndex = rID;
		this.colIndex = cID;
		this.servantId = servantId;
		this.slotCount = sCount;
		this.weight = weight;
	}

	/**
	 * This short form leaves the row, column, slot count, weight and duration at 0.
	 */
	public ServantSlotButton(Context context, long recordId, long servantId) {
		super(context);
		this.recordId = recordId;
		this.servantId = servantId;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
    }
	
}
