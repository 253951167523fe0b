/*
 * Pager that never starts a page swipe over the view with id R.id.map, so horizontal drags there
 * move the map instead of changing pages.
 */
package com.bellalix.eds;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {

        // super.canScroll checks children by calling canScroll on each of them, so this id test
        // also catches the map when it is nested deeper in a page.
        if (v.getId() == R.id.map) {
            Log.d("myviewpager", "got map view:" + v.toString());
            return true;
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
