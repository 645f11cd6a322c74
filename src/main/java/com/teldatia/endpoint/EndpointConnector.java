/*
 * Calls a remote JSON API over HTTP for users, sessions, audios, events, genres, locations and
 * uploads, with one public method per server operation. Each public method builds a URL from
 * ENDPOINT_SCHEME, ENDPOINT_URL and fixed path segments, then opens the request through
 * ConnectToEndpointGET, ConnectToEndpointPOST or ConnectToEndpointDELETE. It reads the
 * gzip-compressed reply with readInputStreamToString and lets Gson turn the text into a model
 * object. An exact 200 status yields the operation's model type, any other status yields an
 * EndpointError, and any exception yields null. Callers therefore receive a plain Object and must
 * tell the three outcomes apart with instanceof or a null check. No state is kept between calls
 * apart from the static constants.
 */
package com.teldatia.endpoint;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.teldatia.BaseActivity;
import com.teldatia.endpoint.objects.Audio;
import com.teldatia.endpoint.objects.Audios;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.endpoint.objects.Events;
import com.teldatia.endpoint.objects.Genres;
import com.teldatia.endpoint.objects.Locations;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.endpoint.objects.Upload;
import com.teldatia.endpoint.objects.UploadUrl;
import com.teldatia.endpoint.objects.User;
import com.teldatia.endpoint.objects.Users;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Has no instance fields. Every call opens its own HttpURLConnection and creates its own Gson, so
 * no call depends on an earlier one, and results only pass between operations through the caller,
 * such as the session key. The one order that matters is the one the server imposes: a Session
 * from a login or register call supplies the sessionKey that most other methods send.
 */
public class EndpointConnector
{
    private static final String TAG = "EndpointConnector";

    private static final String ENDPOINT_URL = System.getProperty("endpoint.url", "backend.example/_api");
    /**
     * Read from the system property endpoint.scheme at class initialisation. It becomes the scheme
     * of every built URL, so setting it to http switches all requests at once.
     */
    private static final String ENDPOINT_SCHEME = System.getProperty("endpoint.scheme", "https");

    private static final boolean DUMMY_DATA = false;

    /**
     * These constants are the wire names of form fields and query parameters, and the server
     * matches on them literally. Some pairs share a wire name: URL_NAME and URL_EVENT_NAME are
     * both "name", and URL_LOCATION and URL_EVENT_LOCATION are both "location". Editing one
     * constant therefore renames the field only for the methods that use that constant.
     */
    private static final String URL_EMAIL = "email";
    private static final String URL_PASSWORD_HASH = "passwordHash";
    private static final String URL_NAME = "name";
    private static final String URL_SESSION_KEY = "sessionKey";
    private static final String URL_DESCRIPTION = "description";
    private static final String URL_LATITUDE = "latitude";
    private static final String URL_LONGITUDE = "longitude";
    private static final String URL_SEARCH_QUERY = "query";
    private static final String URL_AUDIO_ID = "audioId";
    private static final String URL_ARTIST_ID = "artistId";
    private static final String URL_USER_ID = "userId";
    private static final String URL_EVENT_NAME = "name";
    private static final String URL_EVENT_PARTICIPIANTS = "participants";
    private static final String URL_EVENT_LOCATION = "location";
    private static final String URL_EVENT_TIMESTAMP = "eventTimestamp";
    private static final String URL_EVENT_ID = "eventId";
    private static final String URL_AUDIO_TITLE = "title";
    private static final String URL_AUDIO_PUBLISHED = "published";
    private static final String URL_AUDIO_YEAR = "year";
    private static final String URL_FACEBOOK_TOKEN = "token";
    private static final String URL_GENRE_ID = "genreId";
    private static final String URL_PASSWORD_HASH_NEW = "passwordHashNew";
    private static final String URL_PASSWORD_HASH_OLD = "passwordHashOld";
    private static final String URL_UPLOAD_ID = "uploadId";
    private static final String URL_UPLOAD_STATUS = "status";
    /**
     * Sent by editUser as "location". It differs from URL_LOCATION_NAME ("locationName"), which
     * the city-based lookups send as a query parameter.
     */
    private static final String URL_LOCATION = "location";
    private static final String URL_LANGUAGE = "language";
    private static final String URL_LOCATION_NAME = "locationName";

