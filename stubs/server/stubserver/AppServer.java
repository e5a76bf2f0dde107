/*
 * Stand-in for the app's server, which can't be had here: a small working server on loopback
 * that keeps users, sessions, photos (with their image files), likes, comments, tags, favorites,
 * messages, trajets and regions in memory and answers every endpoint the app calls from that
 * state. Requests are JSON posts (or multipart uploads) carrying the session (MSID); answers are
 * JSON, {"err": code} on failure. It also serves the images and, under /directions, a stand-in of
 * the directions service (see Directions).
 * Run alone: java -cp <test class path> stubserver.AppServer [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

    static final int PAGE = 20;
    /** Radius in metres of the regions made from the photos taken near each other. */
    static final int REGION_RADIUS = 500;

    static class Fail extends RuntimeException {
        Fail(String code) { super(code); }
    }

    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final Map<Integer, String> passwords = new HashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<Integer, JSONObject> images = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> likes = new HashMap<>();
    final List<JSONObject> comments = new ArrayList<>();
    final Map<Integer, JSONArray> tags = new HashMap<>();
    final List<JSONObject> messages = new ArrayList<>();
    final List<JSONObject> trajets = new ArrayList<>();
    /** The paths of the calls received, oldest first. */
    public final List<String> calls = new ArrayList<>();
    /** Mails the server would have sent (forgotten passwords), newest last. */
    public final List<String> outbox = new ArrayList<>();
    private int nextId = 1;
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        AppServer s = new AppServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("server stand-in on " + s.url());
    }

    /** Starts on loopback; port 0 takes a free one. */
    public AppServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() { http.stop(0); }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    //region HTTP
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                if (path.equals("directions")) {
                    out = Directions.route(query(ex.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
                } else if (ex.getRequestMethod().equals("GET")) {
                    out = files.get(path);
                    type = "image/jpeg";
                    if (out == null) { status = 404; out = new byte[0]; }
                } else {
                    String ct = ex.getRequestHeaders().getFirst("Content-Type");
                    Map<String, byte[]> uploads = new HashMap<>();
                    JSONObject req = ct != null && ct.startsWith("multipart/") ? multipart(body, ct, uploads)
                            : new JSONObject(body.length > 0 ? new String(body, StandardCharsets.UTF_8) : "{}");
                    JSONObject res;
                    calls.add(path);
                    try { res = call(path, req, uploads); }
                    catch (Fail f) { res = new JSONObject().put("err", f.getMessage()); }
                    out = res.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException | RuntimeException e) {
            out = ("{\"err\":\"bad_params\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Form fields go into the returned object, files into uploads (by field name). */
    static JSONObject multipart(byte[] body, String contentType, Map<String, byte[]> uploads) throws JSONException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!m.find()) throw new Fail("bad_params");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JSONObject fields = new JSONObject();
        for (String part : text.split("--" + Pattern.quote(m.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if (headers.contains("filename=")) uploads.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            else fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return fields;
    }
    //endregion

    //region Helpers
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    Integer userOf(JSONObject req) throws JSONException {
        String msid = req.optString("MSID", "");
        return sessions.get(msid);
    }

    int needUser(JSONObject req) throws JSONException {
        Integer u = userOf(req);
        if (u == null) throw new Fail("not_logged");
        return u;
    }

    JSONObject image(int id) throws JSONException {
        JSONObject img = images.get(id);
        if (img == null) throw new Fail("not_found");
        return img;
    }

    JSONObject ownImage(JSONObject req, String key) throws JSONException {
        JSONObject img = image(req.optInt(key));
        if (img.optInt("refUser") != needUser(req)) throw new Fail("forbidden");
        return img;
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    static JSONObject ok() throws JSONException { return new JSONObject().put("result", "ok"); }

    JSONObject userJSON(int id) throws JSONException {
        JSONObject u = users.get(id);
        JSONObject o = new JSONObject().put("id", id).put("firstName", u.optString("firstName")).put("lastName", u.optString("lastName"))
                .put("profilePicId", u.optInt("profilePicId")).put("coverImageId", 0).put("login", u.optString("login"));
        // the cover is the user's newest valid photo
        for (JSONObject img : images.values())
            if (img.optInt("refUser") == id && img.optBoolean("valid")) o.put("coverImageId", img.optInt("id"));
        return o;
    }

    JSONObject openSession(int userId, JSONObject req) throws JSONException {
        String msid = UUID.randomUUID().toString();
        sessions.put(msid, userId);
        return userJSON(userId).put("MSID", msid);
    }

    static JSONArray page(List<JSONObject> all, int page, JSONObject answer) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * PAGE; i < all.size() && out.length() < PAGE; i++) out.put(all.get(i));
        answer.put("numPages", (all.size() + PAGE - 1) / PAGE);
        return out;
    }

    List<JSONObject> imagesWhere(java.util.function.Predicate<JSONObject> p) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject img : images.values()) if (p.test(img)) out.add(img);
        out.sort((a, b) -> b.optString("createdAt").compareTo(a.optString("createdAt")) != 0
                ? b.optString("createdAt").compareTo(a.optString("createdAt")) : b.optInt("id") - a.optInt("id"));
        return out;
    }

    static void updateValid(JSONObject img) throws JSONException {
        img.put("valid", img.optInt("datedBy") > 0 && img.optInt("locatedBy") > 0);
    }

    /** "yyyy-MM" for a known month (0-based 0..11), "yyyy" otherwise. */
    static String date(int year, int month) {
        return month >= 0 && month < 12 ? String.format(Locale.US, "%04d-%02d", year, month + 1) : String.format(Locale.US, "%04d", year);
    }

    static double[] parseLoc(String loc) {
        String[] p = loc.replace(";", "").split(",");
        return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.toRadians(lat1), b = Math.toRadians(lat2), dLat = b - a, dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(a) * Math.cos(b) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371009 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    JSONArray tagsOf(int imgId) throws JSONException {
        return tags.computeIfAbsent(imgId, k -> new JSONArray());
    }

    /** Every word of interests is found in the caption, the category or a tag. */
    boolean matches(JSONObject img, String interests) throws JSONException {
        StringBuilder text = new StringBuilder(img.optString("caption") + " " + img.optString("category"));
        JSONArray t = tagsOf(img.optInt("id"));
        for (int i = 0; i < t.length(); i++) text.append(' ').append(t.getJSONObject(i).optString("text"));
        String all = text.toString().toLowerCase(Locale.FRANCE);
        for (String w : interests.toLowerCase(Locale.FRANCE).split("[\\s,]+"))
            if (!w.isEmpty() && !all.contains(w)) return false;
        return true;
    }

    JSONArray commentsOf(int imgId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : comments)
            if (c.optInt("imgId") == imgId) {
                JSONObject u = users.get(c.optInt("refUser"));
                out.put(copy(c).put("firstName", u.optString("firstName")).put("lastName", u.optString("lastName"))
                        .put("profilePicId", u.optInt("profilePicId")));
            }
        return out;
    }

    static byte[] jpeg(BufferedImage img) {
        try {
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(img, 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(rgb, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new Fail("bad_image");
        }
    }

    static BufferedImage read(byte[] data) {
        try {
            BufferedImage img = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) throw new Fail("bad_image");
            return img;
        } catch (IOException e) {
            throw new Fail("bad_image");
        }
    }

    /** Stores the photo and its thumbnail (320 px wide) under the addresses the app asks for. */
    void storePhoto(JSONObject img, BufferedImage photo) throws JSONException {
        String key = img.optInt("refUser") + "/" + img.optInt("id");
        files.put("images/" + key + ".jpg", jpeg(photo));
        double scale = Math.min(1, 320.0 / photo.getWidth());
        BufferedImage thumb = new AffineTransformOp(AffineTransform.getScaleInstance(scale, scale), AffineTransformOp.TYPE_BILINEAR)
                .filter(photo, null);
        files.put("thumbs/" + key + ".jpg", jpeg(thumb));
        files.put("cover/" + key + ".jpg", files.get("images/" + key + ".jpg"));
    }

    static BufferedImage rotate(BufferedImage img, int degrees) {
        int turns = ((degrees / 90) % 4 + 4) % 4;
        for (int t = 0; t < turns; t++) {
            BufferedImage r = new BufferedImage(img.getHeight(), img.getWidth(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < img.getWidth(); x++)
                for (int y = 0; y < img.getHeight(); y++)
                    r.setRGB(img.getHeight() - 1 - y, x, img.getRGB(x, y));
            img = r;
        }
        return img;
    }
    //endregion

    /** One endpoint; throws Fail for an {"err": code} answer. */
    JSONObject call(String path, JSONObject req, Map<String, byte[]> uploads) throws JSONException {
        if (path.startsWith("user/") && path.substring(5).matches("\\d+")) return userGallery(Integer.parseInt(path.substring(5)), req);
        switch (path) {
            case "login/signin": {
                for (Map.Entry<Integer, JSONObject> u : users.entrySet())
                    if (u.getValue().optString("login").equalsIgnoreCase(req.optString("login"))
                            && passwords.get(u.getKey()) != null && passwords.get(u.getKey()).equals(req.optString("pass")))
                        return openSession(u.getKey(), req);
                throw new Fail("bad_login");
            }
            case "login/mobileFacebook": {
                // the stand-in can't ask Facebook who holds the token: the token stands for the account
                String token = req.optString("client_token");
                if (token.isEmpty()) throw new Fail("bad_facebook");
                for (Map.Entry<Integer, JSONObject> u : users.entrySet())
                    if (token.equals(u.getValue().optString("facebookId", null))) return openSession(u.getKey(), req);
                int id = nextId++;
                users.put(id, new JSONObject().put("firstName", "Facebook").put("lastName", "#" + id).put("login", "")
                        .put("facebookId", token).put("profilePicId", 0));
                return openSession(id, req);
            }
            case "login/register": {
                String email = req.optString("email").trim();
                if (req.optString("fname").isEmpty() || req.optString("lname").isEmpty() || !email.contains("@") || req.optString("pass").length() < 6)
                    throw new Fail("bad_params");
                for (JSONObject u : users.values()) if (u.optString("login").equalsIgnoreCase(email)) throw new Fail("email_used");
                int id = nextId++;
                users.put(id, new JSONObject().put("firstName", req.optString("fname")).put("lastName", req.optString("lname"))
                        .put("login", email).put("facebookId", JSONObject.NULL).put("profilePicId", 0));
                passwords.put(id, req.optString("pass"));
                return ok();
            }
            case "login/forgotPass": {
                for (JSONObject u : users.values())
                    if (u.optString("login").equalsIgnoreCase(req.optString("email").trim())) {
                        outbox.add(u.optString("login"));
                        return ok();
                    }
                throw new Fail("unknown_email");
            }
            case "logout/logout_ajax":
                sessions.remove(req.optString("MSID"));
                return ok();
            case "session/checkUser": {
                String msid = req.optString("MSID", "");
                if (!sessions.containsKey(msid)) return new JSONObject().put("result", "no_session");
                return userJSON(sessions.get(msid)).put("MSID", msid);
            }
            case "user/parameters": {
                JSONObject u = users.get(needUser(req));
                return new JSONObject().put("firstName", u.optString("firstName")).put("lastName", u.optString("lastName"))
                        .put("login", u.optString("login")).put("facebookId", u.opt("facebookId"));
            }
            case "session/changePwd": {
                int u = needUser(req);
                if (!req.optString("oldpass").equals(passwords.get(u))) throw new Fail("bad_pass");
                if (req.optString("newpass").length() < 6) throw new Fail("bad_params");
                passwords.put(u, req.optString("newpass"));
                return ok();
            }
            case "session/validate_uploadProfilePic":
            case "map/validate_uploadImage":
                needUser(req);
                if (!req.optString("filename").toLowerCase(Locale.US).matches(".+\\.(jpe?g|png)")) throw new Fail("bad_params");
                if (path.startsWith("map/")) checkUpload(req);
                return ok();
            case "session/setProfilePic": {
                int u = needUser(req);
                BufferedImage pic = read(uploads.get("profilePic"));
                int picId = nextId++;
                files.put("profile/" + u + "/" + picId + ".jpg", jpeg(pic));
                users.get(u).put("profilePicId", picId);
                return new JSONObject().put("profilePicId", picId);
            }
            case "map/uploadImage_mobile":
                return upload(req, uploads);
            case "home/recentImages": {
                List<JSONObject> valid = imagesWhere(i -> i.optBoolean("valid"));
                JSONArray out = new JSONArray();
                for (int i = req.optInt("skip"); i < valid.size() && out.length() < req.optInt("count", PAGE); i++) out.put(valid.get(i));
                JSONArray unid = new JSONArray();
                for (JSONObject img : imagesWhere(i -> !i.optBoolean("valid"))) if (unid.length() < 2) unid.put(img);
                return new JSONObject().put("images", out).put("unid", unid);
            }
            case "search/identify": {
                JSONObject answer = new JSONObject();
                return answer.put("images", page(imagesWhere(i -> !i.optBoolean("valid")), req.optInt("page", 1), answer));
            }
            case "user/favorites": {
                int u = needUser(req);
                List<JSONObject> liked = new ArrayList<>();
                for (JSONObject img : images.values())
                    if (likes.containsKey(u + ":" + img.optInt("id"))) liked.add(copy(img).put("likedAt", likes.get(u + ":" + img.optInt("id"))));
                liked.sort((a, b) -> b.optString("likedAt").compareTo(a.optString("likedAt")));
                JSONObject answer = new JSONObject();
                return answer.put("images", page(liked, req.optInt("page", 1), answer));
            }
            case "session/mobile_imageData":
                return imageData(req);
            case "session/likePhoto": {
                int u = needUser(req);
                JSONObject img = image(req.optInt("imgId"));
                if (req.optBoolean("like")) likes.putIfAbsent(u + ":" + img.optInt("id"), now());
                else likes.remove(u + ":" + img.optInt("id"));
                return likesOf(img.optInt("id"), u);
            }
            case "session/postComment": {
                int u = needUser(req);
                JSONObject img = image(req.optInt("imgId"));
                if (req.optString("text").trim().isEmpty()) throw new Fail("bad_params");
                comments.add(new JSONObject().put("id", nextId++).put("imgId", img.optInt("id")).put("refUser", u)
                        .put("text", req.optString("text")).put("date", now()));
                return new JSONObject().put("result", commentsOf(img.optInt("id")));
            }
            case "session/deleteComment": {
                int u = needUser(req);
                for (Iterator<JSONObject> it = comments.iterator(); it.hasNext(); ) {
                    JSONObject c = it.next();
                    if (c.optInt("id") == req.optInt("commId") && c.optInt("imgId") == req.optInt("imgId")) {
                        if (c.optInt("refUser") != u) throw new Fail("forbidden");
                        it.remove();
                        return new JSONObject().put("result", commentsOf(req.optInt("imgId")));
                    }
                }
                throw new Fail("not_found");
            }
            case "session/deleteImage": {
                JSONObject img = ownImage(req, "imgId");
                images.remove(img.optInt("id"));
                files.keySet().removeIf(k -> k.endsWith("/" + img.optInt("refUser") + "/" + img.optInt("id") + ".jpg"));
                return ok();
            }
            case "session/identify": {
                int u = needUser(req);
                JSONObject img = image(req.optInt("imgId"));
                if (req.has("loc")) {
                    if (img.optInt("locatedBy") > 0) throw new Fail("forbidden");
                    double[] ll = parseLoc(req.getString("loc"));
                    img.put("latitude", ll[0]).put("longitude", ll[1]).put("locatedBy", u);
                } else {
                    if (img.optInt("datedBy") > 0) throw new Fail("forbidden");
                    img.put("date", date(req.getInt("year"), req.optInt("month", 12))).put("datedBy", u);
                }
                updateValid(img);
                return img;
            }
            case "session/rotateImage": {
                JSONObject img = ownImage(req, "imgId");
                storePhoto(img, rotate(read(files.get("images/" + img.optInt("refUser") + "/" + img.optInt("id") + ".jpg")), req.optInt("rotation")));
                return ok();
            }
            case "session/changeDate": {
                JSONObject img = ownImage(req, "imgId");
                String[] d = req.optString("date").trim().split("\\s+");
                img.put("date", date(Integer.parseInt(d[0]), d.length > 1 ? Integer.parseInt(d[1]) : 12));
                return ok();
            }
            case "session/changeCaption":
                if (req.optString("caption").trim().length() < 3) throw new Fail("bad_params");
                ownImage(req, "imgId").put("caption", req.optString("caption").trim());
                return ok();
            case "session/changeCategory":
                ownImage(req, "imgId").put("category", req.optString("category"));
                return ok();
            case "session/changeLocation":
                ownImage(req, "imgId").put("latitude", req.getDouble("lat")).put("longitude", req.getDouble("lng"));
                return ok();
            case "session/changeCredits":
                ownImage(req, "imgId").put("credits", req.optString("credits"));
                return ok();
            case "tag/add": {
                needUser(req);
                JSONObject img = image(req.optInt("image_id"));
                if (!img.optBoolean("valid") || req.optString("name").trim().isEmpty()) throw new Fail("bad_params");
                tagsOf(img.optInt("id")).put(new JSONObject().put("text", req.optString("name").trim())
                        .put("left_pct", req.optDouble("left_pct", 0)).put("top_pct", req.optDouble("top_pct", 0))
                        .put("width_pct", req.optDouble("width_pct", 0)).put("height_pct", req.optDouble("height_pct", 0)));
                return ok();
            }
            case "search":
                return search(req);
            case "user/trajets": {
                int u = needUser(req);
                JSONArray out = new JSONArray();
                for (JSONObject t : trajets) if (t.optInt("refUser") == u) out.put(t);
                return new JSONObject().put("trajets", out);
            }
            case "session/saveTrajet": {
                int u = needUser(req);
                JSONObject t = null;
                for (JSONObject o : trajets) if (o.optInt("refUser") == u && o.optString("name").equals(req.optString("name"))) t = o;
                if (t == null) trajets.add(t = new JSONObject().put("id", nextId++).put("refUser", u).put("public", 0)
                        .put("author", users.get(u).optString("firstName")));
                for (String k : new String[] {"name", "lat", "lng", "start", "dest", "waypoints", "routemode", "year1", "year2", "interests"})
                    t.put(k, req.opt(k));
                return ok();
            }
            case "session/renameTrajet":
                if (req.optString("name").trim().isEmpty()) throw new Fail("bad_params");
                ownTrajet(req).put("name", req.optString("name").trim());
                return ok();
            case "session/deleteTrajet":
                trajets.remove(ownTrajet(req));
                return ok();
            case "user/messages":
                return messagesOf(needUser(req));
            case "session/sendMessage": {
                int u = needUser(req);
                if (!users.containsKey(req.optInt("receiver"))) throw new Fail("not_found");
                if (req.optString("subject").isEmpty() || req.optString("body").isEmpty()) throw new Fail("bad_params");
                messages.add(new JSONObject().put("id", nextId++).put("author", u).put("receiver", req.optInt("receiver"))
                        .put("subject", req.optString("subject")).put("body", req.optString("body")).put("date", now())
                        .put("receiver_seen", false));
                return ok();
            }
            case "session/deleteMessage":
            case "session/deleteMessages": {
                int u = needUser(req);
                for (String id : req.optString("data").split(",")) {
                    if (id.trim().isEmpty()) continue;
                    for (JSONObject m : messages)
                        if (m.optInt("id") == Integer.parseInt(id.trim())) {
                            if (m.optInt("author") == u) m.put("deletedByAuthor", true);
                            if (m.optInt("receiver") == u) m.put("deletedByReceiver", true);
                        }
                }
                return ok();
            }
            case "search/autoUsers": {
                String input = req.optString("input").trim().toLowerCase(Locale.FRANCE);
                JSONArray out = new JSONArray();
                for (int id : users.keySet()) {
                    JSONObject u = userJSON(id);
                    String name = (u.optString("firstName") + " " + u.optString("lastName")).toLowerCase(Locale.FRANCE);
                    if (input.length() >= 2 && name.contains(input)) out.put(u);
                }
                return new JSONObject().put("users", out);
            }
            case "map/activeRegions":
                return new JSONObject().put("regions", regionsNear(req.getDouble("lat"), req.getDouble("lng")));
            default:
                throw new Fail("not_found");
        }
    }

    void checkUpload(JSONObject req) throws JSONException {
        if (req.optString("caption").trim().length() < 3) throw new Fail("bad_params");
        if (!req.optString("year").isEmpty() && Integer.parseInt(req.optString("year")) < 1800) throw new Fail("bad_params");
        if (!req.optString("loc").isEmpty()) parseLoc(req.optString("loc"));
    }

    JSONObject upload(JSONObject req, Map<String, byte[]> uploads) throws JSONException {
        int u = needUser(req);
        checkUpload(req);
        BufferedImage photo = rotate(read(uploads.get("userImage")), Integer.parseInt(req.optString("angle", "0")));
        JSONObject img = new JSONObject().put("id", nextId++).put("refUser", u).put("caption", req.optString("caption").trim())
                .put("category", req.optString("category")).put("credits", req.optString("credits")).put("extension", "jpg")
                .put("createdAt", now()).put("viewCount", 0).put("datedBy", 0).put("locatedBy", 0);
        if (!req.optString("year").isEmpty())
            img.put("date", date(Integer.parseInt(req.optString("year")), Integer.parseInt(req.optString("month", "12")))).put("datedBy", u);
        if (!req.optString("loc").isEmpty()) {
            double[] ll = parseLoc(req.optString("loc"));
            img.put("latitude", ll[0]).put("longitude", ll[1]).put("locatedBy", u);
        }
        updateValid(img);
        storePhoto(img, photo);
        images.put(img.optInt("id"), img);
        return img;
    }

    JSONObject userGallery(int id, JSONObject req) throws JSONException {
        if (!users.containsKey(id)) throw new Fail("not_found");
        JSONObject answer = userJSON(id);
        answer.remove("login");
        return answer.put("images", page(imagesWhere(i -> i.optInt("refUser") == id), req.optInt("page", 1), answer));
    }

    JSONObject likesOf(int imgId, Integer user) throws JSONException {
        int n = 0;
        for (String k : likes.keySet()) if (k.endsWith(":" + imgId)) n++;
        return new JSONObject().put("numLikes", n).put("liked", user != null && likes.containsKey(user + ":" + imgId));
    }

    JSONObject imageData(JSONObject req) throws JSONException {
        JSONObject img = image(req.optInt("imgId"));
        img.put("viewCount", img.optInt("viewCount") + 1);
        JSONObject answer = copy(img);
        JSONObject author = users.get(img.optInt("refUser"));
        answer.put("firstName", author.optString("firstName")).put("lastName", author.optString("lastName"))
                .put("profilePicId", author.optInt("profilePicId"));
        JSONObject l = likesOf(img.optInt("id"), userOf(req));
        answer.put("numLikes", l.getInt("numLikes")).put("liked", l.getBoolean("liked"));
        for (String role : new String[] {"dater", "locater"}) {
            JSONObject who = users.get(img.optInt(role.equals("dater") ? "datedBy" : "locatedBy"));
            answer.put(role + "FirstName", who == null ? "" : who.optString("firstName")).put(role + "LastName", who == null ? "" : who.optString("lastName"));
        }
        return answer.put("interests", tagsOf(img.optInt("id"))).put("comments", commentsOf(img.optInt("id")));
    }

    JSONObject search(JSONObject req) throws JSONException {
        String interests = req.optString("interests", "");
        double radius = req.optDouble("radius", 0);
        List<double[]> centres = new ArrayList<>();
        if (!req.optString("loc").isEmpty()) centres.add(parseLoc(req.optString("loc")));
        for (String p : req.optString("route").split(";")) if (!p.trim().isEmpty()) centres.add(parseLoc(p));
        JSONArray found = new JSONArray();
        for (JSONObject img : imagesWhere(i -> i.optBoolean("valid"))) {
            if (!matches(img, interests)) continue;
            if (centres.isEmpty() || near(centres, img.optDouble("latitude"), img.optDouble("longitude"), radius)) found.put(img);
        }
        Integer u = userOf(req);
        JSONArray ways = new JSONArray();
        for (JSONObject t : trajets)
            if ((t.optInt("public") > 0 || (u != null && t.optInt("refUser") == u))
                    && (centres.isEmpty() || near(centres, t.optDouble("lat"), t.optDouble("lng"), radius)))
                ways.put(t);
        return new JSONObject().put("images", found).put("trajets", ways);
    }

    static boolean near(List<double[]> centres, double lat, double lng, double radius) {
        for (double[] c : centres) if (distance(c[0], c[1], lat, lng) <= radius) return true;
        return false;
    }

    JSONObject ownTrajet(JSONObject req) throws JSONException {
        int u = needUser(req);
        for (JSONObject t : trajets)
            if (t.optInt("id") == req.optInt("id")) {
                if (t.optInt("refUser") != u) throw new Fail("forbidden");
                return t;
            }
        throw new Fail("not_found");
    }

    JSONObject messagesOf(int u) throws JSONException {
        JSONArray received = new JSONArray(), sent = new JSONArray();
        for (JSONObject m : messages) {
            boolean in = m.optInt("receiver") == u && !m.optBoolean("deletedByReceiver");
            boolean out = m.optInt("author") == u && !m.optBoolean("deletedByAuthor");
            if (!in && !out) continue;
            JSONObject other = users.get(in ? m.optInt("author") : m.optInt("receiver"));
            JSONObject shown = copy(m).put("firstName", other.optString("firstName")).put("lastName", other.optString("lastName"));
            shown.remove("deletedByAuthor");
            shown.remove("deletedByReceiver");
            if (in) {
                received.put(shown);
                m.put("receiver_seen", true);
            }
            if (out) sent.put(shown);
        }
        return new JSONObject().put("received", received).put("sent", sent);
    }

    /**
     * Regions of located photos within 50 km of (lat, lng): photos less than REGION_RADIUS apart
     * join one region, centred on its first photo; count, idNew and idOld describe its photos.
     */
    JSONArray regionsNear(double lat, double lng) throws JSONException {
        List<JSONObject> regions = new ArrayList<>();
        for (JSONObject img : imagesWhere(i -> i.optInt("locatedBy") > 0)) {
            double ilat = img.optDouble("latitude"), ilng = img.optDouble("longitude");
            if (distance(lat, lng, ilat, ilng) > 50000) continue;
            JSONObject region = null;
            for (JSONObject r : regions)
                if (distance(r.getDouble("latitude"), r.getDouble("longitude"), ilat, ilng) < REGION_RADIUS) region = r;
            if (region == null)
                regions.add(region = new JSONObject().put("latitude", ilat).put("longitude", ilng).put("radius", REGION_RADIUS)
                        .put("count", 0).put("idNew", img.optInt("id")).put("idOld", img.optInt("id")));
            region.put("count", region.getInt("count") + 1)
                    .put("idNew", Math.max(region.getInt("idNew"), img.optInt("id")))
                    .put("idOld", Math.min(region.getInt("idOld"), img.optInt("id")));
        }
        return new JSONArray(regions);
    }
}
