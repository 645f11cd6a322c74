package com.teldatia.endpoint.objects;

/**
 * What a login or registration returns: the key sent with later calls and the signed-in user.
 */
public class Session {

	String sessionKey;
	User user;

	public String getSessionKey() {
		return sessionKey;
	}
	public User getUser() {
		return user;
	}

}
