package com.teldatia.endpoint.objects;

/**
 * A song upload. status is one of the STATUS_ words; audioId is set once the upload has become
 * an audio of the user.
 */
public class Upload {

	public static final String STATUS_UPLOADED = "uploaded";
	public static final String STATUS_CLAIMED = "claimed";
	public static final String STATUS_DONE = "done";

	long uploadId;
	String status;
	long audioId;

	public long getUploadId() {
		return uploadId;
	}
	public String getStatus() {
		return status;
	}
	public long getAudioId() {
		return audioId;
	}

}
