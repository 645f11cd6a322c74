/*
 * Stand-in for the app's backend: the HTTP API that EndpointConnector calls (base path /_api, gzip
 * JSON answers in the shape of endpoint.objects), the one-time upload URLs that
 * AppEngineFileUploader posts to, and the PC upload page. Everything is kept in memory. The
 * upload status words are the app's Upload.STATUS_* constants.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teldatia.endpoint.objects.Upload;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Serves the app's API, the one-time upload URLs, the PC upload page, share pages and stored files
 * from one loopback HttpServer, whose single handler routes each request by path and method. API
 * calls are dispatched on a "METHOD path" key: account and upload-status calls run without a
 * session, and every other call first resolves sessionKey to a user. Users, audios, events,
 * uploads and pictures live in maps that only the synchronized handler touches, and users, audios,
 * events and pictures take ids from one shared counter. Broken rules are thrown as Fail with an
 * HTTP status and turned into a response by the handler.
 */
public final class BackendServer {

    /**
     * Radius in kilometres within which a known city counts as near the latitude and longitude
     * sent to the nearby calls.
     */
    private static final double NEARBY_KM = 50;

    /**
     * The server of this class loader; the first start() creates it and later calls reuse it.
     */
    private static BackendServer sServer;

    /**
     * A set genreId makes the user an artist; email and passwordHash stay null for users made by
     * the Facebook sign-in.
     */
    static class UserRec { long id; String name, email, passwordHash, description, location; Long genreId, pictureId; }

    /**
     * favorites and likes hold the ids of the users who marked the audio, so marking twice counts
     * once.
     */
    static class AudioRec { long id, ownerId, year, plays; String title, fileName; boolean published; byte[] bytes;
        Set<Long> favorites = new HashSet<>(), likes = new HashSet<>(); }

    static class EventRec { long id, ownerId, timestamp; String name, participants, location; }

    /**
     * id is the six-digit upload code; userId stays null until a PC upload is claimed, and audioId
     * is set once status is done.
     */
    static class UploadRec { long id, audioId; Long userId; String status, fileName; byte[] bytes; }

    /**
     * Thrown anywhere in request handling to end it with this HTTP status and message; handle
     * turns it into the response.
     */
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final HttpServer mServer;
    private final String mBase;
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * Users, audios, events and pictures all take the next value, so an id is unique across those
     * kinds; upload ids are drawn at random instead.
     */
    private long mLastId;
    private final Map<Long, UserRec> mUsers = new LinkedHashMap<>();
    /**
     * Session key to user id, and Facebook token to user id; entries are never removed, so every
     * issued key stays valid and a token seen again signs in the same user.
     */
    private final Map<String, Long> mSessions = new HashMap<>(), mFacebookTokens = new HashMap<>();
    private final Map<Long, AudioRec> mAudios = new LinkedHashMap<>();
    private final Map<Long, EventRec> mEvents = new LinkedHashMap<>();
    private final Map<Long, UploadRec> mUploads = new HashMap<>();
    /**
     * put removes an entry on first use, so each URL takes one file.
     */
    private final Map<String, Object[]> mUploadUrls = new HashMap<>(); // token -> {kind, userId}
    private final Map<Long, byte[]> mPictures = new HashMap<>();
    private final List<String> mGenres = readData("genres.txt");
    /**
     * City name to {latitude, longitude} in degrees, in cities.txt order.
     */
    private final Map<String, double[]> mCities = new LinkedHashMap<>();

