package com.garrato.robo;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;

/** Replaces ShadowTabActivity, whose getTabHost() returns a new, detached TabHost. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class RealTabActivityShadow extends RealActivityGroupShadow {}
