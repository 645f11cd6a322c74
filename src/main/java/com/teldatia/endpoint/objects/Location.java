package com.teldatia.endpoint.objects;

/**
 * A city known to the server, found by search.
 */
public class Location {

	String name;

	public String getName() {
		return name;
	}

}
