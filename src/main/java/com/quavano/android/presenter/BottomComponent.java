/*
 * Draws a playback progress bar from the shared static fields Common.playerPos and
 * Common.playerDuration. The bar shows elapsed time on its left and remaining time, as a negative
 * value, on its right. A horizontal drag near the thumb moves playerPos. Sizes are worked out once
 * at construction from a 60 dp height scaled to screen density. Touches pass through a
 * GestureDetector whose onScroll calls handleScroll, which changes playerPos and invalidates, so
 * onDraw repaints from the updated shared value.
 */
package com.quavano.android.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class BottomComponent extends View implements GestureDetector.OnGestureListener{
    
    /**
     * Fixed height in dp; setScale converts it to pixels and derives mScaleFactor from it.
     */
    private static final int COMPONENT_HEIGHT_DP = 60;
    
    private GestureDetector mGestureScanner;  
    private Paint paint;
    private int textColor;
    
    private int mCanvasHeight;
    private int mXOffset;
    private int mYOffset;
    private int mHeight;
    private int mTextSize;
    
    /**
     * Pixels per dp, e.g. at 240 dpi the height is 90 px and the factor 1.5.
     */
    private float mScaleFactor;
    
    /**
     * These four base values are in dp and are multiplied by mScaleFactor in setScale.
     */
    private final int SCALE_X_OFFSET = 10;
    private final int SCALE_Y_OFFSET = 15;
    private final int SCALE_TEXT_OFFSET = 25;
    private final int SCALE_TEXT_SIZE = 20;
    
    public BottomComponent(Context context) {
        super(context);
        
        this.initProgressBar();  
        mGestureScanner = new GestureDetector(this);
        // Must run before measuring, since MeasureHeight returns mCanvasHeight, which stays 0
        // until set here.
        this.setScale(context);
        
        Common.log("BottomComp height px: " + Integer.toString(mCanvasHeight));
        Common.log("BottomComp mYOffset: " + Integer.toString(mYOffset));
    }  
    
    public BottomComponent(Context context, AttributeSet attrs) {    
        super(context, attrs);    
        this.initProgressBar();  
        mGestureScanner = new GestureDetector(this);
        this.setScale(context);
        
        Common.log("BottomComp height px: " + Integer.toString(mCanvasHeight));
        Common.log("BottomComp mYOffset: " + Integer.toString(mYOffset));
    }    
    
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    Common.log("Chart onMeasure w: " + MeasureSpec.toString(widthMeasureSpec));
        Common.log("Chart onMeasure h: " + MeasureSpec.toString(heightMeasureSpec));
	    int desiredWidth = MeasureWidth(widthMeasureSpec);
        int desiredHeight = MeasureHeight(heightMeasureSpec);
        setMeasuredDimension(desiredWidth, desiredHeight);
	}
    
    /**
     * Ignores the spec and always returns the fixed height computed in setScale.
     */
    private int MeasureHeight(int measureSpec) {
        return mCanvasHeight;
    }
    
	/**
	 * Takes whatever width the parent offers.
	 */
	private int MeasureWidth(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);  
    }
    
    
    /**
     * Decodes the background bitmap on every call and draws it unscaled at the top-left corner.
     */
    protected void onDrawBackground(Canvas canvas){       
        Bitmap bmpBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bottombackground);
        canvas.drawBitmap(bmpBackground, 0, 0, null);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Common.log("+++ BottomComponent onTouchEvent  +++");
        return mGestureScanner.onTouchEvent(event);
    } 
    
    
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(textColor);
        
        // Fraction played times track width, where the track is the view width minus both margins;
        // the float cast avoids integer division. Example: pos 900, duration 3600, width 1000,
        // margin 15 gives 0.25 * 970 = 242.
        int playedWidth = (int) ((float)Common.playerPos/Common.playerDuration * (getWidth() - mXOffset*2));
        
        int left = mXOffset;
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.progressbackground);
        // Draws the track bitmap once per pixel column across the track, decoding it on each draw.
        for(int x=0; x<(getWidth() - mXOffset*2); x++) {
            canvas.drawBitmap(bmp, left + x, mYOffset, null);
        }
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.progress);
        
        // Overlays the played part with the progress bitmap, drawn after the track so it lies on
        // top.
        for(int x=0; x<playedWidth; x++) {
            canvas.drawBitmap(bmp, left + x, mYOffset, null);
        }
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.progressfinger2);
        
        // Thumb sits 8 dp left and 4 dp above the end of the played part.
        canvas.drawBitmap(bmp, left + playedWidth - 8f * mScaleFactor, mYOffset - 4f * mScaleFactor, null); 
        paint.setColor(textColor);
        
        paint.setTextSize(mTextSize);
        // Elapsed time goes below the bar, with its baseline at mYOffset + mHeight + 15 dp.
        canvas.drawText(toTime(Common.playerPos), mXOffset, mYOffset + mHeight + 15 * mScaleFactor, paint); 
        // Position minus duration is negative, so toTime prefixes "-"; the text starts 55 dp
        // before the right margin.
        canvas.drawText(toTime(Common.playerPos - Common.playerDuration), getWidth() - mXOffset - 55 * mScaleFactor , mYOffset + mHeight + 15 * mScaleFactor, paint);
       
    }
    
    public void update() {
        this.invalidate();
    }
    
    public void handleScroll(float distanceX, float distanceY, MotionEvent e) {
    	int seekPos;
    	
    	// Drag distance as a share of the track, times the duration, truncated. Example: a 97 px
    	// drag on a 970 px track with duration 3600 gives 360; drags shorter than one step's width
    	// give 0.
    	seekPos = (int) (distanceX/(getWidth() - mXOffset*2) * Common.playerDuration);
    	float playedWifth = ((float)Common.playerPos/Common.playerDuration) * (getWidth() - mXOffset*2);
    	// Raw screen x is compared with the played width in pixels to decide whether the finger is
    	// near the thumb.
    	float x = e.getRawX();
    	
    	// Tolerance in dp, widened on tablets.
    	int delta = 50;
    	if(Common.sTablet) {
    		delta = 150;
    	}
    	
    	if(Math.abs(playedWifth - x) < delta * mScaleFactor) {
	    	// distanceX arrives already negated by onScroll, so positive means a rightward drag.
	    	if(distanceX >= 1) {
	    		// Steps one unit at a time and clamps at playerDuration; invalidate only marks the
	    		// view for a later redraw.
	    		for(int i=0; i<seekPos; i++) {
	    			if(Common.playerPos < Common.playerDuration) {   	
		    			Common.playerPos++;
	    			} else {
	    				Common.playerPos = Common.playerDuration;
	    			}
	    			this.invalidate();
	        	}
	    	} else {
	    		// For a leftward drag seekPos is negative, so the loop runs -seekPos times and
	    		// clamps at 0.
	    		for(int i=0; i<-seekPos; i++) {
	    			if(Common.playerPos > 0) {
		    			Common.playerPos--;
	    			} else {
	    				Common.playerPos = 0;
	    			}
	    			this.invalidate();
	        	}
	        }
    	}
    }
    
    private void setScale(Context context) {
    	mCanvasHeight = (int) Common.convertDPtoPixel(COMPONENT_HEIGHT_DP, context);
    	mScaleFactor = (float) mCanvasHeight / COMPONENT_HEIGHT_DP;
        mXOffset = (int) (SCALE_X_OFFSET * mScaleFactor);
        mYOffset = (int) (SCALE_Y_OFFSET * mScaleFactor);
        mHeight = (int) (SCALE_TEXT_OFFSET * mScaleFactor);
        mTextSize = (int) (SCALE_TEXT_SIZE * mScaleFactor);
        
        // Caps text size at 50 px and the text offset at 60 px on dense screens.
        if(mTextSize > 50) {
        	mTextSize = 50;
        }
        if(mHeight > 60) {
        	mHeight = 60;
        }
    }
    
    
    /**
     * Formats seconds as mm:ss with no hours field. 3725 gives "62:05", -2700 gives "-45:00" and
     * 6000 gives "100:00".
     */
    private String toTime(int time) {
        boolean negative = false;
        
        if(time < 0) {
            negative = true;
            time *= -1;
        }
        int sec = time % 60;
        String minutes = Integer.toString(time / 60);
        if(minutes.length() == 1) {
            minutes = "0" + minutes;
        }
        String seconds = Integer.toString(sec);
        if(seconds.length() == 1) {
            seconds = "0" + seconds;
        }
        
        if(negative) {
            return "-" + minutes + ":" + seconds;
        } else {
            return minutes + ":" + seconds;
        }
    }
    
    /**
     * The colour and text size set here are replaced in onDraw by textColor and mTextSize.
     */
    private void initProgressBar(){
        paint = new Paint();  
        paint.setTextSize(12);  
        paint.setColor(0xff668800);  
        paint.setStyle(Paint.Style.FILL);
        
        textColor = 0xffffffff;
    }
    
	@Override
	public boolean onDown(MotionEvent arg0) {
    	return true;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent e, float distanceX, float distanceY) {
		// GestureDetector reports distanceX as the previous x minus the current x; negating it
		// makes rightward drags positive.
		handleScroll(-distanceX, distanceY, e);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return true;
	}
}
