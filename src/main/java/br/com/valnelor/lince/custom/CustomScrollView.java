package br.com.valnelor.lince.custom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A ScrollView that leaves the touches on some of its views (the map) to them, so dragging the
 * map moves the map and not the form around it.
 */
public class CustomScrollView extends ScrollView {
    private ArrayList<View> interceptScrollViews = new ArrayList<View>();

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addInterceptScrollView(View view) {
        interceptScrollViews.add(view);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int[] pos = new int[2];
        for (View view : interceptScrollViews) {
            // Screen coordinates on both sides, since the views may sit deep inside the scroll.
            view.getLocationOnScreen(pos);
            Rect area = new Rect(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight());
            if (area.contains((int) event.getRawX(), (int) event.getRawY()))
                return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
