package com.garrato.robo;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Replaces ShadowTabHost.ShadowTabSpec: real TabSpec.setIndicator/setContent. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {}
