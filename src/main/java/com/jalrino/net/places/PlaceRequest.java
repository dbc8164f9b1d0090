package com.jalrino.net.places;

import java.util.List;

/**
 * Where to look for places: the current position, and the places found last time with the
 * position they were found at (null and 0 before the first lookup).
 */
public class PlaceRequest {

	public double latitude;
	public double longitude;
	public List placeFilters;
	public double savedLatitude;
	public double savedLongitude;
}
