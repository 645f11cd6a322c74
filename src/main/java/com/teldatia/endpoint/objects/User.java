package com.teldatia.endpoint.objects;

/**
 * A user; an artist is a user with a genre. The counts add up those of the artist's audios, and
 * picture stays null until one is uploaded.
 */
public class User {

	long id;
	String name;
	boolean artist;
	Genre artistGenre;
	String artistLocation;
	String artistDescription;
	long artistFavoriteCount;
	long artistPlayCount;
	long artistLikeCount;
	Picture picture;

	public long getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public boolean isArtist() {
		return artist;
	}
	public Genre getArtistGenre() {
		return artistGenre;
	}
	public String getArtistLocation() {
		return artistLocation;
	}
	public String getArtistDescription() {
		return artistDescription;
	}
	public long getArtistFavoriteCount() {
		return artistFavoriteCount;
	}
	public long getArtistPlayCount() {
		return artistPlayCount;
	}
	public long getArtistLikeCount() {
		return artistLikeCount;
	}
	public Picture getPicture() {
		return picture;
	}

}
