package com.teldatia.endpoint.objects;

/**
 * An event with its owner embedded. location is free text and eventTimestamp is in epoch
 * milliseconds.
 */
public class Event {

	long id;
	String name;
	String location;
	String participants;
	long eventTimestamp;
	User user;
	boolean owner;

	public long getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getLocation() {
		return location;
	}
	public String getParticipants() {
		return participants;
	}
	public long getEventTimestamp() {
		return eventTimestamp;
	}
	public User getUser() {
		return user;
	}
	public boolean isOwner() {
		return owner;
	}

}