    /** Starts the server once per JVM, points EndpointConnector at it and returns its base URL. */
    public static synchronized String start() {
        String url = System.getProperty("endpoint.url", "");
        if (sServer == null && url.startsWith("127.0.0.1:")) {
            return "http://" + url.substring(0, url.indexOf('/')); // started by another class loader
        }
        if (sServer == null) {
            try {
                sServer = new BackendServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("endpoint.scheme", "http");
        System.setProperty("endpoint.url", sServer.mBase.substring("http://".length()) + "/_api");
        return sServer.mBase;
    }

    private BackendServer() throws IOException {
        // Each line is name;latitude;longitude; a line with fewer fields or a bad number throws
        // here and no server starts.
        for (String line : readData("cities.txt")) {
            String[] c = line.split(";");
            mCities.put(c[0], new double[]{Double.parseDouble(c[1]), Double.parseDouble(c[2])});
        }
        // Port 0 lets the system pick a free port on the loopback address; mBase then reads the
        // port actually bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // One context for "/" sends every path to handle, which does its own routing.
        mServer.createContext("/", this::handle);
        mServer.start();
        log("listening on " + mBase);
    }

    /**
     * Reads a resource next to this class as UTF-8, trimming lines and dropping blank ones and
     * ones starting with #.
     */
    private static List<String> readData(String name) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            return r.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String message) {
        System.out.println("[backend] " + message);
    }

    /**
     * synchronized, so requests run one at a time; this is what keeps the maps and the id counter
     * consistent without other locks.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        // Read whole before routing because both API POST parameters and multipart uploads are
        // parsed from it.
        byte[] body = IOUtils.toByteArray(ex.getRequestBody());
        try {
            if (path.startsWith("/_api/")) {
                Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
                // Body parameters override query parameters of the same name.
                if (method.equals("POST")) p.putAll(parse(new String(body, StandardCharsets.UTF_8)));
                // A POST to /_api/user/login becomes the call "POST user/login".
                JsonElement answer = api(method + " " + path.substring("/_api/".length()), p);
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8), true);
            } else if (path.equals("/upload") && method.equals("GET")) {
                send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body><h1>Upload a song</h1>"
                        + "<form method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"file\" accept=\"audio/*\">"
                        + " <button type=\"submit\">Upload</button></form></body></html>").getBytes(StandardCharsets.UTF_8), false);
            } else if (path.equals("/upload") && method.equals("POST")) {
                // A PC upload gets a random six-digit code and status uploaded, and waits for the
                // app to claim it with that code.
                String[] file = multipartFile(ex, body);
                if (file == null) throw new Fail(400, "no file");
                UploadRec up = newUpload(Upload.STATUS_UPLOADED);
                up.fileName = file[0];
                // The content came back as ISO-8859-1 text, one char per byte, so encoding it the
                // same way restores the exact bytes.
                up.bytes = file[1].getBytes(StandardCharsets.ISO_8859_1);
                log("PC upload " + up.id + ": " + up.fileName);
                send(ex, 200, "text/plain; charset=utf-8", ("Upload code: " + up.id + "\n").getBytes(StandardCharsets.UTF_8), false);
            } else if (path.startsWith("/put/") && method.equals("POST")) {
                // "/put/" is five characters, so the rest of the path is the token.
                send(ex, 200, "application/json; charset=utf-8", put(path.substring(5), ex, body).toString().getBytes(StandardCharsets.UTF_8), false);
            } else if (path.startsWith("/files/audio/")) {
                // "/files/audio/" is 13 characters; the file is served whether or not the audio is
                // published, and a non-number id gives 400.
                AudioRec a = mAudios.get(number(path.substring(13)));
                if (a == null) throw new Fail(404, "not found");
                String type = URLConnection.guessContentTypeFromName(a.fileName);
                send(ex, 200, type != null ? type : "application/octet-stream", a.bytes, false);
            } else if (path.startsWith("/files/picture/")) {
                // Drops the size suffix: "12/small" and "12/large" both become 12, so both sizes
                // serve the same bytes.
                byte[] picture = mPictures.get(number(path.substring(15).replaceAll("/.*", "")));
                if (picture == null) throw new Fail(404, "not found");
                send(ex, 200, "image/jpeg", picture, false);
            } else if (path.startsWith("/share/")) {
                // Only published audios have a share page; an unpublished one answers 404 like a
                // missing one.
                AudioRec a = mAudios.get(number(path.substring(7)));
                if (a == null || !a.published) throw new Fail(404, "not found");
                // The owner is always found because users are never removed; title and owner name
                // are HTML-escaped before going into the page.
                send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body><h1>" + html(a.title) + "</h1><p>"
                        + html(mUsers.get(a.ownerId).name) + "</p><audio controls src=\"" + mBase + "/files/audio/" + a.id
                        + "\"></audio></body></html>").getBytes(StandardCharsets.UTF_8), false);
            } else {
                throw new Fail(404, "not found");
            }
        } catch (Fail f) {
            JsonObject error = new JsonObject();
            error.addProperty("message", f.getMessage());
            // The API's errors are gzip JSON; the upload URLs answer an empty body, which the
            // uploader reads as no result.
            boolean api = path.startsWith("/_api/");
            send(ex, f.status, "application/json; charset=utf-8", api ? error.toString().getBytes(StandardCharsets.UTF_8) : new byte[0], api);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0], false);
        }
    }

    /**
     * The first switch holds the calls that need no session; its default falls through to the
     * session check that every later call requires.
     */
    private JsonElement api(String call, Map<String, String> p) {
        switch (call) {
            case "POST user/login": {
                // Email matches case-insensitively after trimming; the password hash the client
                // sends must equal the stored one exactly.
                UserRec u = byEmail(need(p, "email"));
                if (u == null || !need(p, "passwordHash").equals(u.passwordHash)) throw new Fail(401, "wrong email or password");
                return session(u);
            }
            case "POST user/register": {
                String name = need(p, "name"), email = need(p, "email"), hash = need(p, "passwordHash");
                // Uses the same case-insensitive match as login, so two emails differing only in
                // case cannot both register.
                if (byEmail(email) != null) throw new Fail(409, "email already taken");
                UserRec u = newUser(name);
                u.email = email.trim();
                u.passwordHash = hash;
                return session(u);
            }
            case "POST user/facebook": {
                // An unknown token makes a new user named Facebook user with no email or password,
                // reachable only through that token; a known token signs its user in again with a
                // fresh key.
                String token = need(p, "token");
                Long id = mFacebookTokens.get(token);
                UserRec u = id != null ? mUsers.get(id) : newUser("Facebook user");
                mFacebookTokens.put(token, u.id);
                return session(u);
            }
            case "POST user/password/reset": {
                UserRec u = byEmail(need(p, "email"));
                // No mail is sent; the reset is only logged.
                if (u == null) throw new Fail(404, "unknown email");
                log("a password reset mail would go out to " + u.email);
                return new JsonObject();
            }
            case "POST user/password/change": {
                UserRec u = byEmail(need(p, "email"));
                if (u == null) throw new Fail(404, "unknown email");
                // Takes no session key; the old hash must match before the new one is stored.
                if (!need(p, "passwordHashOld").equals(u.passwordHash)) throw new Fail(401, "wrong password");
                u.passwordHash = need(p, "passwordHashNew");
                return new JsonObject();
            }
            case "GET upload/status": {
                // Polled by upload code without a session. A claimed upload becomes an unpublished
                // audio of the claiming user on the first poll after the claim, its bytes are
                // dropped and status moves to done; uploaded and done uploads come back unchanged.
                UploadRec up = upload(p);
                if (up.status.equals(Upload.STATUS_CLAIMED)) {
                    up.audioId = newAudio(up.userId, up.fileName, up.bytes).id;
                    up.status = Upload.STATUS_DONE;
                    up.bytes = null;
                }
                return uploadJson(up);
            }
            default:
                break;
        }
        // A missing sessionKey gives 400 and an unknown one 401.
        Long myId = mSessions.get(need(p, "sessionKey"));
        if (myId == null || !mUsers.containsKey(myId)) throw new Fail(401, "unknown session");
        UserRec me = mUsers.get(myId);
        switch (call) {
            case "GET user/me":
                return userJson(me);
            case "GET user/get":
                return userJson(user(number(need(p, "userId"))));
            case "POST user/edit": {
                String genre = opt(p, "genreId");
                // Genre ids are 1-based positions in genres.txt, so with 12 genres only 1 to 12
                // pass; an empty genreId clears it and the user stops being an artist. The checks
                // run before any field is set, so a rejected edit changes nothing.
                if (!genre.isEmpty() && (number(genre) < 1 || number(genre) > mGenres.size())) throw new Fail(404, "unknown genre");
                me.name = need(p, "name");
                // An empty or absent description is stored as null; location is trimmed and stored
                // as null when blank.
                me.description = opt(p, "description").isEmpty() ? null : p.get("description");
                me.location = opt(p, "location").trim().isEmpty() ? null : p.get("location").trim();
                me.genreId = genre.isEmpty() ? null : number(genre);
                return userJson(me);
            }
            case "GET genre/all": {
                JsonArray list = new JsonArray();
                // Ids are list position plus one, as genreJson expects.
                for (int i = 0; i < mGenres.size(); i++) list.add(genreJson(i + 1L));
                return list;
            }
            case "GET artist/hot":
                return hottest(u -> true);
            case "GET artist/nearby/hot": {
                Predicate<String> here = place(p);
                return hottest(u -> here.test(u.location));
            }
            case "GET audio/all":
                return audios(me, a -> true);
            case "GET audio/nearby/newest": {
                Predicate<String> here = place(p);
                // Audios carry no location, so an audio is near when its owner's location is.
                return audios(me, a -> here.test(mUsers.get(a.ownerId).location));
            }
            case "GET audio/artist": {
                long artist = number(need(p, "artistId"));
                return audios(me, a -> a.ownerId == artist);
            }
            case "GET audio/my/published":
                // Unpublished audios pass the visibility check in audios because their owner is
                // asking.
                return audios(me, a -> a.ownerId == me.id && a.published);
            case "GET audio/my/unpublished":
                return audios(me, a -> a.ownerId == me.id && !a.published);
            case "GET audio/favorite/my":
                return audios(me, a -> a.favorites.contains(me.id));
            case "GET search/audio": {
                // present lets an empty query through, and every string contains "", so an empty
                // query lists every audio whose title is not blank.
                String q = present(p, "query");
                return audios(me, a -> matches(q, a.title));
            }
            case "GET audio/get":
                return audioJson(audio(p, me), me);
            case "POST audio/edit": {
                // Only the owner may edit; title and year are read before anything is assigned, so
                // a missing title or bad year leaves the audio unchanged. published is true only
                // for "true" in any case; any other non-blank value unpublishes.
                AudioRec a = own(audio(p, me), me);
                String title = need(p, "title");
                long year = number(need(p, "year"));
                a.title = title;
                a.year = year;
                a.published = Boolean.parseBoolean(need(p, "published"));
                return audioJson(a, me);
            }
            case "DELETE audio/delete": {
                AudioRec a = own(audio(p, me), me);
                // Uploads holding this audio's id keep it; the answer is the deleted audio's last
                // state.
                mAudios.remove(a.id);
                return audioJson(a, me);
            }
            case "POST audio/favorite/add":
            case "DELETE audio/favorite/remove":
            case "POST audio/like/add":
            case "DELETE audio/like/remove": {
                AudioRec a = audio(p, me);
                // The set comes from the call name and add or remove from its method; repeating
                // either changes nothing, and the audio must be visible to the caller.
                Set<Long> set = call.contains("favorite") ? a.favorites : a.likes;
                if (call.startsWith("POST")) set.add(me.id); else set.remove(me.id);
                return audioJson(a, me);
            }
            case "POST audio/play": {
                AudioRec a = audio(p, me);
                // Each call counts one play, feeding the owner's artistPlayCount and the hot
                // ranking.
                a.plays++;
                return audioJson(a, me);
            }
            case "GET search/artist": {
                String q = present(p, "query");
                JsonArray list = new JsonArray();
                // Only artists are searched, by name or location.
                for (UserRec u : mUsers.values()) if (u.genreId != null && matches(q, u.name, u.location)) list.add(userJson(u));
                return list;
            }
            case "GET search/location": {
                String q = present(p, "query");
                // Keyed by the lower-cased trimmed name, so spellings differing only in case give
                // one entry, listed in key order; a later spelling replaces an earlier one, so
                // events win over users. matches is false for a null location, so trim never sees
                // null.
                Map<String, String> names = new TreeMap<>();
                for (UserRec u : mUsers.values()) if (matches(q, u.location)) names.put(lower(u.location.trim()), u.location.trim());
                for (EventRec e : mEvents.values()) if (matches(q, e.location)) names.put(lower(e.location.trim()), e.location.trim());
                JsonArray list = new JsonArray();
                for (String name : names.values()) {
                    JsonObject location = new JsonObject();
                    location.addProperty("name", name);
                    list.add(location);
                }
                return list;
            }
            case "GET search/event": {
                String q = present(p, "query");
                // Events have no visibility rule, so any user's event can be found.
                return events(me, e -> matches(q, e.name, e.location));
            }
            case "GET event/all":
                return events(me, e -> true);
            case "GET event/my":
                return events(me, e -> e.ownerId == me.id);
            case "GET event/user": {
                long owner = number(need(p, "userId"));
                return events(me, e -> e.ownerId == owner);
            }
            case "GET event/nearby/newest": {
                Predicate<String> here = place(p);
                return events(me, e -> here.test(e.location));
            }
            case "GET event/get":
                return eventJson(event(p), me);
            case "POST event/create": {
                // fillEvent runs before the id is taken, so a request with a missing or bad field
                // neither stores an event nor uses up an id.
                EventRec e = new EventRec();
                e.ownerId = me.id;
                fillEvent(e, p);
                e.id = ++mLastId;
                mEvents.put(e.id, e);
                return eventJson(e, me);
            }
            case "POST event/edit": {
                EventRec e = event(p);
                // Only the owner may change or delete an event; others get 403.
                if (e.ownerId != me.id) throw new Fail(403, "not the owner");
                fillEvent(e, p);
                return eventJson(e, me);
            }
            case "DELETE event/delete": {
                EventRec e = event(p);
                if (e.ownerId != me.id) throw new Fail(403, "not the owner");
                mEvents.remove(e.id);
                return eventJson(e, me);
            }
            case "GET uploadurl/picture/user":
            case "GET uploadurl/audio/original": {
                // Two random longs in hex without leading zeros, so at most 32 characters; stored
                // with the kind and caller until put uses it.
                String token = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
                mUploadUrls.put(token, new Object[]{call.contains("picture") ? "picture" : "audio", me.id});
                JsonObject url = new JsonObject();
                url.addProperty("uploadUrl", mBase + "/put/" + token);
                return url;
            }
            case "GET upload/update/status": {
                // Clients may only set claimed. An unowned PC upload is taken by the caller; one
                // owned by another user gives 409; one already claimed by the caller, or done,
                // comes back unchanged.
                if (!Upload.STATUS_CLAIMED.equals(need(p, "status"))) throw new Fail(400, "only status " + Upload.STATUS_CLAIMED + " can be set");
                UploadRec up = upload(p);
                if (up.userId != null && up.userId != me.id) throw new Fail(409, "upload belongs to another user");
                if (up.status.equals(Upload.STATUS_UPLOADED)) {
                    up.userId = me.id;
                    up.status = Upload.STATUS_CLAIMED;
                }
                return uploadJson(up);
            }
            default:
                throw new Fail(404, "unknown call " + call);
        }
    }

    /** A multipart POST to a one-time upload URL: the user's picture, or a song that becomes an unpublished audio. */
    private JsonElement put(String token, HttpExchange ex, byte[] body) {
        // Removed before the body is checked, so the URL works once even when that attempt fails
        // with 400.
        Object[] url = mUploadUrls.remove(token);
        if (url == null) throw new Fail(404, "unknown upload url");
        String[] file = multipartFile(ex, body);
        if (file == null) throw new Fail(400, "no file");
        byte[] bytes = file[1].getBytes(StandardCharsets.ISO_8859_1);
        // url holds {kind, user id} as stored by the uploadurl calls.
        UserRec user = user((Long) url[1]);
        if (url[0].equals("picture")) {
            // Each picture gets a new id; the old bytes stay in mPictures but the user no longer
            // points at them.
            user.pictureId = ++mLastId;
            mPictures.put(user.pictureId, bytes);
            return pictureJson(user.pictureId);
        }
        // App uploads skip the claim step: the record is done at once with the new audio's id, and
        // keeps no bytes.
        UploadRec up = newUpload(Upload.STATUS_DONE);
        up.userId = user.id;
        up.fileName = file[0];
        up.audioId = newAudio(user.id, file[0], bytes).id;
        return uploadJson(up);
    }

    // ---- records ----

    private UserRec newUser(String name) {
        UserRec u = new UserRec();
        u.id = ++mLastId;
        u.name = name;
        mUsers.put(u.id, u);
        return u;
    }

    /**
     * New audios start unpublished, with year 0 and no plays.
     */
    private AudioRec newAudio(long ownerId, String fileName, byte[] bytes) {
        AudioRec a = new AudioRec();
        a.id = ++mLastId;
        a.ownerId = ownerId;
        a.fileName = fileName;
        // Strips the last extension: "demo.take2.mp3" gives "demo.take2", and a name without a dot
        // stays whole.
        a.title = fileName.replaceAll("\\.[^.]*$", "");
        a.bytes = bytes;
        mAudios.put(a.id, a);
        log("audio " + a.id + " \"" + a.title + "\" of user " + ownerId);
        return a;
    }

    private UploadRec newUpload(String status) {
        UploadRec up = new UploadRec();
        // Random codes from 100000 to 999999, drawn again until no stored upload has it.
        do {
            up.id = 100000 + mRandom.nextInt(900000);
        } while (mUploads.containsKey(up.id));
        up.status = status;
        mUploads.put(up.id, up);
        return up;
    }

    /**
     * Every parameter is read and checked before any field is set, so a failed edit leaves the
     * event as it was; absent participants become "".
     */
    private void fillEvent(EventRec e, Map<String, String> p) {
        String name = need(p, "name"), location = need(p, "location");
        long timestamp = number(need(p, "eventTimestamp"));
        e.name = name;
        e.location = location;
        e.timestamp = timestamp;
        e.participants = opt(p, "participants");
    }

    private UserRec byEmail(String email) {
        // Users without an email, such as Facebook ones, never match.
        for (UserRec u : mUsers.values()) if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private UserRec user(long id) {
        UserRec u = mUsers.get(id);
        if (u == null) throw new Fail(404, "user not found");
        return u;
    }

    private AudioRec audio(Map<String, String> p, UserRec me) {
        AudioRec a = mAudios.get(number(need(p, "audioId")));
        // Another user's unpublished audio gives 404, so it cannot be told apart from a missing
        // one.
        if (a == null || !visible(a, me)) throw new Fail(404, "audio not found");
        return a;
    }

    private static AudioRec own(AudioRec a, UserRec me) {
        // Runs after audio(), so a non-owner gets 403 only for published audios.
        if (a.ownerId != me.id) throw new Fail(403, "not the owner");
        return a;
    }

    private EventRec event(Map<String, String> p) {
        EventRec e = mEvents.get(number(need(p, "eventId")));
        if (e == null) throw new Fail(404, "event not found");
        return e;
    }

    private UploadRec upload(Map<String, String> p) {
        UploadRec up = mUploads.get(number(need(p, "uploadId")));
        if (up == null) throw new Fail(404, "upload not found");
        return up;
    }

    private static boolean visible(AudioRec a, UserRec me) {
        return a.published || a.ownerId == me.id;
    }

    /** Matches a location naming either locationName or a known city within NEARBY_KM of latitude/longitude. */
    private Predicate<String> place(Map<String, String> p) {
        List<String> names = new ArrayList<>();
        // locationName wins when both are sent, and must be non-blank.
        if (p.containsKey("locationName")) {
            names.add(need(p, "locationName"));
        } else {
            double lat = Math.toRadians(decimal(need(p, "latitude"))), lon = Math.toRadians(decimal(need(p, "longitude")));
            for (Map.Entry<String, double[]> c : mCities.entrySet()) {
                double cLat = Math.toRadians(c.getValue()[0]), cLon = Math.toRadians(c.getValue()[1]);
                // Haversine great-circle distance with a mean Earth radius of 6371 km; a city at
                // the given point is 0 km away and counts, and with no city within NEARBY_KM the
                // list stays empty and nothing matches.
                double h = Math.pow(Math.sin((cLat - lat) / 2), 2) + Math.cos(lat) * Math.cos(cLat) * Math.pow(Math.sin((cLon - lon) / 2), 2);
                if (2 * 6371 * Math.asin(Math.sqrt(h)) <= NEARBY_KM) names.add(c.getKey());
            }
        }
        // A location matches when it contains a name case-insensitively, e.g. "Old Town,
        // Springfield" contains "springfield"; null never matches.
        return location -> names.stream().anyMatch(n -> location != null && lower(location).contains(lower(n)));
    }

    private static boolean matches(String query, String... fields) {
        // Blank fields are skipped and the test is a case-insensitive substring, so an empty query
        // matches any non-blank field.
        for (String f : fields) if (f != null && !f.trim().isEmpty() && lower(f).contains(lower(query))) return true;
        return false;
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    // ---- JSON in the shape of endpoint.objects ----

    private JsonObject session(UserRec u) {
        // Each sign-in issues a new key; the user's earlier keys keep working.
        String key = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        mSessions.put(key, u.id);
        JsonObject s = new JsonObject();
        s.addProperty("sessionKey", key);
        s.add("user", userJson(u));
        return s;
    }

    private JsonObject userJson(UserRec u) {
        // Recomputed on every call over all the user's audios, published or not; favourites and
        // likes count distinct users per audio.
        long favorites = 0, plays = 0, likes = 0;
        for (AudioRec a : mAudios.values()) {
            if (a.ownerId != u.id) continue;
            favorites += a.favorites.size();
            plays += a.plays;
            likes += a.likes.size();
        }
        JsonObject j = new JsonObject();
        j.addProperty("id", u.id);
        j.addProperty("name", u.name);
        j.addProperty("artist", u.genreId != null);
        if (u.genreId != null) j.add("artistGenre", genreJson(u.genreId));
        j.addProperty("artistLocation", u.location);
        j.addProperty("artistDescription", u.description);
        j.addProperty("artistFavoriteCount", favorites);
        j.addProperty("artistPlayCount", plays);
        j.addProperty("artistLikeCount", likes);
        if (u.pictureId != null) j.add("picture", pictureJson(u.pictureId));
        return j;
    }

    private JsonObject genreJson(long id) {
        JsonObject g = new JsonObject();
        g.addProperty("id", id);
        // 1-based, so id 1 reads the first genre.
        g.addProperty("name", mGenres.get((int) id - 1));
        return g;
    }

    private JsonObject pictureJson(long id) {
        JsonObject j = new JsonObject();
        // The size word is dropped by the /files/picture/ route, so both URLs give the same bytes.
        j.addProperty("urlSmall", mBase + "/files/picture/" + id + "/small");
        j.addProperty("urlLarge", mBase + "/files/picture/" + id + "/large");
        return j;
    }

    private JsonObject audioJson(AudioRec a, UserRec me) {
        JsonObject j = new JsonObject();
        j.addProperty("id", a.id);
        j.addProperty("title", a.title);
        j.add("user", userJson(mUsers.get(a.ownerId)));
        j.addProperty("favorite", a.favorites.contains(me.id));
        j.addProperty("owner", a.ownerId == me.id);
        j.addProperty("shareUrl", mBase + "/share/" + a.id);
        j.addProperty("audioUrlHigh", mBase + "/files/audio/" + a.id);
        j.addProperty("filename", a.fileName);
        j.addProperty("year", a.year);
        j.addProperty("published", a.published);
        return j;
    }

    private JsonObject eventJson(EventRec e, UserRec me) {
        JsonObject j = new JsonObject();
        j.addProperty("id", e.id);
        j.addProperty("name", e.name);
        j.addProperty("location", e.location);
        j.addProperty("participants", e.participants);
        j.addProperty("eventTimestamp", e.timestamp);
        j.add("user", userJson(mUsers.get(e.ownerId)));
        j.addProperty("owner", e.ownerId == me.id);
        return j;
    }

    private static JsonObject uploadJson(UploadRec up) {
        JsonObject j = new JsonObject();
        j.addProperty("uploadId", up.id);
        j.addProperty("status", up.status);
        // null until the upload is done.
        j.addProperty("audioId", up.audioId);
        return j;
    }

    /** Visible audios, newest first. */
    private JsonArray audios(UserRec me, Predicate<AudioRec> filter) {
        // mAudios keeps insertion order and ids only grow, so walking the filtered list backwards
        // gives newest first; edits never move an audio.
        List<AudioRec> list = mAudios.values().stream().filter(a -> visible(a, me) && filter.test(a)).collect(Collectors.toList());
        JsonArray out = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) out.add(audioJson(list.get(i), me));
        return out;
    }

    /** Events, newest first. */
    private JsonArray events(UserRec me, Predicate<EventRec> filter) {
        // Newest by creation, as in audios; eventTimestamp plays no part.
        List<EventRec> list = mEvents.values().stream().filter(filter).collect(Collectors.toList());
        JsonArray out = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) out.add(eventJson(list.get(i), me));
        return out;
    }

    /** Artists ranked by their audios' plays plus favourites. */
    private JsonArray hottest(Predicate<UserRec> filter) {
        Map<Long, Long> score = new HashMap<>();
        // Plays plus favourites over all the artist's audios, published or not; likes do not
        // count. Artists without audios score 0, and sorting a stream of the ordered map is
        // stable, so equal scores keep registration order.
        for (AudioRec a : mAudios.values()) score.merge(a.ownerId, a.plays + a.favorites.size(), Long::sum);
        JsonArray out = new JsonArray();
        mUsers.values().stream().filter(u -> u.genreId != null && filter.test(u))
                .sorted((x, y) -> Long.compare(score.getOrDefault(y.id, 0L), score.getOrDefault(x.id, 0L)))
                .forEach(u -> out.add(userJson(u)));
        return out;
    }

    // ---- HTTP helpers ----

    private static Map<String, String> parse(String encoded) {
        // Splits on & and decodes each side as UTF-8, so + becomes a space; pairs without = or
        // with an empty name are skipped, a repeated name keeps its last value, and a bad % escape
        // gives 400. E.g. "a=1&b&=2&a=x+y" gives {a: "x y"}.
        Map<String, String> p = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return p;
        try {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new Fail(400, "bad parameters");
        }
        return p;
    }

    private static String need(Map<String, String> p, String name) {
        String value = p.get(name);
        // Blank counts as missing; the value is returned untrimmed.
        if (value == null || value.trim().isEmpty()) throw new Fail(400, "missing parameter " + name);
        return value;
    }

    /** A parameter that must be sent but may be empty (the search screen lists all cities for ""). */
    private static String present(Map<String, String> p, String name) {
        if (!p.containsKey(name)) throw new Fail(400, "missing parameter " + name);
        return p.get(name);
    }

    private static String opt(Map<String, String> p, String name) {
        // Absent gives ""; a present value is returned as sent.
        return p.containsKey(name) ? p.get(name) : "";
    }

    private static long number(String value) {
        try {
            // Trims first; text or a value beyond the long range gives 400 rather than 500.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "not a number: " + value);
        }
    }

    private static double decimal(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "not a number: " + value);
        }
    }

    private static String html(String text) {
        // & goes first so the ampersands of the entities added after it are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The part "file" of a multipart body: {file name, content as ISO-8859-1 text}, or null. */
    private static String[] multipartFile(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return null;
        // The boundary parameter is read up to the next ;, unquoted, and prefixed with -- as it
        // appears between parts.
        String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps every byte to one char, so binary content survives the split and the
        // caller restores it byte for byte.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            // Needs ; or whitespace before name=, so the name= inside filename= does not count;
            // parts without a header end are skipped and the first part named file wins.
            if (headEnd < 0 || !Pattern.compile("[;\\s]name=\"file\"").matcher(part.substring(0, headEnd)).find()) continue;
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headEnd));
            // The name's UTF-8 bytes were read as one char each, so they are decoded again as
            // UTF-8.
            String fileName = name.find() ? new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : "";
            // Keeps the last path segment, e.g. C:\music\a.mp3 becomes a.mp3; an empty result
            // falls back to "upload".
            fileName = fileName.replaceAll(".*[/\\\\]", "");
            // Content starts after the blank line and drops its last two chars, the CRLF before
            // the next boundary; Math.max keeps the end from falling before the start on a short
            // part.
            return new String[]{fileName.isEmpty() ? "upload" : fileName, part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2))};
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the gzip stream writes its trailer, so the bytes are taken only after the
            // try block.
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpExchange reads -1 as no body and 0 as a chunked one, so an empty body must be
        // announced as -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
