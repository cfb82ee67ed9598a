/*
 * Singleton implementation of ILocate that forwards each start and stop request to the
 * DefaultLocateStrategy singleton, passing it the stored context.
 */
package com.rallefen.framework.location;

import android.content.Context;

public class PDWLocate implements ILocate{
	private static final String TAG="PDWLocate";
	private static PDWLocate INSTANCE;
	private static Context mContext;
	private PDWLocate() {
	}
	public static PDWLocate instance(Context con)
	{
		// The context is stored only on first creation; later calls return the same instance and
		// ignore their argument.
		if(INSTANCE==null){
			INSTANCE=new PDWLocate();
			mContext=con;
		}
		
		return INSTANCE;
	}
	@Override
	public void startLocate(OnLocatedListener listener) {
		DefaultLocateStrategy.instance(mContext).locatePosition(listener);
	}

	@Override
	public void startLocateAddress(OnLocatedListener listener) {
		DefaultLocateStrategy.instance(mContext).locateAddress(listener);
	}

	@Override
	public void stopLocate() {
		DefaultLocateStrategy.instance(mContext).stop();
	}

}
