package com.teldatia.endpoint.objects;

/**
 * Body of every answer whose status is not 200.
 */
public class EndpointError {

	String message;

	public String getMessage() {
		return message;
	}

}
