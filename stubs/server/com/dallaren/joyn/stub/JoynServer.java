/*
 * Stand-in for the Joyn mobile backend that the app reaches through network/RetrofitApi.kt (base URL
 * https://mobile-api.example, the card image URLs under it and the note image store that
 * api/notewithimage/GetSASKey opens). It listens on 127.0.0.1 and keeps all state in memory; partners,
 * countries and texts come from catalogue.json beside this file. Devices sign every request as
 * utils/KeyManager.createToken does, and a request whose signature does not verify answers 401.
 * Start: JoynServer.start(0) in a test, or main with a port; the app follows -Djoyn.api.url=<baseUrl>.
 */
package com.dallaren.joyn.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JoynServer {

    /** The app's Gson date format (RetrofitApi). */
    static final String DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    static final String S = "([^/]+)", N = "(-?\\d+)";

    static final class HttpError extends RuntimeException {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    static final class Raw {
        final String type; final byte[] bytes;
        Raw(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }

    static final class Device {
        String id, partition, msisdn, countryCode, language, code, pushToken, appVersion, clientId;
        PublicKey key; boolean verified; Date lastActivity;
    }

    static final class Mail { int id; String address, token; boolean verified, primary; }

    static final class Mem {
        String id, type, status = "Active", barcodeType = "", created, updated; JsonObject partner, data = new JsonObject();
        Boolean location; boolean push = true; long stamp; Map<Integer, byte[]> images = new HashMap<>();
    }

    static final class Inst { long id; int partnerId; JsonObject msg; Date sent; boolean read, deleted; }

    static final class User {
        String msisdn, countryCode, local, language, ssn, acceptedTerms; Date created = new Date();
        JsonObject profile = new JsonObject(); boolean systemNotifications = true;
        List<Mail> emails = new ArrayList<>(); Map<String, Mem> mems = new LinkedHashMap<>();
        Map<String, Long> deleted = new LinkedHashMap<>(); List<Inst> inbox = new ArrayList<>();
    }

    static final class Img { int id; String name, type; byte[] bytes, thumb; }

    static final class Note {
        int id; User owner; String ref, header, body; Integer tile; Date created, modified; List<Img> images = new ArrayList<>();
    }

    final class Call {
        HttpExchange ex; Matcher m; byte[] body; Device device; User user;
        String p(int i) { return m.group(i); }
        int n(int i) { return Integer.parseInt(m.group(i)); }
        String q(String name) { return query(ex.getRequestURI().getRawQuery()).get(name); }
        JsonObject obj() { return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(); }
    }

    interface Handler { Object handle(Call c) throws Exception; }

    static final class Route {
        String method; Pattern path; int access; Handler h;
    }

    final Gson gson = new GsonBuilder().setDateFormat(DATE).create();
    final SecureRandom random = new SecureRandom();
    final byte[] sasSecret = new byte[32];
    final List<Route> routes = new ArrayList<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, User> users = new HashMap<>();
    final Map<Integer, Note> notes = new HashMap<>();
    final List<JsonObject> feedback = new ArrayList<>();
    final HttpServer http;
    final String base;
    JsonObject cat;
    long lastStamp, seq = 1000;

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static JoynServer start(int port) throws IOException {
        return new JoynServer(port);
    }

    public String baseUrl() { return base; }

    /** Forgets every device, user, note and feedback, and reads the catalogue again: each test starts on a new backend. */
    public synchronized void reset() throws IOException {
        devices.clear(); users.clear(); notes.clear(); feedback.clear();
        cat = new JsonParser().parse(catalogue().replace("%BASE%", base)).getAsJsonObject();
    }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        JoynServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Joyn backend stand-in at " + server.baseUrl() + " (start the app with -Djoyn.api.url=" + server.baseUrl() + ")");
    }

    private JoynServer(int port) throws IOException {
        random.nextBytes(sasSecret);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        reset();
        routes();
        http.createContext("/", this::serve);
        http.start();
    }

    private static String catalogue() throws IOException {
        try (InputStream in = JoynServer.class.getResourceAsStream("catalogue.json")) {
            if (in != null) return new String(readAll(in), StandardCharsets.UTF_8);
        }
        File file = new File("stubs/server/com/dallaren/joyn/stub/catalogue.json");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- routing and signatures

    private static final int SIGNED = 0, UNVERIFIED = 1, OPEN = 2;

    private void on(String method, String path, int access, Handler h) {
        Route r = new Route();
        r.method = method; r.path = Pattern.compile("/" + path, Pattern.CASE_INSENSITIVE); r.access = access; r.h = h;
        routes.add(r);
    }

    private void on(String method, String path, Handler h) { on(method, path, SIGNED, h); }

    private synchronized void serve(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out = new byte[0];
        String type = "application/json; charset=utf-8";
        try {
            Call c = new Call();
            c.ex = ex;
            c.body = readAll(ex.getRequestBody());
            Route route = null;
            for (Route r : routes) {
                Matcher m = r.path.matcher(ex.getRequestURI().getRawPath());
                if (r.method.equals(ex.getRequestMethod()) && m.matches()) { route = r; c.m = m; break; }
            }
            if (route == null) throw new HttpError(404, "No such endpoint");
            if (route.access != OPEN) {
                c.device = authenticate(ex, c.body);
                if (c.device == null || (!c.device.verified && route.access == SIGNED)) throw new HttpError(401, "Authorization has been denied for this request.");
                c.user = users.get(c.device.msisdn);
                if (c.user == null && route.access == SIGNED) throw new HttpError(401, "No user for this device");
                c.device.lastActivity = new Date();
            }
            Object result = route.h.handle(c);
            if (result instanceof Raw) { type = ((Raw) result).type; out = ((Raw) result).bytes; }
            else if (result != null) out = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
        } catch (HttpError e) {
            code = e.code;
            out = gson.toJson(message(e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = e instanceof RuntimeException || e instanceof java.security.GeneralSecurityException ? 400 : 500;
            e.printStackTrace(System.out);
            out = gson.toJson(message(String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[joyn-stub] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    /**
     * Checks "Joyn deviceId:partitionId:nonce:unixSeconds:signature" over the message that
     * KeyManager.createToken signs: deviceId + partitionId + method + lower(urlencode(lower(url))) +
     * unixSeconds + nonce + upper(md5(body)) (the last part only for a non-empty body).
     */
    private Device authenticate(HttpExchange ex, byte[] body) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Joyn ")) return null;
        String[] t = header.substring(5).split(":");
        if (t.length != 5) return null;
        Device d = devices.get(t[0].toUpperCase(Locale.ROOT));
        if (d == null || !d.partition.equals(t[1])) return null;
        String query = ex.getRequestURI().getRawQuery();
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        String encoded = URLEncoder.encode(url.toLowerCase(Locale.ROOT), "UTF-8").toLowerCase(Locale.ROOT);
        String content = body.length == 0 ? "" : md5(body).toUpperCase(Locale.ROOT);
        String message = t[0] + t[1] + ex.getRequestMethod() + encoded + t[3] + t[2] + content;
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(d.key);
        s.update(message.getBytes(StandardCharsets.UTF_8));
        try {
            return s.verify(Base64.getMimeDecoder().decode(t[4])) ? d : null;
        } catch (java.security.SignatureException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- endpoints

    private void routes() {
        // devices
        on("POST", "api/device/Register", OPEN, c -> {
            JsonObject r = c.obj();
            JsonObject country = find(cat.getAsJsonArray("countries"), "CountryCode", str(r, "CountryCode"));
            String msisdn = str(r, "Msisdn");
            if (country == null || !country.get("Enabled").getAsBoolean()) throw new HttpError(400, "Unknown country");
            if (msisdn == null || !msisdn.matches(country.get("ValidMsisdnPattern").getAsString())) throw new HttpError(400, "Invalid phone number");
            if (!"SHA256withECDSA".equalsIgnoreCase(str(r, "Algorithm"))) throw new HttpError(400, "Unsupported algorithm");
            Device d = new Device();
            d.key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(str(r, "PublicKey"))));
            d.id = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
            d.partition = country.get("Id").getAsString();
            d.msisdn = msisdn;
            d.countryCode = str(r, "CountryCode");
            d.language = str(r, "Language");
            devices.put(d.id, d);
            JsonObject o = new JsonObject();
            o.addProperty("AppDeviceId", d.id);
            o.addProperty("PartitionId", d.partition);
            return o;
        });
        on("POST", "api/device/SendCode", UNVERIFIED, c -> {
            c.device.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
            System.out.println("[joyn-stub] SMS to " + c.device.msisdn + ": your Joyn code is " + c.device.code);
            return null;
        });
        on("PUT", "api/device/VerifyCodeV2", UNVERIFIED, c -> {
            Device d = c.device;
            if (d.code == null || !d.code.equals(str(c.obj(), "Code"))) return false;
            d.code = null;
            d.verified = true;
            if (!users.containsKey(d.msisdn)) {
                User u = new User();
                u.msisdn = d.msisdn; u.countryCode = d.countryCode; u.language = d.language;
                u.local = d.msisdn.substring(1 + d.countryCode.length());
                users.put(u.msisdn, u);
            }
            return true;
        });
        on("PUT", "api/device/logoff", c -> { devices.remove(c.device.id); return null; });
        on("PUT", "api/device/activity", c -> {
            JsonObject r = c.obj();
            c.device.pushToken = str(r, "PushToken");
            c.device.appVersion = str(r, "AppVersion");
            return null;
        });
        on("PUT", "api/device/fluxloopMetadata", c -> { c.device.clientId = str(c.obj(), "ClientId"); return null; });

        // user
        on("GET", "api/user/get", c -> user(c.user));
        on("PUT", "api/user/update", c -> {
            JsonObject r = c.obj();
            for (String k : new String[]{"FirstName", "LastName", "Gender", "StreetAddress", "ZipCode", "City", "BirthDate"}) {
                if (r.has(k) && !r.get(k).isJsonNull()) c.user.profile.add(k, r.get(k)); else c.user.profile.remove(k);
            }
            return null;
        });
        on("DELETE", "api/user/delete", c -> {
            users.remove(c.user.msisdn);
            devices.values().removeIf(d -> d.msisdn.equals(c.user.msisdn));
            notes.values().removeIf(n -> n.owner == c.user);
            return null;
        });
        on("GET", "api/user/settings/get", c -> settings(c.user));
        on("PUT", "api/user/settings/update", c -> {
            JsonObject r = c.obj();
            JsonObject country = find(cat.getAsJsonArray("countries"), "CountryCode", str(r, "CountryCode"));
            if (country == null || !country.get("Enabled").getAsBoolean()) throw new HttpError(400, "Unknown region");
            c.user.countryCode = str(r, "CountryCode");
            c.user.language = str(r, "LanguageCulture");
            c.user.systemNotifications = r.get("ReceiveSystemNotifications").getAsBoolean();
            for (JsonElement e : array(r, "PartnerNotifications")) {
                Mem m = memOfPartner(c.user, e.getAsJsonObject().get("UserMembershipId").getAsInt());
                if (m != null) { m.push = e.getAsJsonObject().get("RecieveNotifications").getAsBoolean(); touch(m); }
            }
            return null;
        });
        on("GET", "api/user/lookupUser", c -> {
            JsonObject o = new JsonObject();
            if (c.q("ssn") == null) return o;
            String ssn = swedishSsn(c.q("ssn"));
            if (ssn == null) throw new HttpError(400, "Invalid social security number");
            c.user.ssn = ssn;
            JsonObject person = find(cat.getAsJsonArray("people"), "Ssn", ssn);
            return person == null ? o : pick(person, "FirstName", "LastName");
        });
        on("GET", "api/user/emails", c -> emails(c.user));
        on("POST", "api/user/emails", c -> {
            String address = str(c.obj(), "Email");
            if (address == null || !address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new HttpError(400, "Invalid e-mail address");
            Mail mail = null;
            for (Mail e : c.user.emails) if (e.address.equalsIgnoreCase(address)) mail = e;
            if (mail == null) {
                mail = new Mail();
                mail.id = (int) ++seq; mail.address = address; mail.primary = c.user.emails.isEmpty();
                c.user.emails.add(mail);
            }
            if (!mail.verified) {
                mail.token = UUID.randomUUID().toString();
                System.out.println("[joyn-stub] e-mail to " + address + ": confirm at " + base + "/verify-email/" + mail.token);
            }
            return null;
        });
        on("GET", "verify-email/" + S, OPEN, c -> {
            for (User u : users.values()) for (Mail e : u.emails) if (c.p(1).equals(e.token)) { e.verified = true; e.token = null; return html("<p>E-mail confirmed.</p>"); }
            throw new HttpError(404, "Unknown link");
        });
        on("PUT", "api/user/emails/" + N + "/primary", c -> {
            Mail mail = mail(c.user, c.n(1));
            for (Mail e : c.user.emails) e.primary = e == mail;
            return null;
        });
        on("DELETE", "api/user/emails/" + N, c -> {
            Mail mail = mail(c.user, c.n(1));
            c.user.emails.remove(mail);
            if (mail.primary && !c.user.emails.isEmpty()) c.user.emails.get(0).primary = true;
            return null;
        });

        // system, texts, terms
        on("GET", "api/system/getCountries", OPEN, c -> cat.getAsJsonArray("countries"));
        on("GET", "api/faq/getValidFaq", c -> text(cat.getAsJsonArray("faq"), null, language(c)));
        on("GET", "api/privacypolicy/getValidPP", c -> {
            JsonObject o = text(cat.getAsJsonArray("privacy"), null, language(c));
            o.add("Region", find(cat.getAsJsonArray("countries"), "CountryCode", c.user.countryCode));
            return o;
        });
        on("GET", "api/termsandconditions/getValid", c -> terms(c.user.countryCode, c.q("langCode") != null ? c.q("langCode") : language(c)));
        on("GET", "api/termsandconditions/getValidOnRegion/" + S, c -> {
            for (JsonElement e : cat.getAsJsonArray("countries")) {
                JsonObject country = e.getAsJsonObject();
                if (c.p(1).equalsIgnoreCase(str(country, "CountryCode")) || c.p(1).equalsIgnoreCase(str(country, "IsoCode")))
                    return terms(str(country, "CountryCode"), language(c));
            }
            throw new HttpError(404, "Unknown region");
        });
        on("GET", "api/termsandconditions/provider/" + S, c -> {
            JsonObject t = partnerByGuid(c.p(1)).getAsJsonObject("partnerTerms");
            if (t == null) throw new HttpError(404, "The partner has no terms");
            return t;
        });
        on("POST", "api/termsandconditions/markAsAccepted", c -> {
            JsonObject t = terms(c.user.countryCode, c.user.language);
            c.user.acceptedTerms = str(t, "GroupId") + ":" + str(t, "Version");
            return null;
        });
        on("POST", "api/feedback", c -> {
            feedback.add(c.obj());
            System.out.println("[joyn-stub] feedback from " + c.user.msisdn + ": " + c.obj());
            return null;
        });

        // partners and memberships for registration
        on("GET", "api/membership/GetAllAvailable", c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : regionPartners(c.user)) {
                if ("true".equals(c.q("includeAlreadyAdded")) || memOfPartner(c.user, p.get("Id").getAsInt()) == null) list.add(forRegistration(p));
            }
            return list;
        });
        on("GET", "api/membership/popular", c -> {
            List<JsonObject> list = regionPartners(c.user);
            list.sort((a, b) -> members(b) != members(a) ? members(b) - members(a) : a.get("Popular").getAsInt() - b.get("Popular").getAsInt());
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : list) out.add(forRegistration(p));
            return out;
        });
        on("GET", "api/membership/GetPossibleExisting", c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : partners()) {
                JsonObject member = existingMember(c.user, p, null);
                if (member != null && memOfPartner(c.user, p.get("Id").getAsInt()) == null) list.add(connection(p, member));
            }
            return list;
        });
        on("GET", "api/membership/GetConnectionForExisting/" + N, c -> {
            JsonObject p = partner(c.n(1));
            JsonObject member = memOfPartner(c.user, c.n(1)) == null ? existingMember(c.user, p, null) : null;
            JsonObject o = new JsonObject();
            o.addProperty("status", member == null ? "NotFound" : "Found");
            if (member != null) o.add("connection", connection(p, member));
            return o;
        });
        on("PUT", "api/membership/addExistingMembership/" + N + "/" + S, c -> {
            JsonObject p = partner(c.n(1));
            JsonObject member = existingMember(c.user, p, c.p(2));
            JsonObject fields = c.obj();
            if (member == null) throw new HttpError(403, "No membership of " + str(p, "Name") + " matches your details");
            for (JsonElement e : array(p, "verificationFields")) {
                String property = str(e.getAsJsonObject(), "memberProperty");
                String given = str(fields, property), known = str(member.getAsJsonObject("data"), property);
                if (given == null || !given.trim().equalsIgnoreCase(known)) throw new HttpError(403, "The details do not match the membership");
            }
            if (memOfPartner(c.user, c.n(1)) != null) throw new HttpError(409, "You already have this membership");
            addMembership(c.user, p, "Partner", member.getAsJsonObject("data").deepCopy());
            return null;
        });
        on("PUT", "api/membership/addAllExisting", c -> {
            List<String> added = new ArrayList<>();
            for (JsonObject p : partners()) {
                JsonObject member = existingMember(c.user, p, null);
                if (member != null && array(p, "verificationFields").size() == 0 && memOfPartner(c.user, p.get("Id").getAsInt()) == null) {
                    addMembership(c.user, p, "Partner", member.getAsJsonObject("data").deepCopy());
                    added.add(str(p, "Guid"));
                }
            }
            return added;
        });
        on("POST", "api/membership/AddManualMembership", c -> {
            JsonObject r = c.obj();
            if (str(r, "Issuer") == null || str(r, "Issuer").trim().isEmpty()) throw new HttpError(400, "The issuer is required");
            Mem m = new Mem();
            m.id = str(r, "ManualMembershipGuid").toLowerCase(Locale.ROOT);
            if (c.user.mems.containsKey(m.id)) throw new HttpError(409, "The card exists");
            m.type = "Custom";
            m.created = zulu(new Date());
            manualData(m, r);
            c.user.mems.put(m.id, m);
            touch(m);
            return newCard(c.user, m);
        });
        on("PUT", "api/membership/UpdateManualMembership", c -> {
            JsonObject r = c.obj();
            Mem m = mem(c.user, str(r, "ManualMembershipGuid"));
            if (m.partner != null) throw new HttpError(400, "Not a manual card");
            manualData(m, r);
            touch(m);
            return null;
        });
        on("GET", "api/membership/" + S, c -> forRegistration(partnerByGuid(c.p(1))));
        on("GET", "api/members/registrations/" + N + "/registrationV2CC", c -> {
            JsonObject p = partner(c.n(1));
            JsonObject userData = userData(c.user);
            return fieldList(p, array(p, "registrationFields"), array(p, "consents"), userData);
        });
        on("GET", "api/members/registrations/" + N + "/profileV2", c -> {
            JsonObject p = partner(c.n(1));
            Mem m = memOfPartner(c.user, c.n(1));
            if (m == null) throw new HttpError(404, "You have no membership of " + str(p, "Name"));
            return fieldList(p, array(p, "profileFields"), array(p, "profileConsents"), m.data);
        });
        on("POST", "api/members/registrations/" + N, c -> {
            JsonObject p = partner(c.n(1));
            if (memOfPartner(c.user, c.n(1)) != null) throw new HttpError(409, "You already have this membership");
            JsonObject fields = c.obj().getAsJsonObject("RegistrationFields");
            JsonObject data = new JsonObject();
            copyFields(fields, array(p, "registrationFields"), data, false);
            copyFields(fields, array(p, "consents"), data, true);
            if (p.getAsJsonObject("settings").get("isTermsEnabled").getAsBoolean() && !"true".equalsIgnoreCase(str(fields, "acceptedTerms")))
                throw new HttpError(400, "The partner's terms must be accepted");
            boolean basic = p.getAsJsonObject("SubscriptionType").get("Id").getAsInt() == 1;
            if (!basic && !data.has("membershipNumber")) data.addProperty("membershipNumber", str(p, "NumberPrefix") + (++seq));
            if (!data.has("joyn:barcode") && data.has("membershipNumber")) data.add("joyn:barcode", data.get("membershipNumber"));
            if (str(fields, "joyn:barcodeType") != null) data.addProperty("joyn:barcodeType", str(fields, "joyn:barcodeType"));
            addMembership(c.user, p, basic ? "Manual" : "Partner", data);
            if (!basic) {
                JsonObject member = new JsonObject();
                member.addProperty("MemberId", UUID.randomUUID().toString());
                member.addProperty("Msisdn", c.user.msisdn);
                member.add("data", data.deepCopy());
                array(p, "existingMembers").add(member);
            }
            return null;
        });
        on("PUT", "api/members/registrations/" + N, c -> {
            JsonObject p = partner(c.n(1));
            Mem m = memOfPartner(c.user, c.n(1));
            if (m == null) throw new HttpError(404, "You have no membership of " + str(p, "Name"));
            JsonObject fields = c.obj().getAsJsonObject("RegistrationFields");
            JsonObject data = m.data.deepCopy();
            copyFields(fields, array(p, "profileFields"), data, false);
            copyFields(fields, array(p, "profileConsents"), data, true);
            if (str(fields, "joyn:barcodeType") != null) data.addProperty("joyn:barcodeType", str(fields, "joyn:barcodeType"));
            m.data = data;
            touch(m);
            return null;
        });

        // the user's memberships and cards
        on("GET", "api/v2/memberships", c -> {
            long since = Long.parseLong(c.q("timestamp"));
            JsonArray changed = new JsonArray(), deleted = new JsonArray();
            for (Mem m : c.user.mems.values()) if (m.stamp > since) changed.add(membership(m));
            for (Map.Entry<String, Long> e : c.user.deleted.entrySet()) if (e.getValue() > since) deleted.add(e.getKey());
            JsonObject o = new JsonObject();
            o.add("changed", changed);
            o.add("deleted", deleted);
            o.addProperty("timestamp", lastStamp);
            return o;
        });
        on("POST", "api/v2/cards", c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : array(c.obj(), "providerIds")) list.add(card(c.user, partnerByGuid(e.getAsString())));
            return list;
        });
        on("GET", "api/v2/cards/" + S + "/share", c -> {
            JsonObject o = new JsonObject();
            o.addProperty("shareUrl", cat.get("shareUrl").getAsString() + partnerByGuid(c.p(1)).get("Guid").getAsString());
            return o;
        });
        on("GET", "api/member/Cards", c -> {
            List<JsonObject> list = new ArrayList<>();
            for (Mem m : c.user.mems.values()) list.add(newCard(c.user, m));
            return list;
        });
        on("GET", "api/member/Cards/" + S, c -> newCard(c.user, memByIdOrProvider(c.user, c.p(1))));
        on("DELETE", "api/member/cards/" + S, c -> {
            Mem m = memByIdOrProvider(c.user, c.p(1));
            c.user.mems.remove(m.id);
            c.user.deleted.put(m.id, stamp());
            if (m.partner != null) c.user.inbox.removeIf(i -> i.partnerId == m.partner.get("Id").getAsInt());
            return null;
        });
        on("DELETE", "api/member/DeletePartnerMembership/" + S, c -> {
            Mem m = memByIdOrProvider(c.user, c.p(1));
            JsonObject settings = m.partner == null ? null : m.partner.getAsJsonObject("settings");
            if (settings == null || !settings.get("supportsMembershipDeletion").getAsBoolean())
                throw new HttpError(400, settings == null ? "Not a partner membership" : str(settings, "membershipDeletionNotSupportedText"));
            JsonObject member;
            while ((member = existingMember(c.user, m.partner, null)) != null) array(m.partner, "existingMembers").remove(member);
            m.status = "PendingDeletion";
            touch(m);
            return null;
        });
        on("GET", "api/user/cards/" + S + "/settings", c -> notificationSettings(memByIdOrProvider(c.user, c.p(1))));
        on("PUT", "api/user/cards/" + S + "/settings", c -> {
            Mem m = memByIdOrProvider(c.user, c.p(1));
            JsonObject r = c.obj();
            if (r.has("ReceivePushNotifications")) m.push = r.get("ReceivePushNotifications").getAsBoolean();
            if (r.has("LocationServicesEnabled")) m.location = r.get("LocationServicesEnabled").getAsBoolean();
            touch(m);
            return null;
        });
        on("PUT", "api/user/cards/" + S + "/" + N, c -> {
            Mem m = mem(c.user, c.p(1));
            m.images.put(c.n(2), dataUrl(str(c.obj(), "ImageAsBase64String")));
            touch(m);
            return null;
        });
        on("DELETE", "api/user/cards/" + S + "/" + N, c -> {
            Mem m = mem(c.user, c.p(1));
            m.images.remove(c.n(2));
            touch(m);
            return null;
        });
        on("GET", "api/user/cards/" + S + "/" + N, c -> {
            byte[] image = mem(c.user, c.p(1)).images.get(c.n(2));
            if (image == null) throw new HttpError(404, "No image");
            return new Raw("image/jpeg", image);
        });

        // tiles, benefits and the older partner screens
        on("GET", "api/tiles/benefits/" + N + "/public", c -> benefits(partner(c.n(1)), true));
        on("GET", "api/tiles/benefits/" + N + "/member", c -> {
            if (memOfPartner(c.user, c.n(1)) == null) throw new HttpError(403, "Members only");
            return benefits(partner(c.n(1)), false);
        });
        on("GET", "api/tiles/getAppToWebTile/" + N, c -> tiles(partner(c.n(1)), "Web", "WebUrl"));
        on("GET", "api/tiles/getAppToWebEmbeddedTiles/" + N, c -> tiles(partner(c.n(1)), "Embedded", "WebUrl"));
        on("GET", "api/tiles/getAppToAppTile/" + N, c -> tiles(partner(c.n(1)), "App", "IosAppUrl", "IosStoreUrl", "AndroidAppUrl", "AndroidStoreUrl"));
        on("GET", "api/tiles/getPartnerContactTile/" + N, c -> {
            JsonObject p = partner(c.n(1)), o = p.getAsJsonObject("contact").deepCopy();
            o.add("JoynPartnerId", p.get("Id"));
            o.add("DisplayName", p.get("Name"));
            return o;
        });
        on("GET", "api/tiles/getPartnerSettingsTile/" + N, c -> {
            JsonObject p = partner(c.n(1));
            Mem m = memOfPartner(c.user, c.n(1));
            if (m == null) throw new HttpError(404, "You have no membership of " + str(p, "Name"));
            JsonObject o = new JsonObject();
            o.add("JoynPartnerId", p.get("Id"));
            o.add("Name", p.get("Name"));
            o.add("MembershipNumber", m.data.get("membershipNumber"));
            o.add("Barcode", m.data.get("joyn:barcode"));
            o.add("BarcodeType", m.data.get("joyn:barcodeType"));
            Date expiry = parseDate(str(m.data, "externalExpiryDateUtc"));
            if (expiry != null) o.addProperty("ExpireDate", format(expiry));
            o.addProperty("Notifications", m.push);
            o.add("SubscriptionType", p.get("SubscriptionType"));
            return o;
        });
        on("PUT", "api/tiles/updatePartnerSettings", c -> {
            JsonObject r = c.obj();
            Mem m = memOfPartner(c.user, r.get("JoynPartnerId").getAsInt());
            if (m == null) throw new HttpError(404, "No such membership");
            for (String[] k : new String[][]{{"MembershipNumber", "membershipNumber"}, {"Barcode", "joyn:barcode"}, {"BarcodeType", "joyn:barcodeType"}, {"ExpireDate", "externalExpiryDateUtc"}}) {
                if (str(r, k[0]) != null) m.data.addProperty(k[1], str(r, k[0]));
            }
            m.push = r.get("Notifications").getAsBoolean();
            touch(m);
            return null;
        });
        on("GET", "pages/" + N + "/" + N, OPEN, c -> {
            JsonObject tile = find(array(partner(c.n(1)), "tiles"), "id", c.p(2));
            if (tile == null || str(tile, "html") == null) throw new HttpError(404, "No such page");
            return html(str(tile, "html"));
        });
        on("GET", "images/" + S, OPEN, c -> {
            String colour = c.q("c") == null ? "9E9E9E" : c.q("c").replace("#", "");
            boolean card = c.p(1).startsWith("card");
            BufferedImage image = new BufferedImage(card ? 640 : 256, card ? 404 : 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Integer.parseInt(colour, 16)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new Raw("image/png", out.toByteArray());
        });

        // messages and offers
        on("GET", "api/messagesAndOffers/allmemberships/infoandoffer", c -> {
            Date since = parseDate(c.q("sinceDateTime"));
            List<JsonObject> list = new ArrayList<>();
            for (Inst i : c.user.inbox) if (!i.deleted && (since == null || i.sent.after(since))) list.add(message(i));
            return list;
        });
        on("GET", "api/MessagesAndOffers/" + N + "/" + S, c -> {
            for (Inst i : c.user.inbox) if (!i.deleted && i.partnerId == c.n(1) && str(i.msg, "Id").equalsIgnoreCase(c.p(2))) return message(i);
            throw new HttpError(404, "No such message");
        });
        on("PUT", "api/messagesAndOffers/markasread/" + S + "/" + N, c -> { inst(c).read = true; return null; });
        on("DELETE", "api/messagesAndOffers/delete/" + S + "/" + N, c -> { inst(c).deleted = true; return null; });

        // notes with images
        on("GET", "api/notewithimage/getNotes/" + S, c -> {
            List<JsonObject> list = new ArrayList<>();
            for (Note n : notes.values()) if (n.owner == c.user && n.ref.equalsIgnoreCase(c.p(1))) list.add(note(n));
            return list;
        });
        on("POST", "api/notewithimage/createNote", c -> {
            JsonObject r = c.obj();
            Note n = new Note();
            n.id = (int) ++seq; n.owner = c.user; n.ref = str(r, "ReferenceId");
            n.tile = r.has("TileId") && !r.get("TileId").isJsonNull() ? r.get("TileId").getAsInt() : null;
            n.created = new Date();
            notes.put(n.id, n);
            return updateNote(n, r);
        });
        on("PUT", "api/notewithimage/updateNote", c -> {
            JsonObject r = c.obj();
            return updateNote(note(c.user, r.get("Id").getAsInt()), r);
        });
        on("DELETE", "api/notewithimage/deleteNote/" + N, c -> { notes.remove(note(c.user, c.n(1)).id); return null; });
        on("DELETE", "api/notewithimage/deleteImage/" + N + "/" + N, c -> {
            Note n = note(c.user, c.n(1));
            if (!n.images.removeIf(i -> i.id == c.n(2))) throw new HttpError(404, "No such image");
            n.modified = new Date();
            return null;
        });
        on("GET", "api/notewithimage/GetSASKey", c -> {
            String query = "sv=2019-02-02&sr=c&sp=r&se=" + (System.currentTimeMillis() / 1000 + 24 * 3600);
            return "?" + query + "&sig=" + hmac(query);
        });
        on("GET", "noteimages/" + N + "/" + N + "(_thumb)?\\.jpg", OPEN, c -> {
            String query = c.ex.getRequestURI().getRawQuery(), se = c.q("se");
            int at = query == null ? -1 : query.lastIndexOf("&sig=");
            if (at < 0 || se == null || !query.substring(at + 5).equals(hmac(query.substring(0, at))) || Long.parseLong(se) * 1000 < System.currentTimeMillis())
                throw new HttpError(403, "Signature not valid");
            Note n = notes.get(c.n(1));
            for (Img i : n == null ? new ArrayList<Img>() : n.images) if (i.id == c.n(2)) return new Raw("image/jpeg", c.p(3) == null ? i.bytes : i.thumb);
            throw new HttpError(404, "No such image");
        });
    }

    // ---------------------------------------------------------------- JSON of the app's models

    private JsonObject user(User u) {
        JsonObject o = u.profile.deepCopy();
        o.addProperty("CountryCode", u.countryCode);
        o.addProperty("LocalMsisdn", u.local);
        JsonObject t = terms(u.countryCode, u.language);
        o.addProperty("HasApprovedLatestTac", (str(t, "GroupId") + ":" + str(t, "Version")).equals(u.acceptedTerms));
        o.addProperty("Active", str(o, "FirstName") != null && str(o, "LastName") != null);
        if (!o.has("Gender")) o.addProperty("Gender", 0);
        for (Mail e : u.emails) if (e.primary) o.addProperty("Email", e.address);
        o.addProperty("DaysSinceRegistration", (int) ((System.currentTimeMillis() - u.created.getTime()) / 86400000L));
        o.add("AvailableEmails", emails(u));
        return o;
    }

    private JsonArray emails(User u) {
        JsonArray a = new JsonArray();
        for (Mail e : u.emails) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", e.id);
            o.addProperty("Email", e.address);
            o.addProperty("Verified", e.verified);
            o.addProperty("IsPrimary", e.primary);
            a.add(o);
        }
        return a;
    }

    private JsonObject settings(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("LanguageCulture", u.language == null ? "en" : u.language);
        o.addProperty("CountryCode", u.countryCode);
        o.addProperty("ReceiveSystemNotifications", u.systemNotifications);
        JsonArray partners = new JsonArray();
        for (Mem m : u.mems.values()) {
            if (m.partner == null) continue;
            JsonObject p = new JsonObject();
            p.add("PartnerName", m.partner.get("Name"));
            p.addProperty("RecieveNotifications", m.push);
            p.add("UserMembershipId", m.partner.get("Id"));
            partners.add(p);
        }
        o.add("PartnerNotifications", partners);
        return o;
    }

    private JsonObject forRegistration(JsonObject p) {
        JsonObject o = pick(p, "Id", "Name", "BrandColorHex", "SubscriptionType", "MembershipNotFoundText", "RegistrationUrl",
                "AllowInAppRegistration", "ShowRegistrationNotFound");
        o.add("ParterGuid", p.get("Guid"));
        o.addProperty("LogoUrl", image("logo", p, null));
        JsonObject promotion = p.getAsJsonObject("PromotionInfo").deepCopy();
        promotion.add("PartnerId", p.get("Id"));
        promotion.addProperty("CampaignImageUrl", image("campaign", p, null));
        o.add("PromotionInfo", promotion);
        return o;
    }

    private JsonObject connection(JsonObject p, JsonObject member) {
        JsonObject o = pick(p, "Id", "Name");
        o.add("PartnerGuid", p.get("Guid"));
        o.addProperty("LogoUrl", image("logo", p, null));
        o.add("FieldsRequired", array(p, "verificationFields"));
        o.add("MemberId", member.get("MemberId"));
        return o;
    }

    private JsonObject fieldList(JsonObject p, JsonArray fields, JsonArray consents, JsonObject values) {
        JsonArray filled = new JsonArray();
        for (JsonElement e : fields) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            if (values.has(str(f, "memberProperty"))) f.add("defaultValue", values.get(str(f, "memberProperty")));
            filled.add(f);
        }
        JsonObject settings = p.getAsJsonObject("settings"), o = new JsonObject();
        o.add("barcodeType", p.get("barcodeType"));
        o.add("fields", filled);
        o.add("consents", consents);
        o.add("enableCardPictures", settings.get("isCardPicturesEnabled"));
        o.add("enableTerms", settings.get("isTermsEnabled"));
        return o;
    }

    private JsonObject membership(Mem m) {
        JsonObject o = new JsonObject(), settings = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("providerId", m.partner == null ? "" : str(m.partner, "Guid"));
        o.addProperty("customerBarcodeType", m.barcodeType);
        settings.addProperty("locationServicesEnabledByUser", m.location);
        settings.addProperty("customBarcodeType", m.barcodeType);
        o.add("settings", settings);
        if (m.images.containsKey(0)) o.addProperty("frontImageUrl", base + "/api/user/cards/" + m.id + "/0");
        if (m.images.containsKey(1)) o.addProperty("backImageUrl", base + "/api/user/cards/" + m.id + "/1");
        o.add("data", m.data);
        o.addProperty("status", m.status);
        o.addProperty("type", m.type);
        o.addProperty("createdAtUtc", m.created);
        o.addProperty("updatedAtUtc", m.updated);
        return o;
    }

    private JsonObject card(User u, JsonObject p) {
        JsonObject settings = pick(p.getAsJsonObject("settings"), "isLocationServicesEnabled", "isCardPicturesEnabled", "isTermsEnabled",
                "defaultBarcodeType", "membershipDeletionNotSupportedText", "memberMatchingProperty", "supportsMembershipDeletion");
        JsonObject country = find(cat.getAsJsonArray("countries"), "CountryCode", array(p, "Countries").get(0).getAsString());
        settings.add("region", country.get("Id"));
        settings.add("name", p.get("Name"));
        settings.addProperty("logoImageUrl", image("logo", p, null));
        settings.add("providerIntId", p.get("Id"));
        settings.add("brandColorHex", p.get("BrandColorHex"));
        settings.add("brandTextColorHex", p.get("BrandTextColorHex"));
        JsonArray tiles = new JsonArray();
        for (JsonElement e : array(p, "tiles")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.remove("html");
            t.addProperty("notifications", "Inbox".equals(str(t, "type")) ? unread(u, p.get("Id").getAsInt()) : -1);
            tiles.add(t);
        }
        JsonArray definitions = new JsonArray();
        for (JsonElement e : array(p, "cards")) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            d.addProperty("imageUrl", image("card-" + str(d, "id"), p, str(d, "color")));
            d.remove("color");
            d.add("providerId", p.get("Guid"));
            d.add("tiles", tiles);
            d.add("profileFields", array(p, "profileFields"));
            d.add("profileConsents", array(p, "profileConsents"));
            d.addProperty("createdAtUtc", "2020-01-01T00:00:00Z");
            d.addProperty("updatedAtUtc", "2020-01-01T00:00:00Z");
            definitions.add(d);
        }
        JsonObject o = new JsonObject();
        o.add("providerId", p.get("Guid"));
        o.add("providerSettings", settings);
        o.add("cardDefinitions", definitions);
        return o;
    }

    private JsonObject newCard(User u, Mem m) {
        JsonObject p = m.partner, o = new JsonObject(), member = new JsonObject(), barcode = new JsonObject();
        String number = str(m.data, "membershipNumber");
        Date expiry = parseDate(str(m.data, p == null ? "validTo" : "externalExpiryDateUtc"));
        member.addProperty("Name", p == null ? str(m.data, "issuer") : (strOr(m.data, "firstName") + " " + strOr(m.data, "lastName")).trim());
        member.addProperty("Number", number);
        if (expiry != null) member.addProperty("ExpirationDate", format(expiry));
        String type = !m.barcodeType.isEmpty() ? m.barcodeType : str(m.data, "joyn:barcodeType");
        barcode.addProperty("Type", type == null && p != null ? str(p.getAsJsonObject("settings"), "defaultBarcodeType") : type);
        barcode.addProperty("Value", str(m.data, "joyn:barcode"));
        member.add("Barcode", barcode);
        o.add("Member", member);
        o.addProperty("Id", m.id);
        o.addProperty("Status", m.status);
        o.addProperty("IsPartner", "Partner".equals(m.type));
        o.addProperty("LocationServicesEnabledByUser", m.location);
        JsonArray tiles = new JsonArray();
        if (p == null) {
            o.addProperty("ProviderId", 0);
            o.addProperty("Name", str(m.data, "issuer"));
            o.addProperty("Notifications", 0);
        } else {
            JsonObject card = card(u, p), settings = card.getAsJsonObject("providerSettings");
            o.add("ProviderId", p.get("Id"));
            o.add("Name", p.get("Name"));
            o.add("BrandColorHex", p.get("BrandColorHex"));
            o.add("BrandNameColorHex", p.get("BrandTextColorHex"));
            o.add("ProviderLogoUrl", settings.get("logoImageUrl"));
            JsonObject definition = card.getAsJsonArray("cardDefinitions").get(0).getAsJsonObject();
            o.add("ImgUrl", definition.get("imageUrl"));
            o.add("TextColor", definition.get("textColorHex"));
            o.add("LocationServicesSupportedByProvider", settings.get("isLocationServicesEnabled"));
            o.add("SupportsMembershipDeletion", settings.get("supportsMembershipDeletion"));
            o.add("MembershipDeletionNotSupportedText", settings.get("membershipDeletionNotSupportedText"));
            o.addProperty("Notifications", unread(u, p.get("Id").getAsInt()));
            for (JsonElement e : definition.getAsJsonArray("tiles")) {
                JsonObject t = new JsonObject();
                for (Map.Entry<String, JsonElement> k : e.getAsJsonObject().entrySet())
                    t.add(Character.toUpperCase(k.getKey().charAt(0)) + k.getKey().substring(1), k.getValue());
                tiles.add(t);
            }
        }
        o.add("Tiles", tiles);
        return o;
    }

    private JsonObject notificationSettings(Mem m) {
        JsonObject o = new JsonObject();
        o.addProperty("ReceivePushNotifications", m.push);
        o.addProperty("LocationServicesEnabled", m.location);
        return o;
    }

    private JsonArray benefits(JsonObject p, boolean publicOnly) {
        JsonArray a = new JsonArray();
        Date now = new Date();
        for (JsonElement e : array(p, "benefits")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            Date from = parseDate(str(b, "StartTimeUtc")), to = parseDate(str(b, "ExpirationTimeUtc"));
            if ((publicOnly && !b.get("ShowPublic").getAsBoolean()) || (from != null && from.after(now)) || (to != null && to.before(now))) continue;
            b.addProperty("Url", image("benefit-" + str(b, "Id"), p, null) + "&ratio=1"); // the app sizes the image by its width/height ratio
            b.addProperty("IsPublished", true);
            b.addProperty("IsStopped", false);
            b.addProperty("Status", "Active");
            a.add(b);
        }
        return a;
    }

    private JsonArray tiles(JsonObject p, String type, String... urls) {
        JsonArray a = new JsonArray();
        for (JsonElement e : array(p, "tiles")) {
            JsonObject t = e.getAsJsonObject(), o = new JsonObject();
            if (!type.equals(str(t, "type"))) continue;
            o.add("Id", t.get("id"));
            o.add("JoynPartnerId", p.get("Id"));
            o.add("TileId", t.get("id"));
            for (String k : urls) o.add(k, t.get(Character.toLowerCase(k.charAt(0)) + k.substring(1)));
            a.add(o);
        }
        return a;
    }

    private JsonObject message(Inst i) {
        JsonObject o = pick(i.msg, "Id", "Title", "Ingress", "Body", "IsImportant", "Type", "ValidToUtc");
        JsonObject p = partner(i.partnerId);
        o.addProperty("PartnerId", i.partnerId);
        o.addProperty("InstanceId", i.id);
        o.addProperty("SendtAtUtc", format(i.sent));
        o.addProperty("IsRead", i.read);
        o.addProperty("IconUrl", image("logo", p, null));
        o.addProperty("ImageUrl", image("message-" + str(i.msg, "Id"), p, null));
        return o;
    }

    private JsonObject note(Note n) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", n.id);
        o.addProperty("ReferenceId", n.ref);
        o.addProperty("TileId", n.tile);
        o.addProperty("HeaderText", n.header);
        o.addProperty("BodyText", n.body);
        o.addProperty("CreatedAtUtc", format(n.created));
        o.addProperty("LastModifiedAtUtc", format(n.modified));
        JsonArray images = new JsonArray();
        for (Img i : n.images) {
            JsonObject image = new JsonObject();
            image.addProperty("Id", i.id);
            image.addProperty("FileName", i.name);
            image.addProperty("FileType", i.type);
            image.addProperty("Url", base + "/noteimages/" + n.id + "/" + i.id + ".jpg");
            image.addProperty("ThumbnailUrl", base + "/noteimages/" + n.id + "/" + i.id + "_thumb.jpg");
            images.add(image);
        }
        o.add("NoteImages", images);
        return o;
    }

    // ---------------------------------------------------------------- the work behind the endpoints

    private JsonObject updateNote(Note n, JsonObject r) throws IOException {
        n.header = str(r, "HeaderText");
        n.body = str(r, "BodyText");
        for (JsonElement e : array(r, "NoteImages")) {
            JsonObject given = e.getAsJsonObject();
            if (given.has("Id") && !given.get("Id").isJsonNull() || str(given, "ImageAsBase64String") == null) continue;
            Img i = new Img();
            i.id = (int) ++seq; i.name = str(given, "FileName"); i.type = str(given, "FileType");
            i.bytes = dataUrl(str(given, "ImageAsBase64String"));
            i.thumb = thumbnail(i.bytes);
            n.images.add(i);
        }
        n.modified = new Date();
        return note(n);
    }

    private static byte[] thumbnail(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) return bytes;
        double scale = Math.min(1.0, 300.0 / Math.max(image.getWidth(), image.getHeight()));
        BufferedImage small = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    private void addMembership(User u, JsonObject p, String type, JsonObject data) {
        Mem m = new Mem();
        m.id = UUID.randomUUID().toString();
        m.partner = p; m.type = type; m.data = data; m.created = zulu(new Date());
        u.mems.put(m.id, m);
        touch(m);
        for (JsonElement e : array(p, "messages")) {
            Inst i = new Inst();
            i.id = ++seq; i.partnerId = p.get("Id").getAsInt(); i.msg = e.getAsJsonObject(); i.sent = new Date();
            u.inbox.add(i);
        }
    }

    private void manualData(Mem m, JsonObject r) {
        m.data = new JsonObject();
        m.data.addProperty("issuer", str(r, "Issuer"));
        m.data.addProperty("membershipNumber", str(r, "MembershipNumber"));
        m.data.addProperty("joyn:barcode", str(r, "Barcode"));
        m.data.addProperty("joyn:barcodeType", str(r, "BarcodeType"));
        m.data.addProperty("validTo", str(r, "ValidTo"));
        m.barcodeType = str(r, "BarcodeType") == null ? "" : str(r, "BarcodeType");
    }

    /** Copies the given values of the editable fields, checking required values and validation rules. */
    private static void copyFields(JsonObject given, JsonArray fields, JsonObject data, boolean consents) {
        for (JsonElement e : fields) {
            JsonObject f = e.getAsJsonObject();
            if (f.has("isEditable") && !f.get("isEditable").getAsBoolean()) continue;
            String property = str(f, "memberProperty"), value = str(given, property);
            String name = consents ? str(f, "text") : str(f, "label");
            boolean blank = value == null || value.trim().isEmpty() || value.equals("NotSet") || (consents && value.equalsIgnoreCase("false"));
            if (f.get("isRequired").getAsBoolean() && blank) throw new HttpError(400, name + " is required");
            for (JsonElement rule : array(f, "validationRules")) {
                if (!blank && !value.matches(str(rule.getAsJsonObject(), "regularExpression"))) throw new HttpError(400, str(rule.getAsJsonObject(), "errorMessage"));
            }
            if (value != null) data.addProperty(property, value);
        }
    }

    /** The partner's register entry that matches the user by phone number, social security number or a verified e-mail. */
    private JsonObject existingMember(User u, JsonObject p, String memberId) {
        for (JsonElement e : array(p, "existingMembers")) {
            JsonObject member = e.getAsJsonObject();
            boolean matches = u.msisdn.equals(str(member, "Msisdn")) || (u.ssn != null && u.ssn.equals(str(member, "Ssn")));
            for (Mail mail : u.emails) matches |= mail.verified && mail.address.equalsIgnoreCase(str(member, "Email"));
            if (matches && (memberId == null || memberId.equalsIgnoreCase(str(member, "MemberId")) || memberId.equalsIgnoreCase(str(p, "Guid")))) return member;
        }
        return null;
    }

    private JsonObject userData(User u) {
        JsonObject o = new JsonObject(), profile = user(u);
        for (String k : new String[]{"FirstName", "LastName", "Email", "StreetAddress", "ZipCode", "City", "BirthDate"}) {
            if (str(profile, k) != null) o.addProperty(Character.toLowerCase(k.charAt(0)) + k.substring(1), str(profile, k));
        }
        o.addProperty("msisdn", u.local);
        return o;
    }

    private JsonObject terms(String countryCode, String language) {
        JsonObject t = text(cat.getAsJsonArray("terms"), countryCode, language);
        t.remove("CountryCode");
        return t;
    }

    /** The text of the region (when given) in the language, else the region's first, else the first of all. */
    private static JsonObject text(JsonArray texts, String countryCode, String language) {
        JsonObject best = null;
        for (JsonElement e : texts) {
            JsonObject t = e.getAsJsonObject();
            if (countryCode != null && !countryCode.equals(str(t, "CountryCode"))) continue;
            if (best == null || (language != null && language.startsWith(str(t, "LanguageCode")))) best = t;
            if (language != null && language.startsWith(str(t, "LanguageCode"))) break;
        }
        return (best != null ? best : texts.get(0).getAsJsonObject()).deepCopy();
    }

    private static String language(Call c) {
        String header = c.ex.getRequestHeaders().getFirst("Accept-Language");
        return header == null ? null : header.toLowerCase(Locale.ROOT);
    }

    /** A Swedish personal number as 12 digits, or null when its form or check digit is wrong. */
    static String swedishSsn(String given) {
        Matcher m = Pattern.compile("(19|20)?(\\d{6})[-+\\s]?(\\d{4})").matcher(given.trim());
        if (!m.matches()) return null;
        String digits = m.group(2) + m.group(3);
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            int d = (digits.charAt(i) - '0') * (i % 2 == 0 ? 2 : 1);
            sum += d / 10 + d % 10;
        }
        if (sum % 10 != 0) return null;
        String century = m.group(1);
        if (century == null) {
            int year = Integer.parseInt(digits.substring(0, 2)), now = Calendar.getInstance().get(Calendar.YEAR) % 100;
            century = year > now ? "19" : "20";
        }
        return century + digits;
    }

    private List<JsonObject> partners() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : cat.getAsJsonArray("partners")) list.add(e.getAsJsonObject());
        return list;
    }

    private List<JsonObject> regionPartners(User u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : partners()) if (array(p, "Countries").contains(new JsonPrimitive(u.countryCode))) list.add(p);
        return list;
    }

    private int members(JsonObject p) {
        int n = 0;
        for (User u : users.values()) if (memOfPartner(u, p.get("Id").getAsInt()) != null) n++;
        return n;
    }

    private JsonObject partner(int id) {
        for (JsonObject p : partners()) if (p.get("Id").getAsInt() == id) return p;
        throw new HttpError(404, "No such partner");
    }

    private JsonObject partnerByGuid(String guid) {
        for (JsonObject p : partners()) if (str(p, "Guid").equalsIgnoreCase(guid)) return p;
        throw new HttpError(404, "No such partner");
    }

    private static Mem memOfPartner(User u, int partnerId) {
        for (Mem m : u.mems.values()) if (m.partner != null && m.partner.get("Id").getAsInt() == partnerId) return m;
        return null;
    }

    private static Mem mem(User u, String id) {
        Mem m = u.mems.get(id.toLowerCase(Locale.ROOT));
        if (m == null) throw new HttpError(404, "No such membership");
        return m;
    }

    private static Mem memByIdOrProvider(User u, String id) {
        for (Mem m : u.mems.values()) if (m.partner != null && str(m.partner, "Guid").equalsIgnoreCase(id)) return m;
        return mem(u, id);
    }

    private static Mail mail(User u, int id) {
        for (Mail e : u.emails) if (e.id == id) return e;
        throw new HttpError(404, "No such e-mail");
    }

    private Note note(User u, int id) {
        Note n = notes.get(id);
        if (n == null || n.owner != u) throw new HttpError(404, "No such note");
        return n;
    }

    private static Inst inst(Call c) {
        for (Inst i : c.user.inbox) if (i.id == Long.parseLong(c.p(2)) && str(i.msg, "Id").equalsIgnoreCase(c.p(1))) return i;
        throw new HttpError(404, "No such message");
    }

    private static int unread(User u, int partnerId) {
        int n = 0;
        for (Inst i : u.inbox) if (i.partnerId == partnerId && !i.read && !i.deleted) n++;
        return n;
    }

    private long stamp() { return lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1); }

    private void touch(Mem m) {
        m.stamp = stamp();
        m.updated = zulu(new Date(m.stamp));
    }

    private String image(String name, JsonObject p, String colour) {
        return base + "/images/" + name + "-" + str(p, "Id") + ".png?c=" + (colour != null ? colour : str(p, "BrandColorHex")).replace("#", "");
    }

    private String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sasSecret, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    // ---------------------------------------------------------------- small helpers

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", text);
        return o;
    }

    private static Raw html(String html) { return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }

    private static byte[] dataUrl(String value) {
        if (value == null) throw new HttpError(400, "No image");
        return Base64.getMimeDecoder().decode(value.substring(value.indexOf(',') + 1));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String strOr(JsonObject o, String key) { return str(o, key) == null ? "" : str(o, key); }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) if (value != null && value.equalsIgnoreCase(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (from.has(k)) o.add(k, from.get(k));
        return o;
    }

    private static String format(Date date) { return date == null ? null : new SimpleDateFormat(DATE, Locale.US).format(date); }

    private static String zulu(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** Reads the date forms the app and the data use: with or without milliseconds and zone, or a bare date (UTC). */
    static Date parseDate(String s) {
        if (s == null || s.isEmpty()) return null;
        s = s.replace(' ', '+');
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition at = new ParsePosition(0);
            Date d = f.parse(s, at);
            if (d != null && at.getIndex() == s.length()) return d;
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return map;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(new String(bytes, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8))) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
