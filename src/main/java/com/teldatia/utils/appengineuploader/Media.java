/*
 * Public-field media record; its two constants name the picture and video type values.
 */
package com.teldatia.utils.appengineuploader;

public class Media {
    public static String MEDIA_TYPE_PICTURE = "picture";
    public static String MEDIA_TYPE_VIDEO = "video";

    public String type;
    public Long id;
    public long date;
    public String url;
}
