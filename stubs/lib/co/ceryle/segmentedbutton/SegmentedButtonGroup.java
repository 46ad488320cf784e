// Stand-in written for this project for the segmented button library's SegmentedButtonGroup; holds only what the app calls.
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Horizontal group whose XML children are the segments; one of them is selected at a time.
 */
public class SegmentedButtonGroup extends LinearLayout {

    public interface OnClickedButtonPosition {
        void onClickedButtonPosition(int position);
    }

    private OnClickedButtonPosition listener;
    private int position;

    public SegmentedButtonGroup(Context context) {
        this(context, null);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int index = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPosition(index, true);
                }
            });
        }
    }

    public void setOnClickedButtonPosition(OnClickedButtonPosition listener) {
        this.listener = listener;
    }

    /** Selects the segment at position and tells the listener; there is no animation. */
    public void setPosition(int position, boolean withAnimation) {
        this.position = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        if (listener != null) {
            listener.onClickedButtonPosition(position);
        }
    }

    public int getPosition() {
        return position;
    }
}
