package com.teldatia.endpoint.objects;

/**
 * One audio as the server sends it. favorite and owner are seen from the asking user; year is 0
 * when unknown.
 */
public class Audio {

	long id;
	String title;
	User user;
	boolean favorite;
	boolean owner;
	String shareUrl;
	String audioUrlHigh;
	String filename;
	long year;
	boolean published;

	public long getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public User getUser() {
		return user;
	}
	public boolean isFavorite() {
		return favorite;
	}
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	public boolean isOwner() {
		return owner;
	}
	public String getShareUrl() {
		return shareUrl;
	}
	public String getAudioUrlHigh() {
		return audioUrlHigh;
	}
	public String getFilename() {
		return filename;
	}
	public long getYear() {
		return year;
	}
	public boolean isPublished() {
		return published;
	}

}
