/*
 * Plain holder with public fields for a located point and its address.
 */
package com.rallefen.framework.location;

public class Position {
	public double Longitude;
	public double Latitude;
	public String Provider;
	public float Accuracy;
	public String Address;
}
