/*
 * Lets any number of page-change listeners follow one ViewPager. Both constructors install a
 * single listener through setOnPageChangeListener. That listener forwards every scroll, selection
 * and scroll-state event to each listener in the list, in the order they were added.
 */
package com.jaltatix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The support ViewPager of this library version takes one listener only (setOnPageChangeListener);
 * this one keeps a list and hands every event to all of them.
 */
public class MyViewPager extends ViewPager {
    /**
     * Nothing removes a listener from this list, and one added twice is called twice per event.
     */
    private final List<OnPageChangeListener> pageChangeListeners = new ArrayList<OnPageChangeListener>();

    public MyViewPager(Context context) {
        super(context);
        init();
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A later setOnPageChangeListener call from outside would replace this forwarder, and the
        // listeners in the list would stop hearing events.
        setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The size is read on every pass, so a listener added during dispatch is also
                // called for the current event.
                for (int i = 0; i < pageChangeListeners.size(); i++) {
                    pageChangeListeners.get(i).onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < pageChangeListeners.size(); i++) {
                    pageChangeListeners.get(i).onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (int i = 0; i < pageChangeListeners.size(); i++) {
                    pageChangeListeners.get(i).onPageScrollStateChanged(state);
                }
            }
        });
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListeners.add(listener);
    }
}
