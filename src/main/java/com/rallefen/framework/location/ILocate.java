/*
 * Contract for a location source: start a fix, start an address fix, stop.
 */
package com.rallefen.framework.location;

public interface ILocate {
	public void startLocate(OnLocatedListener listener);
	public void startLocateAddress(OnLocatedListener listener);
	public void stopLocate();
}
