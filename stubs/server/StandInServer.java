/*
 * Stand-in for the app's web server, which can't be had here: a small working replacement on
 * com.sun.net.httpserver. It keeps its members, their tokens, phone books, saved contacts,
 * requests and notices in memory and answers every endpoint the app calls in the shapes it reads.
 * Run it alone with: mvn -q exec:java -Dexec.mainClass=server.StandInServer -Dexec.args=PORT
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StandInServer {
    static final int PAGE = 10;
    // X-REQUEST-ID values, as the app's Constant names them.
    static final int GRANT = 2, DECLINE = 3, REVOKE = 4;
    // Notice types the app tells apart.
    static final int NOTICE_SAVED = 0, NOTICE_PENDING = 1, NOTICE_GRANTED = 2;
    // Request rows: 2 asks the viewer to grant or decline, 3 is the viewer's own, to revoke.
    static final int ROW_TO_ANSWER = 2, ROW_TO_REVOKE = 3;

    static class Member {
        int id, privacy;
        String firstName, lastName, email, phone, password, gender, age, country, state;
        String about = "", profileImg = "default.png", coverImg = "default.png", joined, lastSeen, token;
        final Map<String, String> phoneBook = new LinkedHashMap<>();
        final List<JsonObject> notices = new ArrayList<>();

        String name() {
            return firstName + " " + lastName;
        }
    }

    final Map<Integer, Member> members = new LinkedHashMap<>();
    /** "a>b": a holds b's contact. */
    final Set<String> held = new LinkedHashSet<>();
    /** "a>b": a asked for b's contact; kept in the order asked. */
    final Set<String> pending = new LinkedHashSet<>();
    final Path uploads;
    final List<String> genders, countries;
    private final HttpServer http;

    public StandInServer(int port, String arraysXml) throws IOException {
        String arrays = new String(Files.readAllBytes(Paths.get(arraysXml)), StandardCharsets.UTF_8);
        genders = array(arrays, "genderList");
        countries = array(arrays, "countryList");
        uploads = Files.createTempDirectory("stand-in-uploads");
        // Members start with "default.png" as picture and cover: one plain grey square.
        BufferedImage plain = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics paint = plain.getGraphics();
        paint.setColor(Color.GRAY);
        paint.fillRect(0, 0, 64, 64);
        for (String folder : new String[]{"picture", "cover"}) {
            Files.createDirectories(uploads.resolve(folder));
            ImageIO.write(plain, "png", uploads.resolve(folder).resolve("default.png").toFile());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18421;
        new StandInServer(port, args.length > 1 ? args[1] : "src/main/res/values/arrays.xml");
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets every member and everything between them. */
    public synchronized void reset() {
        members.clear();
        held.clear();
        pending.clear();
    }

    private static List<String> array(String xml, String name) {
        Matcher block = Pattern.compile("name=\"" + name + "\">(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
        List<String> items = new ArrayList<>();
        if (block.find()) {
            Matcher item = Pattern.compile("<item>(.*?)</item>").matcher(block.group(1));
            while (item.find()) items.add(item.group(1));
        }
        return items;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        String type = "application/json";
        if (path.startsWith("/app/uploads/")) {
            Path file = uploads.resolve(path.substring("/app/uploads/".length())).normalize();
            if (!file.startsWith(uploads) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            reply = Files.readAllBytes(file);
            type = "image/png";
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(path, exchange, body).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private JsonObject answer(String path, HttpExchange exchange, String body) throws IOException {
        switch (path) {
            case "/api/login.php":
                return login(header(exchange, "X-USER-EMAIL"), header(exchange, "X-USER-PASS"));
            case "/app/access/forgot.php":
                return forgot(form(body).get("email"));
            case "/api/signup":
                return signUp(form(body));
        }
        Member viewer = byToken(header(exchange, "X-USER-AUTH"));
        if (viewer == null) return reply(false, "Your session is no longer valid.", false);
        viewer.lastSeen = now();
        JsonObject json = body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        int lastID = json.has("lastID") ? Integer.parseInt(json.get("lastID").getAsString()) : 0;
        switch (path) {
            case "/api/sync_contact":
                return sync(viewer, JsonParser.parseString(body).getAsJsonArray());
            case "/api/explore":
                return explore(viewer, json, lastID);
            case "/api/near":
                return page(viewer, "near", lastID, m -> m.state.equalsIgnoreCase(viewer.state));
            case "/api/savedContact":
                return page(viewer, "saved", lastID, m -> held.contains(viewer.id + ">" + m.id));
            case "/api/mayKnow":
                return mayKnow(viewer);
            case "/api/contactRequest":
                return requests(viewer, lastID);
            case "/api/contact":
                return contact(viewer, Integer.parseInt(header(exchange, "X-CONTACT-ID")),
                        Integer.parseInt(header(exchange, "X-REQUEST-ID")));
            case "/api/profile":
                return profile(viewer, header(exchange, "X-UPDATE-TYPE"), header(exchange, "X-CONTACT-ID"), body, json);
            case "/api/notification":
                return notices(viewer);
        }
        return reply(true, "Unknown endpoint " + path, false);
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8).trim());
        }
        return fields;
    }

    private static JsonObject reply(boolean auth, String message, boolean status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("auth", auth);
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private Member byToken(String token) {
        for (Member m : members.values()) if (token.equals(m.token)) return m;
        return null;
    }

    private Member byLogin(String login) {
        for (Member m : members.values()) if (login.equalsIgnoreCase(m.email) || login.equals(m.phone)) return m;
        return null;
    }

    private JsonObject login(String login, String password) {
        Member m = byLogin(login);
        if (m == null) return reply(true, "No account was found for " + login + ".", false);
        if (!m.password.equals(password)) return reply(true, "The password is not correct.", false);
        m.token = UUID.randomUUID().toString();
        m.lastSeen = now();
        JsonObject reply = reply(true, "Welcome back.", true);
        JsonObject info = info(m, m);
        info.addProperty("token", m.token);
        reply.add("userInfo", info);
        return reply;
    }

    private JsonObject forgot(String login) {
        Member m = login == null ? null : byLogin(login);
        if (m == null) return reply(true, "No account was found for " + login + ".", false);
        JsonObject reply = reply(true, "A password reset link has been sent to " + m.email + ".", true);
        reply.addProperty("title", "Reset link sent");
        return reply;
    }

    public JsonObject signUp(Map<String, String> f) {
        for (String key : new String[]{"firstName", "lastName", "email", "phoneNumber", "password", "gender", "age", "country", "state"}) {
            if (f.getOrDefault(key, "").isEmpty()) return reply(true, "The field " + key + " is missing.", false);
        }
        if (byLogin(f.get("email")) != null) return reply(true, "The email " + f.get("email") + " is already registered.", false);
        if (byLogin(f.get("phoneNumber")) != null) return reply(true, "The phone number " + f.get("phoneNumber") + " is already registered.", false);
        Member m = new Member();
        m.id = members.size() + 1;
        m.firstName = f.get("firstName");
        m.lastName = f.get("lastName");
        m.email = f.get("email");
        m.phone = f.get("phoneNumber");
        m.password = f.get("password");
        m.gender = f.get("gender");
        m.age = f.get("age");
        m.country = f.get("country");
        m.state = f.get("state");
        m.joined = now();
        members.put(m.id, m);
        JsonObject reply = reply(true, "Your account has been created. Please sign in.", true);
        reply.addProperty("title", "Welcome " + m.firstName);
        return reply;
    }

    /** Stores the viewer's phone book and tells, for each number, whether it is a member's. */
    private JsonObject sync(Member viewer, JsonArray contacts) {
        JsonArray answer = new JsonArray();
        for (JsonElement e : contacts) {
            JsonObject c = e.getAsJsonObject();
            String phone = (c.has("contactPhone") ? c.get("contactPhone") : c.get("phone")).getAsString();
            String name = (c.has("contactName") ? c.get("contactName") : c.get("name")).getAsString();
            viewer.phoneBook.put(phone, name);
            Member m = byLogin(phone);
            JsonObject row = new JsonObject();
            row.addProperty("phone", phone);
            row.addProperty("name", name);
            row.addProperty("member", m != null);
            row.addProperty("pic", m != null ? m.profileImg : "");
            answer.add(row);
        }
        JsonObject reply = reply(true, answer.size() + " contacts synced.", true);
        reply.add("contacts", answer);
        return reply;
    }

    private JsonObject explore(Member viewer, JsonObject filter, int lastID) {
        int gender = Integer.parseInt(filter.get("gender").getAsString());
        int country = Integer.parseInt(filter.get("country").getAsString());
        String age = filter.get("age").getAsString();
        return page(viewer, "explore", lastID, m -> (gender == 0 || genders.get(gender).equalsIgnoreCase(m.gender))
                && (country == 0 || countries.get(country).equalsIgnoreCase(m.country)) && inRange(m.age, age));
    }

    /** An age range such as "18-25" holds its ends; "0" holds every age. */
    static boolean inRange(String age, String range) {
        if (range.equals("0")) return true;
        String[] ends = range.split("-");
        int years = Integer.parseInt(age.trim());
        return years >= Integer.parseInt(ends[0].trim()) && years <= Integer.parseInt(ends[1].trim());
    }

    /** The next page of other members that pass the test, after the member with id lastID. */
    private JsonObject page(Member viewer, String key, int lastID, Predicate<Member> test) {
        JsonArray rows = new JsonArray();
        int last = lastID;
        for (Member m : members.values()) {
            if (m != viewer && m.id > lastID && rows.size() < PAGE && test.test(m)) {
                rows.add(person(viewer, m));
                last = m.id;
            }
        }
        JsonObject reply = reply(true, rows.size() + " found.", true);
        reply.addProperty("lastID", last);
        reply.add(key, rows);
        return reply;
    }

    /** Members in the viewer's phone book whose contact the viewer lacks, then non-members. */
    private JsonObject mayKnow(Member viewer) {
        JsonArray rows = new JsonArray();
        for (Map.Entry<String, String> entry : viewer.phoneBook.entrySet()) {
            Member m = byLogin(entry.getKey());
            if (m != null && m != viewer && !held.contains(viewer.id + ">" + m.id)) {
                rows.add(person(viewer, m));
            } else if (m == null) {
                JsonObject row = new JsonObject();
                row.addProperty("id", "");
                row.addProperty("name", entry.getValue());
                row.addProperty("phone", entry.getKey());
                row.addProperty("pic", "default.png");
                row.addProperty("href", "#");
                row.addProperty("state", "");
                row.addProperty("country", "");
                row.addProperty("button", "Invite");
                row.addProperty("buttonType", 0);
                rows.add(row);
            }
        }
        JsonObject reply = reply(true, rows.size() + " found.", true);
        reply.add("mayKnow", rows);
        return reply;
    }

    /** Requests to the viewer (type 2: grant or decline) and the viewer's own pending ones (type 3: revoke). */
    private JsonObject requests(Member viewer, int lastID) {
        JsonArray rows = new JsonArray();
        int position = 0, last = lastID;
        for (String request : pending) {
            String[] ends = request.split(">");
            int from = Integer.parseInt(ends[0]), to = Integer.parseInt(ends[1]);
            if ((to == viewer.id || from == viewer.id) && ++position > lastID && rows.size() < PAGE) {
                JsonObject row = person(viewer, members.get(to == viewer.id ? from : to));
                row.addProperty("type", to == viewer.id ? ROW_TO_ANSWER : ROW_TO_REVOKE);
                rows.add(row);
                last = position;
            }
        }
        JsonObject reply = reply(true, rows.size() + " found.", true);
        reply.addProperty("lastID", last);
        reply.add("request", rows);
        return reply;
    }

    /** The contact button the viewer sees for a member: its title and type (1 request, 0 save). */
    private String[] button(Member viewer, Member m) {
        if (held.contains(viewer.id + ">" + m.id)) return new String[]{"Revoke contact", "1"};
        if (pending.contains(viewer.id + ">" + m.id)) return new String[]{"Pending", "1"};
        return m.privacy == 1 ? new String[]{"Request contact", "1"} : new String[]{"Save contact", "0"};
    }

    private String phoneFor(Member viewer, Member m) {
        return m.privacy == 1 && m != viewer && !held.contains(viewer.id + ">" + m.id) ? "Hidden" : m.phone;
    }

    private JsonObject person(Member viewer, Member m) {
        JsonObject row = new JsonObject();
        String[] button = button(viewer, m);
        row.addProperty("id", String.valueOf(m.id));
        row.addProperty("name", m.name());
        row.addProperty("phone", phoneFor(viewer, m));
        row.addProperty("pic", m.profileImg);
        row.addProperty("href", "/app/profile/" + m.id);
        row.addProperty("state", m.state);
        row.addProperty("country", m.country);
        row.addProperty("button", button[0]);
        row.addProperty("buttonType", Integer.parseInt(button[1]));
        return row;
    }

    private JsonObject info(Member viewer, Member m) {
        JsonObject info = new JsonObject();
        info.addProperty("firstName", m.firstName);
        info.addProperty("lastName", m.lastName);
        info.addProperty("phoneNumber", phoneFor(viewer, m));
        info.addProperty("email", m.email);
        info.addProperty("profile_Img", m.profileImg);
        info.addProperty("cover_Img", m.coverImg);
        info.addProperty("userID", String.valueOf(m.id));
        info.addProperty("gender", m.gender);
        info.addProperty("about", m.about);
        info.addProperty("country", m.country);
        info.addProperty("state", m.state);
        info.addProperty("phonePrivacy", m.privacy);
        info.addProperty("lastSeen", m.lastSeen == null ? "Never" : m.lastSeen);
        info.addProperty("dateJoined", m.joined);
        info.addProperty("age", m.age);
        info.addProperty("button", button(viewer, m)[0]);
        return info;
    }

    private void notify(Member to, int type, Member from, String action, String detail) {
        JsonObject notice = new JsonObject();
        notice.addProperty("type", type);
        notice.addProperty("seenClass", "");
        notice.addProperty("pic", from.profileImg);
        notice.addProperty("userID", String.valueOf(from.id));
        notice.addProperty("action", action);
        notice.addProperty("detail", from.name() + " " + detail);
        notice.addProperty("time", now());
        to.notices.add(notice);
    }

    private JsonObject contact(Member viewer, int otherID, int requestID) {
        Member other = members.get(otherID);
        if (other == null || other == viewer) return reply(true, "No such member.", false);
        String mine = viewer.id + ">" + other.id, theirs = other.id + ">" + viewer.id;
        String title;
        if (requestID == GRANT || requestID == DECLINE) {
            if (!pending.remove(theirs)) return reply(true, "There is no pending request from " + other.name() + ".", false);
            if (requestID == DECLINE) return reply(true, "Declined", true);
            held.add(theirs);
            notify(other, NOTICE_GRANTED, viewer, "Request granted", "granted your contact request.");
            title = "Revoke contact";
        } else if (requestID == REVOKE || held.contains(mine)) {
            held.remove(mine);
            held.remove(theirs);
            pending.remove(mine);
            pending.remove(theirs);
            title = "Contact revoked";
        } else if (pending.contains(mine)) {
            title = "Pending";
        } else if (other.privacy == 1) {
            pending.add(mine);
            notify(other, NOTICE_PENDING, viewer, "Contact request", "asked for your contact.");
            title = "Pending";
        } else {
            held.add(mine);
            notify(other, NOTICE_SAVED, viewer, "Contact saved", "saved your contact.");
            title = "Revoke contact";
        }
        return reply(true, title, true);
    }

    private JsonObject profile(Member viewer, String type, String userID, String body, JsonObject json) throws IOException {
        switch (type) {
            case "updateProfilePic":
            case "updateCoverPic":
                String folder = type.equals("updateProfilePic") ? "picture" : "cover";
                String file = viewer.id + "-" + UUID.randomUUID().toString().substring(0, 8) + ".png";
                Files.write(uploads.resolve(folder).resolve(file), Base64.getMimeDecoder().decode(body));
                if (folder.equals("picture")) viewer.profileImg = file; else viewer.coverImg = file;
                JsonObject reply = reply(true, "Picture updated.", true);
                reply.addProperty("imagePath", file);
                return reply;
            case "updateProfileInfo":
                String first = json.get("firstName").getAsString(), last = json.get("lastName").getAsString();
                String quote = json.get("favQuote").getAsString();
                if (first.isEmpty() && last.isEmpty() && quote.isEmpty()) return reply(true, "Nothing to update.", false);
                if (!first.isEmpty()) viewer.firstName = first;
                if (!last.isEmpty()) viewer.lastName = last;
                if (!quote.isEmpty()) viewer.about = quote;
                return reply(true, "User Info: your profile has been saved.", true);
            case "updatePrivacy":
                viewer.privacy = json.get("privacy").getAsInt();
                return reply(true, "Your phone number is now " + (viewer.privacy == 1 ? "private." : "public."), true);
            case "getXuserInfo":
                Member m = members.get(Integer.parseInt(userID));
                if (m == null) return reply(true, "No such member.", false);
                JsonObject answer = reply(true, "Member found.", true);
                answer.add("userInfo", info(viewer, m));
                return answer;
        }
        return reply(true, "Unknown update type " + type, false);
    }

    /** Every notice; one not sent before goes with seenClass "" and is kept as seen after. */
    private JsonObject notices(Member viewer) {
        JsonArray list = new JsonArray();
        for (JsonObject notice : viewer.notices) {
            list.add(notice.deepCopy());
            notice.addProperty("seenClass", "seen");
        }
        JsonObject notice = new JsonObject();
        notice.add("notification", list);
        JsonObject reply = reply(true, list.size() + " notices.", true);
        reply.add("notice", notice);
        return reply;
    }
}
