package com.teldatia.endpoint.objects;

/**
 * A music genre an artist can choose.
 */
public class Genre {

	long id;
	String name;

	public long getId() {
		return id;
	}
	public String getName() {
		return name;
	}

}
