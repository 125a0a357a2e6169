package dk.jaldedex.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Radio group drawn as a row of equal segments, one radio button each.
 */
public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the buttons with count empty segments; segment i is child i and carries its index
     * as its tag.
     */
    public void setSegmentCount(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            RadioButton button = new RadioButton(getContext());
            button.setId(generateViewId());
            button.setTag(String.valueOf(i));
            button.setGravity(Gravity.CENTER);
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
