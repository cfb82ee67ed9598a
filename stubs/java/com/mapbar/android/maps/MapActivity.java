// Plain stand-in for the Mapbar map SDK (a map renderer; here no tiles), written here from its callers.
package com.mapbar.android.maps;

import android.app.Activity;

/**
 * 显示MapView的Activity
 */
public abstract class MapActivity extends Activity {

	/**
	 * 是否正在显示路线
	 */
	protected abstract boolean isRouteDisplayed();
}
