// Stand-in for the NumberPicker widget of com.quietlycoding.android.picker (a library that can't
// be had here): a small working replacement with a "-" button, the value and a "+" button that
// move the value inside the range, wrapping only when asked.
package com.quietlycoding.android.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NumberPicker extends LinearLayout {

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private final Button decrementButton;
    private final Button incrementButton;
    private final TextView valueText;
    private int start = 0;
    private int end = 0;
    private int current;
    private boolean wrap = true;
    private OnChangedListener listener;

    /**
     * Builds only two buttons and a plain text view, so unlike the library picker the value cannot
     * be typed in and holding a button does not repeat.
     */
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        decrementButton = new Button(context);
        decrementButton.setText("-");
        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        valueText.setMinEms(2);
        incrementButton = new Button(context);
        incrementButton.setText("+");
        addView(decrementButton);
        addView(valueText);
        addView(incrementButton);
        decrementButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                changeCurrent(current - 1);
            }
        });
        incrementButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                changeCurrent(current + 1);
            }
        });
        showCurrent();
    }

    public void setOnChangeListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
        current = start;
        showCurrent();
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setCurrent(int current) {
        this.current = current;
        showCurrent();
    }

    public int getCurrent() {
        return current;
    }

    private void changeCurrent(int value) {
        if (value > end) {
            value = wrap ? start : end;
        } else if (value < start) {
            value = wrap ? end : start;
        }
        int previous = current;
        current = value;
        showCurrent();
        if (listener != null && previous != current) {
            listener.onChanged(this, previous, current);
        }
    }

    private void showCurrent() {
        valueText.setText(String.valueOf(current));
    }
}
