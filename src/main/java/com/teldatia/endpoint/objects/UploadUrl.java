/*
 * Holds a single upload address string with a plain getter and setter.
 */
package com.teldatia.endpoint.objects;

public class UploadUrl {
	
	String uploadUrl;
	
	public String getUploadUrl() {
		return uploadUrl;
	}
	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

}
