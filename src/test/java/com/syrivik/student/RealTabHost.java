package com.syrivik.student;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow adds no tab indicator views, which MainActivity styles one by
 * one; this empty shadow (robolectric.properties) lets the real TabHost code run instead.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The tab spec's shadow goes too, so that the real indicator is made. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
