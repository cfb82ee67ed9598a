/*
 * Contract for strategies that find a position or address and can stop.
 */
package com.rallefen.framework.location;

public interface ILocateStrategy {
	public void locatePosition(OnLocatedListener onLocatedListener);
	public void locateAddress(OnLocatedListener onLocatedListener);
	public void stop();
}
