/*
 * Shows the text passed in the "tx" extra and colours every case-insensitive occurrence of the
 * typed search string once it is at least two characters after trimming. highlightMatches runs on
 * each edit and on start: it rebuilds the coloured text, records match offsets and the display
 * lines that hold a match, resets the selection and jumps to the first such line. The previous and
 * next buttons step through those lines via jumpToMatch, which scrolls to the top of the selected
 * line. The counter shows the number of matching lines, not of matches.
 */
package gmin.app.reservations.hr2.free;

import app.data.ThemeUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchTextAct extends Activity{
private boolean searching;
private int matchCount;
/**
 * Index into matchLines, -1 when nothing is selected; jumpToMatch keeps it between 0 and size-1.
 */
private int currentMatch;
/**
 * Start offsets of each match in the text, in increasing order.
 */
ArrayList matchOffsets = new ArrayList();
/**
 * Indices of the text view's display lines that hold at least one match, ascending, one entry per
 * line.
 */
ArrayList matchLines = new ArrayList();

private String text;

Activity activity = this;

@Override
protected void onCreate(Bundle savedInstanceState){
  super.onCreate(savedInstanceState);

  ThemeUtils.applyThemeWithDefault(activity);
    
  requestWindowFeature(Window.FEATURE_NO_TITLE);
        
  setContentView(R.layout.search_layout);
    
  searching = false;
  matchCount = 0;
  currentMatch = -1;   // No match selected yet

  ((TextView)findViewById(R.id.title_bar_title_id)).setText(activity.getString(R.string.search));
  
  final Intent intent = getIntent();
  text = intent.getStringExtra("tx");

  ((TextView)findViewById(R.id.emo_txt_id)).setText(text);

  ((TextView)findViewById(R.id.numsearchid)).setText(""+0);

  
  // Allow auto searching: new search as the text changes
  ((EditText)findViewById(R.id.searchtxtboxid)).addTextChangedListener(new TextWatcher(){
	  @Override
     public void afterTextChanged(Editable s){
          // Every edit reruns the whole search and moves the view back to the first matching line.
          highlightMatches();
       }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int after, int count){
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			}});
  
      // Jump to previous or next match button    
  ImageView prevMatchBtn = (ImageView)findViewById(R.id.prevbtnid);
   prevMatchBtn.setOnClickListener(new View.OnClickListener(){
   public void onClick(View v){ 
         // Both buttons pass their own id, which jumpToMatch compares to choose the direction.
         jumpToMatch(v.getId());
   }});
    
  ImageView nextMatchBtn = (ImageView)findViewById(R.id.nextbtnid);
   nextMatchBtn.setOnClickListener(new View.OnClickListener(){
   public void onClick(View v){ 
     jumpToMatch(v.getId());
   }});
    

  // Close button
  ImageButton cancelButton = (ImageButton)findViewById(R.id.close_btn_id);
  cancelButton.setOnClickListener(new View.OnClickListener(){
  public void onClick(View v){ 
    finish();
    return;
  }});
}  // End of onCreate


@Override
protected void onStart(){
  super.onStart();
  
  highlightMatches();
}

@Override
protected void onResume(){
  super.onResume();
}  // End of onResume
  
    
@Override
protected void onDestroy(){
  super.onDestroy();
}   
  

/**
 * The first call after a search selects index 0 whichever button is pressed. Later calls move one
 * step and stop at either end without wrapping. Example: with 3 matching lines, next at index 2
 * stays at 2, and prev at 0 stays at 0. The scroll target is the top pixel of that line, taken
 * from the text view's layout.
 */
private void jumpToMatch(int curView){
  // Scrolls to the first, previous or next line holding a match
  if(matchLines == null){ return; }
  if(matchLines.size() == 0){ return; }

  if(currentMatch == -1){
     currentMatch = 0;
  }else if(curView == R.id.prevbtnid){
    if(currentMatch > 0){ currentMatch --; }
  }else if(curView == R.id.nextbtnid){
    if(currentMatch < matchLines.size()-1){ currentMatch ++; }
  }  

  if(currentMatch == -1){ return; }
  
  int yOfsetPos = ((TextView)findViewById(R.id.emo_txt_id)).getLayout().getLineTop((Integer)(matchLines.get(currentMatch)));
 
  ((ScrollView)findViewById(R.id.my_scroll_view)).scrollTo(0, yOfsetPos);
}


  /**
   * Trimmed text shorter than 2 characters restores the plain text and leaves the previous match
   * lists and counter as they were. Otherwise matches are coloured, the text is set, and the
   * layout is walked line by line. A match broken across a line end is coloured but is not counted
   * in matchLines.
   */
  private void highlightMatches(){
  String searchString;
  Layout l;
  int charIndex;
  String shownText;
  
  SpannableString spannableDetailText = new SpannableString(text);
  searchString = ((EditText)findViewById(R.id.searchtxtboxid)).getText().toString().trim();
  int colour = ThemeUtils.getThemeColor(activity, R.attr.activeIconColour);
  

    if(searchString.trim().length() < 2){
      // Search text too short, show the text without highlights
      ((TextView)findViewById(R.id.emo_txt_id)).setText(text);
     return;
    }
 
    // Colour every match and store its offset
    matchOffsets.clear();
      for(int pos=0, i=0; pos < text.length(); i++){
       // Both sides are lower-cased for the comparison. Advancing by one counts overlapping
       // matches: "aa" in "aaa" gives offsets 0 and 1.
       charIndex = text.toLowerCase().indexOf(searchString.toLowerCase(), pos);
       if(charIndex >= 0){
	  matchOffsets.add(i, new Integer(charIndex));
          spannableDetailText.setSpan(new ForegroundColorSpan(colour), charIndex, charIndex + searchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          pos = charIndex + 1;
       }else{
     pos = text.length();
       }
      }

       ((TextView)findViewById(R.id.emo_txt_id)).setText(spannableDetailText);
       l = ((TextView)findViewById(R.id.emo_txt_id)).getLayout();
       shownText = ((TextView)findViewById(R.id.emo_txt_id)).getText().toString();

    // Collect the lines that hold a match
    matchLines.clear();
      int linePosition = 0;
      int playNum;
    // linePosition carries the previous line's end, so each substring covers exactly one display
    // line.
    for(int line=0, i=0; line < ((TextView)findViewById(R.id.emo_txt_id)).getLineCount(); line++){
         playNum = l.getLineEnd(line);
         if( (shownText.substring(linePosition, playNum).toLowerCase().indexOf(searchString.toLowerCase(), 0)) >= 0){
           matchLines.add(i, Integer.valueOf(line));
           i ++;
       }
         linePosition = playNum;
    }  // End of for each line of text
    
    // Reset matches counter to match the updated text
    currentMatch = -1;
    
    if(matchOffsets != null){
    ((TextView)findViewById(R.id.numsearchid)).setText(""+matchLines.size());
    }
    
    // currentMatch was just reset, so this selects and scrolls to the first matching line.
    jumpToMatch(R.id.nextbtnid);
 
  return;
}

}  // End of searchtextactivity class
