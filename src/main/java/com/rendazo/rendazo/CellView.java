/*
 * Draws one grid cell: a picture stretched over the padded area, with one line of black
 * anti-aliased text centred under it. The constructor measures mString once through
 * invalidateTextPaintAndMeasurements, and onDraw uses those cached sizes. After mString changes,
 * that method must be called again, or the label is centred by the old width. A null mDrawable
 * draws only the text.
 */
package com.rendazo.rendazo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

// a grid cell: its picture with its label under it
public class CellView extends View {
    public String mString;
    public Drawable mDrawable;

    private int mTextSize;
    private TextPaint mTextPaint;
    private float mTextWidth;
    private float mTextHeight;

    public CellView(Context context, String string, Drawable drawable, int textSize) {
        super(context);
        mString = string;
        mDrawable = drawable;
        mTextSize = textSize;
        init(null, 0);
    }

    public void init(AttributeSet attrs, int defStyle) {
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(mTextSize);
        invalidateTextPaintAndMeasurements();
    }

    public void invalidateTextPaintAndMeasurements() {
        mTextWidth = mTextPaint.measureText(mString);
        // Descent minus ascent gives the full line height, because ascent is negative; onDraw
        // reserves this height under the picture.
        mTextHeight = mTextPaint.getFontMetrics().descent - mTextPaint.getFontMetrics().ascent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();

        if (mDrawable != null) {
            // Padded height 100 with a text height of 20 puts the picture's bounds from the top
            // down to 80. Setting mDrawable later shows only on the next draw, since nothing here
            // invalidates the view.
            mDrawable.setBounds(left, top, left + width, bottom - (int) mTextHeight);
            mDrawable.draw(canvas);
        }
        // The baseline sits one descent above the padded bottom so descenders stay inside the
        // view. A padded width of 100 and text width 40 start the label 30 in from the left
        // padding.
        canvas.drawText(mString, left + (width - mTextWidth) / 2, bottom - mTextPaint.getFontMetrics().descent, mTextPaint);
    }
}
