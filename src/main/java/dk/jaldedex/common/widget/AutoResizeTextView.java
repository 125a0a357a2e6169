package dk.jaldedex.common.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single-line text view that shrinks its text from the maximum size until it fits the width, not
 * below the minimum size; text still too wide is cut, with an ellipsis if asked for.
 */
public class AutoResizeTextView extends TextView {

    private float maxTextSize;
    private float minTextSize = 1;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    /**
     * @param size the largest text size in pixels
     */
    public void setMaxTextSize(float size) {
        maxTextSize = size;
        requestLayout();
    }

    /**
     * @param size the smallest text size in pixels
     */
    public void setMinTextSize(float size) {
        minTextSize = size;
        requestLayout();
    }

    public void setAddEllipsis(boolean addEllipsis) {
        setEllipsize(addEllipsis ? TextUtils.TruncateAt.END : null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (width <= 0) {
            return;
        }

        String text = getText().toString();
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size - 1 >= minTextSize && paint.measureText(text) > width) {
            size -= 1;
            paint.setTextSize(size);
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
