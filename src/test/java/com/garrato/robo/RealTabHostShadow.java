package com.garrato.robo;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's ShadowTabHost (which fakes addTab/setCurrentTab and never starts
 * intent-content activities) with a shadow that implements nothing, so TabHost's real code runs.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {}
