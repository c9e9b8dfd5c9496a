package com.galnedor.P2PCam264;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * This is a RelativeLayout with the three standard constructors, so it can be built in code or
 * inflated from XML, with or without a style.
 */
public class MonitorContainer extends RelativeLayout {
	public MonitorContainer(Context context) {
		super(context);
	}

    //
    // The normal constructor for creating graphical views of our hierarchy
    // of views
    //
    public MonitorContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MonitorContainer(Context context, AttributeSet attrs, int default_style) {
        super(context, attrs, default_style);
    }

}
