// Stand-in for the phone platform's count bubble (no registry serves it): a text view placed in
// layouts that shows a count.
package com.motorola.blur.util.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountIndicator extends TextView {

    public CountIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
