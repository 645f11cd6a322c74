package com.teldatia.endpoint.objects;

/**
 * A user's picture: a thumbnail URL for lists and a large one for the preview.
 */
public class Picture {

	String urlSmall;
	String urlLarge;

	public String getUrlSmall() {
		return urlSmall;
	}
	public String getUrlLarge() {
		return urlLarge;
	}

}
