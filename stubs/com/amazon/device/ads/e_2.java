// Stand-in for the Amazon Mobile Ads ad layout (obfuscated name e_2): the banner view that holds a
// local test ad.
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class e_2 extends FrameLayout {
    public e_2(Context context) {
        super(context);
        TextView text = new TextView(context);
        text.setText("Test ad");
        text.setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