    /**
     * Posts the email and a hashed password as a form to user/login. Returns a Session on status
     * 200, an EndpointError parsed from the error body on any other status, or null when the
     * connection could not be set up or the reply could not be read. The later methods repeat this
     * same three-way result shape.
     */
    public Object userLogin(String email, String password)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("user")
                .appendPath("login");

        String myUrl = uri.build().toString();

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair(URL_EMAIL, email));

        // The form carries whatever BaseActivity.hashString returns for the password, under the
        // key passwordHash, and never the password argument itself. changePassword hashes the same
        // way, so a change to one must be matched in the other.
        data.add(new BasicNameValuePair(URL_PASSWORD_HASH, BaseActivity.hashString(password)));

        // ConnectToEndpointPOST has already written the form body by the time it returns. If it
        // returned null, the getResponseCode call below throws a NullPointerException, which the
        // catch turns into a null result.
        HttpURLConnection connection = ConnectToEndpointPOST(myUrl, data);

        try
        {
            // Only exactly 200 counts as success. readInputStreamToString reads the normal stream
            // for any status from 200 to 399. So a 201, for example, is read from the normal body
            // but parsed here as an EndpointError.
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Session.class);
            }
            else
            {
                // If the body was empty or not gzip, readInputStreamToString hands back "". Gson
                // turns that into null, so a server reply can still end up as a null result.
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "userLogin : " + e.getMessage());
        }

        return result;
    }

    /**
     * Posts name, email and hashed password as a form to user/register and returns a Session on
     * 200, exactly as userLogin does for login. The password goes through BaseActivity.hashString,
     * as in userLogin.
     */
    public Object userRegister(String name, String email, String password)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("user")
                .appendPath("register");

        String myUrl = uri.build().toString();

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair(URL_NAME, name));

        data.add(new BasicNameValuePair(URL_EMAIL, email));

        data.add(new BasicNameValuePair(URL_PASSWORD_HASH, BaseActivity.hashString(password)));

        HttpURLConnection connection = ConnectToEndpointPOST(myUrl, data);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Session.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "UserRegister : " + e.getMessage());
        }

        return result;
    }

    /**
     * Fetches Users from artist/nearby/hot with the session key and coordinates as query
     * parameters. The request is a GET, so it has no body.
     */
    public Object getNearbyHottestArtist(String sessionKey, double latitude, double longitude)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        // String.valueOf writes each double in Java's default form. A latitude of 52.5 becomes
        // "52.5", but 0.0001 becomes "1.0E-4", because magnitudes below 0.001 switch to exponent
        // notation. appendQueryParameter then percent-encodes each value.
        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("artist")
                .appendPath("nearby")
                .appendPath("hot")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_LATITUDE, String.valueOf(latitude))
                .appendQueryParameter(URL_LONGITUDE, String.valueOf(longitude));

        String myUrl = uri.build().toString();

        // The returned connection is only configured at this point. The GET is actually sent when
        // getResponseCode is called inside the try.
        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Users.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getNearbyHottestArtist : " + e.getMessage());
        }

        return result;
    }

    /**
     * Uses the same artist/nearby/hot path as getNearbyHottestArtist but sends locationName
     * instead of latitude and longitude. Only the parameter set tells the two requests apart on
     * the server side, and a 200 reply is parsed as Users.
     */
    public Object getCityHottestArtist(String sessionKey, String locationName)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("artist")
                .appendPath("nearby")
                .appendPath("hot")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_LOCATION_NAME, locationName);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Users.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getNearbyHottestArtist : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs artist/hot with only the session key and parses a 200 reply as Users. No location
     * parameter is sent.
     */
    public Object getHottestArtist(String sessionKey)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("artist")
                .appendPath("hot")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Users.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "GetHottestArtist : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs event/nearby/newest with a locationName instead of coordinates and parses a 200 reply
     * as Events. The path is shared with getNearbyNewestEvents.
     */
    public Object getCityNewestEvent(String sessionKey, String locationName)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("event")
                .appendPath("nearby")
                .appendPath("newest")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_LOCATION_NAME, locationName);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Events.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getCityEvent : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs event/nearby/newest with the coordinates, formatted by String.valueOf as in
     * getNearbyHottestArtist, and parses a 200 reply as Events.
     */
    public Object getNearbyNewestEvents(String sessionKey, double latitude, double longitude)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("event")
                .appendPath("nearby")
                .appendPath("newest")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_LATITUDE, String.valueOf(latitude))
                .appendQueryParameter(URL_LONGITUDE, String.valueOf(longitude));

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Events.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getNearbyEvents : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs audio/nearby/newest with latitude and longitude and parses a 200 reply as Audios.
     */
    public Object getNearbyNewestAudios(String sessionKey, double latitude, double longitude)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("nearby")
                .appendPath("newest")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_LATITUDE, String.valueOf(latitude))
                .appendQueryParameter(URL_LONGITUDE, String.valueOf(longitude));

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audios.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "GetHottestArtist : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs audio/nearby/newest with a locationName in place of coordinates and parses a 200 reply
     * as Audios.
     */
    public Object getCityNewestAudios(String sessionKey, String locationName)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("nearby")
                .appendPath("newest")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_LOCATION_NAME, locationName);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audios.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "GetHottestArtist : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs audio/all with the session key alone and parses a 200 reply as Audios.
     */
    public Object getNewestAudios(String sessionKey)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("all")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audios.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "GetHottestArtist : " + e.getMessage());
        }

        return result;
    }

    /**
     * Sends the search text as the query parameter "query" on a GET to search/audio and parses a
     * 200 reply as Audios.
     */
    public Object searchAudios(String sessionKey, String searchQuery)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        // Uri.Builder percent-encodes the search text, so "rock & roll" travels as
        // rock%20%26%20roll. The ampersand cannot split the parameter, and spaces become %20
        // rather than the '+' that getQuery produces for form bodies.
        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("search")
                .appendPath("audio")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_SEARCH_QUERY, searchQuery);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audios.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "SearchAudios : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs search/event with the session key and query text and parses a 200 reply as Events.
     * Every path through the method assigns result, so the starting null is always overwritten.
     */
    public Object searchEvents(String sessionKey, String searchQuery)
    {
        Object result = null;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("search")
                .appendPath("event")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_SEARCH_QUERY, searchQuery);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Events.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "searchEvents : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs search/location with the query text and parses a 200 reply as Locations.
     */
    public Object getSonikLocations(String sessionKey, String searchQuery)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("search")
                .appendPath("location")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_SEARCH_QUERY, searchQuery);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Locations.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getSonikLocations : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs search/artist with the query text and parses a 200 reply as Users.
     */
    public Object searchArtists(String sessionKey, String searchQuery)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("search")
                .appendPath("artist")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_SEARCH_QUERY, searchQuery);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Users.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "SearchArtists : " + e.getMessage());
        }

        return result;
    }

    /**
     * Posts the session key and audioId as a form to audio/favorite/add and parses a 200 reply as
     * an Audio.
     */
    public Object addAudioToFavorite(String sessionKey, String audioId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("favorite")
                .appendPath("add");

        String myUrl = uri.build().toString();

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair(URL_SESSION_KEY, sessionKey));

        data.add(new BasicNameValuePair(URL_AUDIO_ID, audioId));

        HttpURLConnection connection = ConnectToEndpointPOST(myUrl, data);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audio.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "addAudioToFavorite : " + e.getMessage());
        }

        return result;
    }

    /**
     * Sends a DELETE to audio/favorite/remove. ConnectToEndpointDELETE writes no body, so the
     * session key and audioId travel in the query string. A 200 reply is parsed as an Audio.
     */
    public Object removeAudioFromFavorite(String sessionKey, String audioId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("favorite")
                .appendPath("remove")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_AUDIO_ID, audioId);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointDELETE(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audio.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "removeAudioFromFavorite : " + e.getMessage());
        }

        return result;
    }

    /**
     * Posts the session key and audioId as a form to audio/like/add and parses a 200 reply as an
     * Audio.
     */
    public Object addAudioLike(String sessionKey, String audioId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("like")
                .appendPath("add");

        String myUrl = uri.build().toString();

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair(URL_SESSION_KEY, sessionKey));

        data.add(new BasicNameValuePair(URL_AUDIO_ID, audioId));

        HttpURLConnection connection = ConnectToEndpointPOST(myUrl, data);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audio.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "addAudioLike : " + e.getMessage());
        }

        return result;
    }

    /**
     * Sends a DELETE to audio/like/remove with the session key and audioId in the query string and
     * parses a 200 reply as an Audio.
     */
    public Object removeAudioLike(String sessionKey, String audioId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("like")
                .appendPath("remove")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_AUDIO_ID, audioId);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointDELETE(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audio.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "removeAudioLike : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs audio/favorite/my with the session key and parses a 200 reply as Audios.
     */
    public Object getMyFavorites(String sessionKey)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("favorite")
                .appendPath("my")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audios.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "removeAudioFromFavorite : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs event/all with the session key and parses a 200 reply as Events.
     */
    public Object getEvents(String sessionKey)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("event")
                .appendPath("all")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Events.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getEvents : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs event/my with the session key and parses a 200 reply as Events.
     */
    public Object getMyEvents(String sessionKey)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("event")
                .appendPath("my")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Events.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getMyEvents : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs event/user with the session key and userId as query parameters and parses a 200 reply
     * as Events.
     */
    public Object getEventsFromUser(String sessionKey, String userId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("event")
                .appendPath("user")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_USER_ID, userId);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Events.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getMyEvents : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs event/get for one eventId and parses a 200 reply as a single Event rather than an
     * Events list.
     */
    public Object getEvent(String sessionKey, String eventId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("event")
                .appendPath("get")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_EVENT_ID, eventId);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Event.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getEvent : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs audio/artist and sends the artistId argument as the artistId query parameter. A 200
     * reply is parsed as Audios.
     */
    public Object getUserAudios(String sessionKey, String artistId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("artist")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_ARTIST_ID, artistId);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audios.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getUserAudios : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs audio/my/published with the session key and parses a 200 reply as Audios.
     */
    public Object getMyPublishedAudios(String sessionKey)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("my")
                .appendPath("published")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audios.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getMyPublishedAudios : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs audio/my/unpublished, the counterpart of getMyPublishedAudios, and parses a 200 reply
     * as Audios.
     */
    public Object getMyNotPublishedAudios(String sessionKey)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("my")
                .appendPath("unpublished")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audios.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getMyPublishedAudios : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs user/me with only the session key and parses a 200 reply as a User.
     */
    public Object getMe(String sessionKey)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("user")
                .appendPath("me")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), User.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getMe : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs user/get with the session key and userId and parses a 200 reply as a User.
     */
    public Object getUser(String sessionKey, String userId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("user")
                .appendPath("get")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_USER_ID, userId);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), User.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getUser : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs genre/all with the session key and parses a 200 reply as Genres.
     */
    public Object getAllGenres(String sessionKey)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("genre")
                .appendPath("all")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Genres.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "GetAllGenres : " + e.getMessage());
        }

        return result;
    }

    /**
     * Posts the session key, name, description, genreId and location as one form to user/edit and
     * parses a 200 reply as a User. All five fields are always sent. A null argument makes
     * URLEncoder throw inside getQuery, ConnectToEndpointPOST returns null, and the whole call
     * returns null.
     */
    public Object editUser(String sessionKey, String name, String description, String genreId, String location)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("user")
                .appendPath("edit");

        String myUrl = uri.build().toString();

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair(URL_SESSION_KEY, sessionKey));

        data.add(new BasicNameValuePair(URL_NAME, name));

        data.add(new BasicNameValuePair(URL_DESCRIPTION, description));

        data.add(new BasicNameValuePair(URL_GENRE_ID, genreId));
        
        data.add(new BasicNameValuePair(URL_LOCATION, location));

        HttpURLConnection connection = ConnectToEndpointPOST(myUrl, data);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), User.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "editUser : " + e.getMessage());
        }

        return result;
    }

    /**
     * Posts the email alone to user/password/reset. No session key is sent. Success returns a
     * String rather than a model object.
     */
    public Object resetPassword(String email)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("user")
                .appendPath("password")
                .appendPath("reset");

        String myUrl = uri.build().toString();

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair(URL_EMAIL, email));

        HttpURLConnection connection = ConnectToEndpointPOST(myUrl, data);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                // The success body is read and then discarded. result becomes the empty String,
                // which sets success apart from null (failure) and from an EndpointError (rejected
                // request).
                readInputStreamToString(connection);

                result = "";
            }

            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "resetPassword : " + e.getMessage());
        }

        return result;
    }

    /**
     * Posts the email together with the hashes of the old and new passwords to
     * user/password/change. As in resetPassword, success yields the empty String and any other
     * status yields an EndpointError.
     */
    public Object changePassword(String email, String oldPassword, String newPassword)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("user")
                .appendPath("password")
                .appendPath("change");

        String myUrl = uri.build().toString();

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair(URL_EMAIL, email));

        data.add(new BasicNameValuePair(URL_PASSWORD_HASH_OLD, BaseActivity.hashString(oldPassword)));

        data.add(new BasicNameValuePair(URL_PASSWORD_HASH_NEW, BaseActivity.hashString(newPassword)));

        HttpURLConnection connection = ConnectToEndpointPOST(myUrl, data);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                // The reply is read and dropped, and "" marks success.
                readInputStreamToString(connection);

                result = "";
            }

            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "resetPassword : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs uploadurl/picture/user with the session key and parses a 200 reply as an UploadUrl.
     */
    public Object getUploadurlPicture(String sessionKey)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("uploadurl")
                .appendPath("picture")
                .appendPath("user")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), UploadUrl.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getUploadurlPicture : " + e.getMessage());
        }

        return result;
    }

    /**
     * Sends the upload id and new status as query parameters on a GET to upload/update/status and
     * parses a 200 reply as an Upload. The status string is passed through unchanged.
     */
    public Object updateUploadStatus(String sessionKey, String uploadId, String status)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("upload")
                .appendPath("update")
                .appendPath("status")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_UPLOAD_ID, uploadId)
                .appendQueryParameter(URL_UPLOAD_STATUS, status);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Upload.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "updateUploadStatus : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs upload/status with only the uploadId. Unlike the other methods, it sends no session
     * key. A 200 reply is parsed as an Upload.
     */
    public Object getUploadStatus(String uploadId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("upload")
                .appendPath("status")
                .appendQueryParameter(URL_UPLOAD_ID, uploadId);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Upload.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getUpload : " + e.getMessage());
        }

        return result;
    }

    /**
     * Posts the session key, title, published flag, audioId and year to audio/edit. published and
     * year are Strings and are sent as given. A null in any of them makes the call return null, as
     * in editUser. A 200 reply is parsed as an Audio.
     */
    public Object editAudio(String sessionKey, String title, String published, String audioId, String year)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("edit");

        String myUrl = uri.build().toString();

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair(URL_SESSION_KEY, sessionKey));

        data.add(new BasicNameValuePair(URL_AUDIO_TITLE, title));

        data.add(new BasicNameValuePair(URL_AUDIO_PUBLISHED, published));

        data.add(new BasicNameValuePair(URL_AUDIO_ID, audioId));

        data.add(new BasicNameValuePair(URL_AUDIO_YEAR, year));

        HttpURLConnection connection = ConnectToEndpointPOST(myUrl, data);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audio.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "editAudio : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs audio/get for one audioId and parses a 200 reply as an Audio.
     */
    public Object getAudio(String sessionKey, String audioId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("get")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_AUDIO_ID, audioId);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audio.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getAudio : " + e.getMessage());
        }

        return result;
    }

    /**
     * Posts a token under the form key "token" to user/facebook and parses a 200 reply as a
     * Session, the same type that userLogin returns.
     */
    public Object UserLoginFacebook(String token)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("user")
                .appendPath("facebook");

        String myUrl = uri.build().toString();

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair(URL_FACEBOOK_TOKEN, token));

        HttpURLConnection connection = ConnectToEndpointPOST(myUrl, data);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Session.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "UserLoginFacebook : " + e.getMessage());
        }

        return result;
    }

    /**
     * GETs uploadurl/audio/original with the session key and parses a 200 reply as an UploadUrl.
     */
    public Object getUploadurlSong(String sessionKey)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("uploadurl")
                .appendPath("audio")
                .appendPath("original")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointGET(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), UploadUrl.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "getUploadurlSong : " + e.getMessage());
        }

        return result;
    }

    /**
     * Posts the session key and audioId to audio/play and parses a 200 reply as an Audio.
     */
    public Object countAudioPlay(String sessionKey, String audioId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("play");

        String myUrl = uri.build().toString();

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair(URL_SESSION_KEY, sessionKey));

        data.add(new BasicNameValuePair(URL_AUDIO_ID, audioId));

        HttpURLConnection connection = ConnectToEndpointPOST(myUrl, data);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audio.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "CountAudioPlay : " + e.getMessage());
        }

        return result;
    }

    /**
     * Posts a new event to event/create as five form fields. participants and eventTimestamp are
     * opaque Strings that are sent unchanged. A 200 reply is parsed as an Event.
     */
    public Object createEvent(String sessionKey, String name, String participants, String location, String eventTimestamp)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("event")
                .appendPath("create");

        String myUrl = uri.build().toString();

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair(URL_SESSION_KEY, sessionKey));

        data.add(new BasicNameValuePair(URL_EVENT_NAME, name));

        data.add(new BasicNameValuePair(URL_EVENT_PARTICIPIANTS, participants));

        data.add(new BasicNameValuePair(URL_EVENT_LOCATION, location));

        data.add(new BasicNameValuePair(URL_EVENT_TIMESTAMP, eventTimestamp));

        HttpURLConnection connection = ConnectToEndpointPOST(myUrl, data);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Event.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "editEvent : " + e.getMessage());
        }

        return result;
    }

    /**
     * Posts to event/edit with the same fields as createEvent plus eventId, in the order
     * sessionKey, eventId, name, participants, location, timestamp. A 200 reply is parsed as an
     * Event.
     */
    public Object editEvent(String sessionKey, String eventId, String eventName, String participants, String eventLocation, String eventTimestamp)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("event")
                .appendPath("edit");

        String myUrl = uri.build().toString();

        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair(URL_SESSION_KEY, sessionKey));

        data.add(new BasicNameValuePair(URL_EVENT_ID, eventId));

        data.add(new BasicNameValuePair(URL_EVENT_NAME, eventName));

        data.add(new BasicNameValuePair(URL_EVENT_PARTICIPIANTS, participants));

        data.add(new BasicNameValuePair(URL_EVENT_LOCATION, eventLocation));

        data.add(new BasicNameValuePair(URL_EVENT_TIMESTAMP, eventTimestamp));

        HttpURLConnection connection = ConnectToEndpointPOST(myUrl, data);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Event.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "editEvent : " + e.getMessage());
        }

        return result;
    }

    /**
     * Sends a DELETE to event/delete with the session key and eventId in the query string and
     * parses a 200 reply as an Event.
     */
    public Object deleteEvent(String sessionKey, String eventId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("event")
                .appendPath("delete")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_EVENT_ID, eventId);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointDELETE(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Event.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "deleteEvent : " + e.getMessage());
        }

        return result;
    }

    /**
     * Sends a DELETE to audio/delete with the session key and audioId in the query string and
     * parses a 200 reply as an Audio.
     */
    public Object deleteAudio(String sessionKey, String audioId)
    {
        Object result;

        Uri.Builder uri = new Uri.Builder();

        uri.scheme(ENDPOINT_SCHEME)
                .encodedAuthority(ENDPOINT_URL)
                .appendPath("audio")
                .appendPath("delete")
                .appendQueryParameter(URL_SESSION_KEY, sessionKey)
                .appendQueryParameter(URL_AUDIO_ID, audioId);

        String myUrl = uri.build().toString();

        HttpURLConnection connection = ConnectToEndpointDELETE(myUrl);

        try
        {
            if (connection.getResponseCode() == 200)
            {
                result = new Gson().fromJson(readInputStreamToString(connection), Audio.class);
            }
            else
            {
                result = new Gson().fromJson(readInputStreamToString(connection), EndpointError.class);
            }
        }

        catch (Exception e)
        {
            result = null;

            Log.d(TAG, "deleteAudio : " + e.getMessage());
        }

        return result;
    }

    /**
     * Returns an unconnected GET connection, or null if the URL is malformed or openConnection
     * fails. No timeouts are set here, so GET requests keep the connection's defaults. POST
     * requests, by contrast, get explicit read and connect timeouts.
     */
    private HttpURLConnection ConnectToEndpointGET(String url)
    {
        HttpURLConnection connection;

        try
        {
            connection = (HttpURLConnection) (new URL(url)).openConnection();

            connection.setRequestMethod("GET");

            connection.setDoInput(true);

            connection.setRequestProperty("User-Agent", "Android, gzip");
            
            // readInputStreamToString always unwraps the reply with GZIPInputStream. This header
            // and that reader must therefore change together, because a body that is not gzip
            // makes the reader fall back to "".
            connection.setRequestProperty("Accept-Encoding", "gzip");
        }

        catch (Exception e)
        {
            connection = null;

            Log.d(TAG, "ConnectToEndpoint : " + e.getMessage());
        }

        return connection;
    }

    /**
     * Opens a POST, sets its headers and timeouts, and writes the form-encoded params before
     * returning. The caller only has to read the status and body afterwards. Any failure,
     * including a null parameter value, is logged and turns into a null return.
     */
    private HttpURLConnection ConnectToEndpointPOST(String url, List<NameValuePair> params)
    {
        HttpURLConnection connection;

        try
        {
            connection = (HttpURLConnection) (new URL(url)).openConnection();

            connection.setRequestMethod("POST");

            connection.setRequestProperty("User-Agent", "Android, gzip");

            connection.setRequestProperty("Accept-Encoding", "gzip");

            // Sets a 10 000 ms read timeout and a 15 000 ms connect timeout, for this method only.
            // A timeout while writing shows up as an exception, so this method returns null. A
            // timeout while reading the reply happens later, in the caller's try block.
            connection.setReadTimeout(10000);

            connection.setConnectTimeout(15000);

            connection.setDoInput(true);

            // doOutput must be true before getOutputStream, or HttpURLConnection throws a
            // ProtocolException. Setting it also commits the connection to sending a body.
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();

            // The writer is UTF-8, but getQuery has already percent-encoded everything to ASCII.
            // For example, "é" is written as %C3%A9, so the charset here makes no difference to
            // the bytes sent.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            // getQuery can throw for a null name or value. The catch below turns that into a null
            // connection, so the calling method returns null.
            writer.write(getQuery(params));

            writer.flush();

            writer.close();

            os.close();
        }

        catch (Exception e)
        {
            connection = null;

            Log.d(TAG, "ConnectToEndpoint : " + e.getMessage());
        }

        return connection;
    }

    /**
     * Same as ConnectToEndpointGET except for the DELETE method. Every DELETE call here therefore
     * puts its parameters in the query string.
     */
    private HttpURLConnection ConnectToEndpointDELETE(String url)
    {
        HttpURLConnection connection;

        try
        {
            connection = (HttpURLConnection) (new URL(url)).openConnection();

            connection.setRequestMethod("DELETE");

            connection.setDoInput(true);

            connection.setRequestProperty("User-Agent", "Android, gzip");

            connection.setRequestProperty("Accept-Encoding", "gzip");
        }

        catch (Exception e)
        {
            connection = null;

            Log.d(TAG, "ConnectToEndpoint : " + e.getMessage());
        }

        return connection;
    }

    /**
     * Reads the entire reply as UTF-8 text and never throws. It chooses the normal or the error
     * stream based on the status, and any failure, such as a missing stream, a body that is not
     * gzip or an I/O error, gives "". Because Gson turns "" into null, a reader failure reaches
     * callers as a null result.
     */
    private String readInputStreamToString(HttpURLConnection connection)
    {
        String output;

        try
        {
            // Status 200 through 399 reads getInputStream, and 400 and above read getErrorStream.
            // For example, a 404 takes the error branch. If getErrorStream returns null because
            // there is no body, the GZIPInputStream constructor throws, and the method returns "".
            if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 400)
            {
                // READ INPUT STREAM AS INPUT STREAM
                GZIPInputStream input = new GZIPInputStream(connection.getInputStream());
                // IOUtils.toString loads the whole decompressed body into memory in one step, so
                // the size of a reply is limited only by available memory.
                output = IOUtils.toString(input, "utf-8");
                input.close();
            }

            else
            {
                // READ ERROR STREAM AS INPUT STREAM
                GZIPInputStream input = new GZIPInputStream(connection.getErrorStream());
                // The error body has to be gzip too. Otherwise the GZIPInputStream constructor
                // throws before anything is read.
                output = IOUtils.toString(input, "utf-8");
                input.close();
            }

            // The body may carry session keys, so only its size is logged
            Log.d(TAG, "Input length = " + output.length());
        }

        catch (Exception e)
        {
            // The empty-string fallback lets callers skip their own null checks, but it also hides
            // the reason for the failure, which appears only in this log line.
            output = "";

            Log.d(TAG, "readInputStreamToString : " + e.getMessage());
        }

        return output;
    }

    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();

        // The flag adds '&' only between pairs. Three pairs therefore produce two separators and
        // no leading or trailing '&'.
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                result.append("&");
            }

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));

            result.append("=");

            // URLEncoder turns spaces into '+' and reserved characters into %XX, so '&' or '='
            // inside a value cannot break the pairing. A null value throws a NullPointerException,
            // which propagates to ConnectToEndpointPOST.
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
