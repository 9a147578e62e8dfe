/*
 * Lets the user reorder a set of page records by dragging rows, then stores each record's new
 * position. onCreate loads all rows through AlarmDefaults into entries, which maps row id to
 * GroupEntry, and into slotIds, whose order is the on-screen order. rebuildRows draws one
 * SlotButton per slotIds element. A long press starts a drag; DropListener records the source and
 * target row indexes in shared fields, and the drop posts moveSlot, which shifts slotIds and
 * redraws. The clear button rearranges slotIds through assignSlots, and save writes each position
 * back through saveOrder before finishing with RESULT_OK.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.AlarmDefaults;
import app.data.PendingRecord;
import app.data.PanelAnimator;
import app.data.ThemeUtils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SetGrpListPositionAct extends Activity   {


    Activity activity = this;
    BackupDatabaseHelper dbHelper = null;
    /**
     * Row id of the record of interest, taken from the "id" extra or, failing that, from the
     * currently selected record; assignSlots records where it lands.
     */
    private long groupId = -1;

    private PanelAnimator panelAnimator;

    /**
     * Set only by assignSlots, to the slotIds index the record groupId lands on.
     */
    private int originalSlot = -1;
    private int currentSlot = -1;


    /**
     * Maps a boxed Long row id to its GroupEntry. rebuildRows and assignSlots look entries up by
     * the ids in slotIds, so every id there must have an entry.
     */
    HashMap entries = null;

    /**
     * Measured height of the last row built, recomputed on each rebuild.
     */
    private int rowHeight = -1;

    // drag and drop state, shared by the drop listeners of all rows
    int dragFrom;
    /**
     * dragFrom and dragTo are indexes into slotIds. dragFrom is reset to -1 on DRAG_STARTED and
     * fixed by the first row entered, while dragTo follows the latest row entered, so a drop moves
     * the first row to the place of the last one the drag passed over.
     */
    int dragTo;
    CharSequence draggedText;
    CharSequence hoverText;

    /**
     * Row button that remembers its record id and its slotIds index at build time. DropListener
     * reports that index, so it is valid only until the next rebuild.
     */
    private class SlotButton extends Button {
        private long itemId;
        private int index;

        public int getIndex() {
            return index;
        }

        public SlotButton(Context context, long itemId, int index) {
            super(context);
            this.itemId = itemId;
            this.index = index;
        }
    }


    /**
     * Rebuilds the list from scratch in slotIds order, so every change to slotIds needs this call
     * for the screen to match. Each row is a horizontal LinearLayout holding one SlotButton half
     * the screen width wide.
     */
    private void rebuildRows() {
        ((LinearLayout) activity.findViewById(R.id.lin_buttons)).removeAllViews();


        LinearLayout.LayoutParams lpTableRow = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTableRow.leftMargin = lpTableRow.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.active_button_vertical_margins);
        lpTableRow.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.button_top_spacing);
        lpTableRow.bottomMargin = 0;

        // The screen width is read again on each rebuild, so a rebuild after a configuration
        // change gives new button widths.
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);


        LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams((int)(size.x * 0.15f), ViewGroup.LayoutParams.WRAP_CONTENT);
        lpButton.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams lpButtonArrowUp = new LinearLayout.LayoutParams((int)(size.x * 0.15f), ViewGroup.LayoutParams.WRAP_CONTENT);
        lpButtonArrowUp.gravity = Gravity.CENTER;


        LinearLayout.LayoutParams lpButtonTv = new LinearLayout.LayoutParams((int)(size.x * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
        lpButtonTv.gravity = Gravity.CENTER;



        for (int w = 0; w < slotIds.length; w++) {
            long itemid = slotIds[w];

            int rank = ((GroupEntry) entries.get(itemid)).getSlot();
            String name = ((GroupEntry) entries.get(itemid)).getTitle();

            if (rank  == activity.getResources().getInteger(R.integer.rank_pos_bottom)){
            }
            else  if (rank  == activity.getResources().getInteger(R.integer.rank_pos_middle)){
            }
            else  if (rank  == activity.getResources().getInteger(R.integer.rank_pos_top)){
            }



            // w is the button's position in slotIds, which moveSlot later receives back through
            // getIndex.
            SlotButton btn = new SlotButton(activity, itemid, w);
            ThemeUtils.applyButtonStyle(activity, btn, R.style.Base_Widget_AppCompat_Button);
            btn.setSingleLine();
            btn.setEllipsize(TextUtils.TruncateAt.END);
            btn.setText(name);

            btn.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.edit_text_field_side_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.active_button_vertical_margins),
                    activity.getResources().getDimensionPixelSize(R.dimen.edit_text_field_side_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.active_button_vertical_margins));


            // Status 0 gets the inactive background and the theme's inactive text color. Any other
            // status gets white text on a background that AlarmDefaults picks from the entry's
            // slot value.
            if(((GroupEntry) entries.get(itemid)).getStatus() == 0) {
                btn.setBackgroundResource(R.drawable.custom_button_inactive_background);
                btn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.selectableButtonTextColorNotActive));
            }else {
                btn.setTextColor( Color.WHITE);
                btn.setBackgroundResource(AlarmDefaults.getIconResId(activity, rank));
            }

            btn.setAlpha(1);
            // The tag "TDR_" plus the row id becomes the drag's label and plain-text payload; drop
            // handling works from row indexes, not from this text.
            btn.setTag("TDR_" + itemid);
            btn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // Builds a plain-text clip so the MIMETYPE_TEXT_PLAIN check in DropListener's
                    // DRAG_STARTED case accepts the drag.
                    ClipData.Item item = new ClipData.Item((CharSequence) view.getTag());

                    String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData data = new ClipData((CharSequence) view.getTag(), mimeTypes, item);

                    // Instantiates the drag shadow builder.
                    View.DragShadowBuilder shadowBuilder = new DragShadow(view);

                    // Starts the drag
                    view.startDrag(
                            data,  // the data to be dragged,
                            shadowBuilder,  // the drag shadow builder
                            null,      // no need to use local data
                            0          // flags (not currently used, set to 0)
                    );
                    return false;
                }
            });
            // Each row gets its own DropListener, but all of them write the activity's shared drag
            // fields.
            btn.setOnDragListener(new DropListener());

            LinearLayout lin = new LinearLayout(activity);

           ImageView iv1 = new ImageView(activity);
            iv1.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.spacing_normal),
                    activity.getResources().getDimensionPixelSize(R.dimen.spacing_normal),
                    activity.getResources().getDimensionPixelSize(R.dimen.spacing_normal),
                    activity.getResources().getDimensionPixelSize(R.dimen.spacing_normal));


            ImageView iv2 = new ImageView(activity);
            iv2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.spacing_normal),
                    activity.getResources().getDimensionPixelSize(R.dimen.spacing_normal),
                    activity.getResources().getDimensionPixelSize(R.dimen.spacing_normal),
                    activity.getResources().getDimensionPixelSize(R.dimen.spacing_normal));

            lin.addView(btn, lpButtonTv);
            ((LinearLayout) activity.findViewById(R.id.lin_buttons)).addView(lin, lpTableRow);

            // measure(0,0) measures with an unspecified size, so the height is known before
            // layout; rowHeight combines that height with the row margin.
            btn.measure(0,0);
            rowHeight = btn.getMeasuredHeight() + lpTableRow.topMargin + lpTableRow.topMargin;

        }



    }

    /**
     * Moves the element at currentPosition to newPosition. It first closes the gap by shifting
     * later elements left, then opens a gap at newPosition by shifting right from the end, which
     * overwrites the duplicated last element. Example: [A,B,C,D] moved from 1 to 3 becomes
     * [A,C,D,D] and then [A,C,D,B]; moved from 3 to 1, the left shift is skipped, the right shift
     * gives [A,A,B,C], and the result is [A,D,B,C].
     */
    private void moveSlot(int currentPosition, int newPosition) {




        long labelId = slotIds[currentPosition];


        // no way to move one row
        if (slotIds.length < 2) {
            return;
        }

        // When the moved element is already last, nothing follows it to shift.
        if(currentPosition < (slotIds.length - 1)) {
            for (int x = currentPosition; x < slotIds.length - 1; ++x) {
                slotIds[x] = slotIds[x + 1];
            }
        }

        // The x - 1 >= 0 check keeps the shift from reading index -1 when newPosition is 0.
        for (int x = slotIds.length - 1; x >= newPosition; --x) {
            if (x - 1 >= 0) {
                slotIds[x] = slotIds[x - 1];
            }
        }
        slotIds[ newPosition] = labelId;



        // Buttons carry their indexes, so rebuilding also renumbers them after the shift.
        rebuildRows();

    }

    /**
     * Puts each entry at the index that AlarmDefaults.positionMap gives for its stored value. If two
     * entries map to the same index, the later one overwrites the earlier, so each mapped index
     * needs to be distinct and within slotIds.
     */
    private void assignSlots() {



        // Keys are the boxed Long row ids put in by onCreate.
        Set set = entries.keySet();
        Iterator iterator = set.iterator();
        while(iterator.hasNext()) {
            // This local groupId shadows the field, hence this.groupId in the comparison below.
            long groupId = ((Long)(iterator.next())).longValue();


            int slot = ((GroupEntry)entries.get(groupId)).slot;

            // The stored value is mapped through positionMap to an index into slotIds; for
            // example, if positionMap[2] were 0, an entry storing 2 would go first.
            slot = AlarmDefaults.positionMap[slot];

            slotIds[slot] = groupId;
            if(groupId == this.groupId){
                originalSlot = slot;
                currentSlot = slot;
            }

        }


        rebuildRows();

    }

   /**
    * Row ids in display order: index i is the i-th row on screen and, after save, the value stored
    * as key_page_slot for that id.
    */
   long[] slotIds;



    /**
     * Drag shadow drawn as a light gray rectangle half the size of the dragged view.
     */
    private static class DragShadow extends View.DragShadowBuilder {


        /**
         * Static, so all DragShadow instances share one drawable, and each new instance replaces
         * it.
         */
        private static Drawable shadowDrawable;

        public DragShadow(View view) {
            super(view);

            shadowDrawable = new ColorDrawable(Color.LTGRAY);

        }


        @Override
        public void onDrawShadow(Canvas canvas) {


            shadowDrawable.draw(canvas);


        }

        @Override
        public void onProvideShadowMetrics (Point shadowSize, Point shadowTouchPoint) {

            int width;
            int height;

            // Halves each dimension: a 400 by 120 view gives a 200 by 60 shadow, with the touch
            // point at 100, 30.
            width = getView().getWidth() / 2;
            height = getView().getHeight() / 2;


            // Bounds are set here, before onDrawShadow runs, because a drawable with empty bounds
            // draws nothing.
            shadowDrawable.setBounds(0, 0, width, height);


            shadowSize.set(width, height);


            // Sets the touch point's position to be in the middle of the drag shadow
            shadowTouchPoint.set(width / 2, height / 2);
        }
    }

    /**
     * Handles drag events for one row: rows fade to 0.7 alpha while a drag runs, and the row under
     * the drag point goes back to full alpha.
     */
    protected class DropListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Every row's listener runs this case, so the shared dragFrom is back at -1
                    // before any row is entered.
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        v.setAlpha(0.7f);
                        v.invalidate();
                        // Returns true to indicate that the View can accept the dragged data.
                        hoverText = null;
                        dragFrom = -1;
                        return true;
                    }
                    return false;

                case DragEvent.ACTION_DRAG_LOCATION:
                    break;

                case DragEvent.ACTION_DROP:

                    ClipData.Item item = event.getClipData().getItemAt(0);
                    v.setAlpha(1);
                    v.invalidate();

                    // moveSlot is posted instead of called directly, so the drop event finishes
                    // dispatch before rebuildRows removes the views, this one included.
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            moveSlot(dragFrom, dragTo);
                        }
                    });


                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    // Every row that accepted the drag gets this event, so all of them return to
                    // full alpha whether or not the drop landed.
                    v.setAlpha(1);

                    v.invalidate();

                    event.getResult();

                    // returns true; the value is ignored.
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:

                    v.setAlpha(1);
                    v.invalidate();
                    // Only SlotButtons carry an index. The first row entered after DRAG_STARTED
                    // becomes the source, and each later one replaces the target. Example: if row
                    // 1 is entered first and the drag then crosses rows 2 and 3 and drops on 3,
                    // then dragFrom is 1 and dragTo is 3.
                    if(v instanceof SlotButton){

                        if (dragFrom == -1) {
                            draggedText = ((Button)v).getText();
                            dragFrom = ((SlotButton)v).getIndex();
                        }

                        hoverText = ((Button)v).getText();
                        dragTo = ((SlotButton)v).getIndex();

                    }


                    break;


                case DragEvent.ACTION_DRAG_EXITED:

                    // Leaving a row fades it back to the 0.7 drag alpha.
                    v.setAlpha(0.7f);
                    v.invalidate();

                    break;

                default:
                    return false;
            }
            return true;
        }

    }

    /**
     * Writes each row's index as key_page_slot for its id, one update per row; values is cleared
     * each time, so only the slot key is written. Example: slotIds [7,3,9] stores 0 for id 7, 1
     * for id 3 and 2 for id 9.
     */
    private void saveOrder(){
        ContentValues values = new ContentValues();

        for(int i = 0; i < slotIds.length;  ++i){
            long id = slotIds[i];

            values.clear();
            values.put(activity.getString(R.string.key_page_slot), i);

            AlarmDefaults.updateRow(id, values, activity,  dbHelper);

        }


        activity.setResult(Activity.RESULT_OK);
        activity.finish();

    }

    /**
     * Per-record row data: the shown title, the value assignSlots maps through positionMap (slot),
     * the stored page slot (rank) and a status where 0 selects the inactive styling.
     */
    class GroupEntry{
        String title;
        int slot = 0;
        int rank = 0;
        int status = 1;

        public int getStatus() {
            return status;
        }

        public int getSlot() {
            return slot;
        }

        public String getTitle() {
            return title;
        }

        public GroupEntry(String title, int slot, int rank, int status){
            this.title = title;
            this.slot = slot;
            this.rank = rank;
            this.status = status;


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the rows so button widths follow the new screen width when this activity
        // receives the change itself.
        rebuildRows();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyThemeWithDefault(activity);
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_grp_position);


        if(getIntent() != null){
            if(getIntent().hasExtra("id")){
             groupId = getIntent().getLongExtra("id", -1);
            }
        }
        // Without an id extra, the currently selected record is used instead; a null or empty
        // lookup ends the activity.
        if( groupId == -1){
            // dbHelper is created only below, so this lookup opens its own helper.
            ContentValues curdow = AlarmDefaults.getSelectedValues(activity, new BackupDatabaseHelper(activity));
            if(curdow == null){
                finish();
                return;
            }
            if(curdow.size()==0){
                finish();
                return;
            }

            groupId = curdow.getAsLong("_id");
        }


        dbHelper = new BackupDatabaseHelper(activity);

        ArrayList groups = AlarmDefaults.loadAllRows(activity, dbHelper);
        if(groups == null){ finish(); return; }
        if(groups.size()==0){ finish(); }

        entries = new HashMap();
        // The initial on-screen order is the order in which loadAllRows returns the rows.
        slotIds = new long[groups.size()];

        for (int i = 0; i < groups.size(); ++i) {
            slotIds[i] = ((PendingRecord) groups.get(i)).getRowId();
            int grpType = ((PendingRecord) groups.get(i)).getValues().getAsInteger(activity.getString(R.string.key_page_style));
            int status = ((PendingRecord) groups.get(i)).getValues().getAsInteger(activity.getString(R.string.key_page_status));
            // The key_page_slot value goes into rank, and the page style goes into the slot field
            // that assignSlots maps through positionMap.
            int rank = ((PendingRecord) groups.get(i)).getValues().getAsInteger(activity.getString(R.string.key_page_slot));
            // Title and subtitle are joined with no separator, so "Room" and "A" show as "RoomA".
            String listName = ((PendingRecord) groups.get(i)).getValues().getAsString(activity.getString(R.string.key_page_title)) + ((PendingRecord) groups.get(i)).getValues().getAsString(activity.getString(R.string.key_page_subtitle));

            // The row id is boxed to Long as the key, which matches the lookups in rebuildRows and
            // assignSlots.
            entries.put(((PendingRecord) groups.get(i)).getRowId(), new GroupEntry(listName, grpType, rank, status));

        }





        activity.findViewById(R.id.bottom_button_bar_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        });
        // Clear replaces the current order with the one derived from the stored values through
        // assignSlots.
        activity.findViewById(R.id.bottom_button_bar_btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assignSlots();
            }
        });


        activity.findViewById(R.id.bottom_button_bar_btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrder();
            }
        });



        panelAnimator = new PanelAnimator();
        panelAnimator.setupAnimations(activity);

    }





    @Override
    protected void onDestroy() {
        // dbHelper is null when onCreate finished before creating it.
        if(dbHelper != null) dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {


        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rows are built here rather than in onCreate, so every start rebuilds them from the
        // current slotIds.
        rebuildRows();


    }






}
