/*
 * Public-field record holding a picture's id, date and URL.
 */
package com.teldatia.utils.appengineuploader;

public class Picture {
    public long id;
    public long date;
    public String url;
}
