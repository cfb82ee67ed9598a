/*
 * A Location that also carries an address string, with a sentinel value marking that no address
 * was set.
 */
package com.rallefen.framework.location;

import android.location.Location;

public class Address extends Location {
    private static final String NO_ADDRESS = "NO_ADDRESS";
    private String mAddress = NO_ADDRESS;

    public Address(Location l) {
        super(l);
    }
    public Address(String provider) {
        super(provider);
    }
    
    public String getAddress(){
        return mAddress;
    }
    
    public void setAddress(String addr) {
        mAddress = addr;
    }
    
    /**
     * setAddress(null) makes this true, because only the sentinel counts as no address.
     */
    public boolean hasAddress(){
        return !NO_ADDRESS.equals(mAddress);
    }

}
