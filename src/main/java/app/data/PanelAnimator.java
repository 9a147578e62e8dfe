/*
 * Slides an Activity's views in and out: an options panel that a button toggles open and closed,
 * and an appointment details layout that can be slid away. setupAnimations must run once the views
 * exist and before any click, since it loads the two reused animations, sets the closed starting
 * state and installs the click handler. Visibility changes only in animation listeners, when the
 * matching animation starts or ends.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

public class PanelAnimator
{

    /**
     * Loaded by setupAnimations and reused for every toggle; null until then.
     */
    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * Slides the details layout out and sets it GONE only in onAnimationEnd, so it stays drawn
     * while moving and gives up its layout space afterwards.
     */
    private void hideWithAnimation(final Activity activity){

        Animation leave = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.animate_out_down);
        leave.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationEnd(Animation animation) {
                activity.findViewById(R.id.full_appointment_details_layout).setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationStart(Animation animation) {
            }
        });
        activity.findViewById(R.id.full_appointment_details_layout).startAnimation(leave);
    }

    public void hideIfVisible(final Activity activity){
        // Skips the slide when the layout is INVISIBLE or GONE, so hiding an already hidden layout
        // does not replay the animation.
        if(activity.findViewById(R.id.full_appointment_details_layout).getVisibility()==View.VISIBLE) {
            hideWithAnimation(activity);

        }
    }

    public void setupAnimations(final Activity activity)
    {
        showAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.animate_in_up);
        showAnimation.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationEnd(Animation animation) {
                ((ImageButton)activity.findViewById(R.id.panel_options)).setImageResource(ThemeUtils.getThemeResId(activity, R.attr.themeIcons_uparrow));
            }
            public void onAnimationRepeat(Animation animation) {

            }
            public void onAnimationStart(Animation animation) {
                // Made VISIBLE at the start, not the end, so the panel can be seen while it slides
                // in.
                activity.findViewById(R.id.panel_options_include).setVisibility(View.VISIBLE);
            }
        });

        hideAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.animate_in_down);
        hideAnimation.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationEnd(Animation animation) {
                // Ends in INVISIBLE, not GONE, because the click handler treats only INVISIBLE as
                // closed; ending in GONE would make the next click close again instead of open.
                activity.findViewById(R.id.panel_options_include).setVisibility(View.INVISIBLE);
                ((ImageButton)activity.findViewById(R.id.panel_options)).setImageResource(ThemeUtils.getThemeResId(activity, R.attr.themeIcons_downarrow));
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {

            }
        });



        //add open/close action

        ((ImageButton)activity.findViewById(R.id.panel_options)).setImageResource(ThemeUtils.getThemeResId(activity, R.attr.themeIcons_downarrow));
        // The closed state and down-arrow icon match what the hide animation leaves behind, so the
        // first click opens the panel.
        activity.findViewById(R.id.panel_options_include).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.panel_options).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if(activity.findViewById(R.id.panel_options_include).getVisibility()==View.INVISIBLE) {
                    activity.findViewById(R.id.panel_options_include).startAnimation(showAnimation);
                }else{
                    activity.findViewById(R.id.panel_options_include).startAnimation(hideAnimation);
                }
            }
        });


    }

}
