/*
 * Reveals text one char at a time. animateText stores the text and posts characterAdder, which
 * shows one more leading char every mDelay ms (150 by default) and reposts itself until the whole
 * text is shown.
 */
package com.zalsatro.livemessenger.activities;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

public class Typer extends TextView{

    private CharSequence mText;
    private int mIndex;
    private long mDelay=150;
    private Handler mHandler=new Handler();

    public Typer(Context context) {
        super(context);
    }

    public Typer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Runnable characterAdder =new Runnable() {
        @Override
        public void run() {
            // mIndex runs from 0 to the length, so n chars take n+1 steps; empty text stops after
            // one step that shows nothing.
            setText(mText.subSequence(0,mIndex++));
            if(mIndex<=mText.length())
            {
                mHandler.postDelayed(characterAdder,mDelay);


            }

        }
    };

    public void animateText(CharSequence text){
        mText=text;
        mIndex=0;
        setText("");
        // Dropping pending posts first makes a new call restart the animation instead of running
        // two chains at once.
        mHandler.removeCallbacks(characterAdder);
        mHandler.postDelayed(characterAdder,mDelay);
    }
    public void setCharacterDelay(long millis){
        mDelay=millis;
    }
}
