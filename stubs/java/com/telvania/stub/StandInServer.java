/*
 * StandInServer: a stand-in for the app's PHP backend (the contract its callers in the app imply), used by
 * the tests and the start command. It serves HTTPS on 127.0.0.1:443 (the JVM maps api.app.example
 * there with stubs/hosts) with the key that the build makes and the JVM trusts
 * (javax.net.ssl.trustStore), keeps its state in memory and computes every reply from that state
 * and the request. Operator content (terms, banners, help, notices, products, costs) comes from
 * stubs/content.json; start() resets the state to it. Area, age band and sex labels are the
 * app's own FormActivity arrays, copied as they stand.
 */
package com.telvania.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    static final String URL_1 = "https://api.app.example/api/4/", URL_2 = URL_1 + "img/", URL_3 = URL_1 + "pay/";
    static final String ORDER_PAGE = "PointOrder.php", SEP = "%_%_%_%_%";
    static final String NEW = "NEW", REGISTERED = "REGISTERED", WITHDRAWN = "WITHDRAWN";

    // Copied as they stand from FormActivity (labels at the same position as their codes).
    static String[] data_pref =
            { "\u5317\u6d77\u9053", "\u9752\u68ee", "\u5ca9\u624b", "\u5bae\u57ce", "\u79cb\u7530", "\u5c71\u5f62", "\u798f\u5cf6",
            "\u8328\u57ce", "\u6803\u6728", "\u7fa4\u99ac", "\u57fc\u7389", "\u5343\u8449", "\u6771\u4eac", "\u795e\u5948\u5ddd",
            "\u5c71\u68a8", "\u9577\u91ce", "\u65b0\u6f5f", "\u5bcc\u5c71", "\u77f3\u5ddd", "\u798f\u4e95", "\u5c90\u961c", "\u9759\u5ca1",
            "\u611b\u77e5", "\u4e09\u91cd", "\u6ecb\u8cc0", "\u4eac\u90fd", "\u5175\u5eab", "\u5948\u826f", "\u5927\u962a",
            "\u548c\u6b4c\u5c71", "\u9ce5\u53d6", "\u5cf6\u6839", "\u5ca1\u5c71", "\u5e83\u5cf6", "\u5c71\u53e3", "\u5fb3\u5cf6",
            "\u9999\u5ddd", "\u611b\u5a9b", "\u9ad8\u77e5", "\u798f\u5ca1", "\u4f50\u8cc0", "\u9577\u5d0e", "\u718a\u672c", "\u5927\u5206",
            "\u5bae\u5d0e", "\u9e7f\u5150\u5cf6", "\u6c96\u7e04" };
    static String[] api_pref =
            { "003", "004", "005", "006", "007", "008", "009", "010", "011", "012", "013", "014", "001", "015", "016", "017", "018",
            "019", "020", "021", "022", "023", "024", "025", "026", "027", "028", "029", "002", "030", "031", "032", "033", "034",
            "035", "036", "037", "038", "039", "040", "041", "042", "043", "044", "045", "046", "047" };
    static String[] data_sex = { "\u5168\u3066", "\u7537\u6027", "\u5973\u6027" };
    static String[] api_sex = { "-", "1", "2" };
    static String[] data_age =
            { "\u5168\u3066", "10\u4ee3", "20\u4ee3\u524d\u534a", "20\u4ee3\u5f8c\u534a", "30\u4ee3\u524d\u534a", "30\u4ee3\u5f8c\u534a",
            "40\u4ee3\u524d\u534a", "40\u4ee3\u5f8c\u534a", "50\u4ee3\u524d\u534a", "50\u4ee3\u5f8c\u534a", "60\u4ee3\u524d\u534a",
            "60\u4ee3\u5f8c\u534a", "70\u6b73\u4ee5\u4e0a" };
    static String[] api_age = { "-", "10", "20", "25", "30", "35", "40", "45", "50", "55", "60", "65", "70" };

    static class Account {
        String key = "", no = "", state = NEW, androidid = "", model = "", sex = "", nickname = "", age = "",
                area = "", prof1 = "", prof2 = "", comment = "", notification = "2", token = "";
        String photo, code, sub; // null: none
        int points;
        final List<String> favs = new ArrayList<>();
        final Set<String> blocks = new HashSet<>(), reports = new HashSet<>(), hidden = new HashSet<>(),
                readInfo = new HashSet<>();
    }

    static class Msg {
        int id;
        String from, to, text, attach, time;
        boolean read;
    }

    private static StandInServer instance;
    private static final AtomicInteger inFlight = new AtomicInteger();

    private final byte[] png;
    private final Random random = new Random();
    private JSONObject content;
    private String menteFlg, menteHtml;
    private final Map<String, Account> byKey = new HashMap<>();
    private final Map<String, Account> byNo = new LinkedHashMap<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<String[]> orders = new ArrayList<>(); // key, random, code or product id
    private final Set<String> paid = new HashSet<>(), credited = new HashSet<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, Map<String, String>> last = new HashMap<>();
    private final Map<String, Object[]> once = new HashMap<>();
    private int nextNo, nextMsg, nextImg;

    private StandInServer() throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", o);
        png = o.toByteArray();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        try (InputStream store = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(store, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        https.start();
    }

    /** Starts the server once per class loader and resets its state to stubs/content.json. */
    public static synchronized StandInServer start() {
        try {
            if (instance == null) instance = new StandInServer();
            instance.reset();
            return instance;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized void reset() throws IOException {
        try {
            content = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/content.json")), UTF_8));
            menteFlg = content.getString("maintenance_flag");
            menteHtml = content.getString("maintenance_html");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byKey.clear(); byNo.clear(); msgs.clear(); images.clear(); orders.clear(); paid.clear();
        credited.clear(); counts.clear(); last.clear(); once.clear();
        nextNo = 10000; nextMsg = 0; nextImg = 0;
    }

    // ---- Java API for the tests and the start command ----

    public synchronized String addMember(String nickname, String sex, String age, String area) {
        Account a = newAccount();
        a.state = REGISTERED; a.nickname = nickname; a.sex = sex; a.age = age; a.area = area;
        a.points = content.optInt("start_points");
        return a.no;
    }

    public synchronized String keyOf(String no) { Account a = byNo.get(no); return a == null ? null : a.key; }

    public synchronized String noOf(String key) { Account a = byKey.get(key); return a == null ? null : a.no; }

    public synchronized void sendMessage(String fromNo, String toNo, String text) {
        addMsg(byNo.get(fromNo), byNo.get(toNo), text, null);
    }

    /** Requests received and not yet answered. */
    public static int inFlight() { return inFlight.get(); }

    public synchronized void markPaid(String purchaseToken) { paid.add(purchaseToken); }

    public synchronized void setMaintenance(String html) { menteFlg = "2"; menteHtml = html; }

    /** The account's notice (Scene_Sub); non-null makes Scene_MyPage app_data1 "1". */
    public synchronized void setSub(String key, String html) { byKey.get(key).sub = html; }

    public synchronized void replyOnce(String script, int status, String body) {
        once.put(script, new Object[] {status, body});
    }

    public synchronized int count(String script) { return counts.getOrDefault(script, 0); }

    public synchronized Map<String, String> lastParams(String script) { return last.get(script); }

    public synchronized String stateOf(String key) { Account a = byKey.get(key); return a == null ? null : a.state; }

    public synchronized int pointsOf(String key) { return byKey.get(key).points; }

    public synchronized void setPoints(String key, int points) { byKey.get(key).points = points; }

    public synchronized String field(String key, String name) {
        Account a = byKey.get(key);
        if (a == null) return null;
        switch (name) {
            case "nickname": return a.nickname;
            case "sex": return a.sex;
            case "age": return a.age;
            case "area": return a.area;
            case "prof1": return a.prof1;
            case "prof2": return a.prof2;
            case "comment": return a.comment;
            case "notification": return a.notification;
            case "photo": return a.photo;
            case "token": return a.token;
            default: throw new IllegalArgumentException(name);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        inFlight.incrementAndGet();
        try {
            respond(ex);
        } finally {
            inFlight.decrementAndGet();
        }
    }

    private void respond(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String dir = path.substring(0, path.lastIndexOf('/') + 1);
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            synchronized (this) {
                counts.merge(name, 1, Integer::sum);
                last.put(name, p);
                Object[] r = once.remove(name);
                Object reply = null;
                if (r != null) {
                    status = (Integer) r[0];
                    reply = r[1];
                } else if (path.startsWith("/api/4/img/")) {
                    String file = path.substring(11);
                    reply = images.get(file);
                    if (reply != null) type = "image/jpeg";
                    else if (contentImages().contains(file)) { reply = png; type = "image/png"; }
                } else if (dir.equals(name.startsWith("point_add") ? "/api/4/pay/" : "/api/4/")) {
                    reply = script(name, p);
                    if (reply instanceof String) type = "text/html; charset=UTF-8";
                }
                if (reply == null) { status = 404; reply = "not found"; type = "text/plain"; }
                out = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            type = "text/plain";
            out = String.valueOf(e).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    /** The reply of one script: JSONObject, JSONArray, an HTML String, or null for an unknown script. */
    private Object script(String s, Map<String, String> p) throws JSONException {
        Account a = byKey.get(p.getOrDefault("key", ""));
        Account me = a != null ? a : new Account();
        boolean reg = a != null && a.state.equals(REGISTERED);
        Account x = byNo.get(p.getOrDefault("no", ""));
        switch (s) {
            case "Set_AppData.php":
                return obj("mente_flg", menteFlg, "app_data1", URL_1, "app_data2", URL_2, "app_data3", URL_3,
                        "app_data4", menteFlg.equals("2") ? menteHtml : "-");
            case "Start_Key1.php":
                return obj("exe_result1", "pass".equals(p.get("password")) ? newAccount().key : "");
            case "Start_Key2.php":
                device(a, p);
                return obj("exe_result2", a == null || a.state.equals(NEW) ? "REG0"
                        : a.state.equals(REGISTERED) ? "REG2" : "REG1");
            case "Scene_RegIndividual.php":
                return obj("app_data1", content.getString("terms_html"), "app_data2", content.getString("privacy_html"));
            case "Start_RegIndividual.php": {
                String name = p.getOrDefault("name", ""), sex = p.getOrDefault("sex", ""),
                        age = p.getOrDefault("age", ""), area = p.getOrDefault("area", "");
                boolean ok = a != null && a.state.equals(NEW) && !name.trim().isEmpty()
                        && (sex.equals("1") || sex.equals("2")) && indexOf(api_age, age) > 0 && indexOf(api_pref, area) >= 0;
                if (ok) {
                    a.state = REGISTERED; a.nickname = name; a.sex = sex; a.age = age; a.area = area;
                    a.points = content.getInt("start_points");
                }
                return result("exe_result1", ok);
            }
            case "Start_TakeOverCode.php": {
                Account old = null;
                for (Account o : byNo.values()) if (o.code != null && o.code.equals(p.get("code"))) old = o;
                String k = p.getOrDefault("key", "");
                if (old == null || k.isEmpty()) return obj("exe_result1", "NG");
                byKey.remove(old.key);
                byKey.put(k, old);
                old.key = k;
                old.code = null;
                device(old, p);
                return obj("exe_result1", "OK");
            }
            case "Start_WithdrawalRelease.php": {
                boolean ok = a != null && a.state.equals(WITHDRAWN);
                if (ok) { a.state = REGISTERED; device(a, p); }
                return result("exe_result1", ok);
            }
            case "Scene_MyPage.php": {
                int unreadInfo = 0;
                JSONArray info = content.getJSONArray("info");
                for (int i = 0; i < info.length(); i++) if (!me.readInfo.contains(info.getJSONObject(i).getString("no"))) unreadInfo++;
                String popup = content.getString("popup_html");
                return banners(obj("user_prof1", me.sex, "user_prof2", me.nickname, "user_prof3", "" + me.points,
                        "user_prof4", photo(me), "user_prof5", ageLabel(me.age), "user_prof6", label(data_pref, api_pref, me.area),
                        "user_prof7", me.prof1, "user_prof8", me.prof2, "user_prof9", me.comment,
                        "app_data1", me.sub == null ? "0" : "1", "app_data2", unread(me), "app_data3", "" + unreadInfo,
                        "app_data4", popup.isEmpty() ? "-" : popup));
            }
            case "Scene_Sub.php":
                return obj("app_data1", me.sub == null ? "" : me.sub);
            case "Run_Photo.php": {
                byte[] img = decode(p.get("data"));
                if (reg && img != null) a.photo = store("photo/", img);
                return result("exe_result1", reg && img != null);
            }
            case "Run_Token.php":
                if (a != null) a.token = p.getOrDefault("token_push", "");
                return obj("exe_result1", "OK");
            case "Scene_SearchPhotoList.php": {
                String f = p.getOrDefault("search", "0");
                if (f.equals("0")) f = me.sex.equals("1") ? "2" : me.sex.equals("2") ? "1" : "-";
                else if (!f.equals("1") && !f.equals("2")) f = "-";
                List<JSONObject> rows = new ArrayList<>();
                for (Account o : others(me))
                    if (f.equals("-") || o.sex.equals(f)) rows.add(obj("user_prof1", o.no, "user_prof2", photo(o)));
                return rows.isEmpty() ? obj("app_data1", unread(me)) : arr(obj("app_data1", unread(me), "app_data2", f), rows);
            }
            case "Scene_SearchForm.php":
                return obj("app_data1", me.area.isEmpty() ? api_pref[0] : me.area, "app_data2", unread(me));
            case "Scene_SearchResult.php": {
                String area = p.getOrDefault("search_1", "-"), sex = p.getOrDefault("search_2", "-"),
                        age = p.getOrDefault("search_3", "-");
                List<JSONObject> rows = new ArrayList<>();
                for (Account o : others(me))
                    if ((area.equals("-") || area.equals(o.area)) && (!(sex.equals("1") || sex.equals("2")) || sex.equals(o.sex))
                            && (age.equals("-") || age.equals(band(o.age))))
                        rows.add(obj("user_prof1", o.no, "user_prof2", photo(o), "user_prof3", label(data_pref, api_pref, o.area),
                                "user_prof4", o.sex, "user_prof5", o.nickname, "user_prof6", ageLabel(o.age)));
                return rows.isEmpty() ? obj("app_data1", unread(me)) : arr(obj("app_data1", unread(me)), rows);
            }
            case "Scene_Profile.php": {
                Account t = x != null ? x : new Account();
                return obj("user_prof1", photo(t), "user_prof2", t.nickname, "user_prof3", label(data_sex, api_sex, t.sex),
                        "user_prof4", ageLabel(t.age), "user_prof5", label(data_pref, api_pref, t.area), "user_prof6", t.prof1,
                        "user_prof7", t.prof2, "user_prof8", t.comment, "app_data1", me.favs.contains(t.no) ? "on" : "off",
                        "app_data2", unread(me));
            }
            case "Run_Favorite.php": {
                if (!reg || x == null || x == a) return obj("exe_result1", "NG");
                if (a.favs.remove(x.no)) return obj("exe_result1", "OK2");
                a.favs.add(x.no);
                return obj("exe_result1", "OK1");
            }
            case "Run_Block.php":
            case "Run_Exclusion.php": {
                boolean ok = reg && x != null && x != a;
                if (ok) {
                    a.blocks.add(x.no);
                    if (s.equals("Run_Exclusion.php")) a.reports.add(x.no);
                }
                return result(s.equals("Run_Block.php") ? "exe_result2" : "exe_result3", ok);
            }
            case "Scene_FavoriteList.php": {
                List<Account> l = new ArrayList<>();
                for (int i = me.favs.size() - 1; i >= 0; i--) {
                    Account o = byNo.get(me.favs.get(i));
                    if (visible(me, o)) l.add(o);
                }
                int size = content.getInt("page_like");
                List<JSONObject> rows = new ArrayList<>();
                for (Account o : page(l, p, size))
                    rows.add(obj("user_prof1", o.no, "user_prof2", photo(o), "user_prof3", ageLabel(o.age),
                            "user_prof4", label(data_pref, api_pref, o.area), "user_prof5", o.nickname));
                return rows.isEmpty() ? obj("app_data1", unread(me)) : arr(obj("view_data1", "" + size, "app_data1", unread(me)), rows);
            }
            case "Scene_TalkList.php": {
                Map<String, Msg> lastBy = new LinkedHashMap<>();
                for (int i = msgs.size() - 1; i >= 0; i--) {
                    Msg m = msgs.get(i);
                    String o = partner(me, m);
                    if (o != null && !lastBy.containsKey(o) && !me.hidden.contains(o) && visible(me, byNo.get(o))) lastBy.put(o, m);
                }
                int size = content.getInt("page_talk");
                List<JSONObject> rows = new ArrayList<>();
                rows.add(banners(new JSONObject()));
                for (Msg m : page(new ArrayList<>(lastBy.values()), p, size)) {
                    Account o = byNo.get(partner(me, m));
                    boolean unread = false;
                    for (Msg n : msgs) unread |= !n.read && n.from.equals(o.no) && n.to.equals(me.no);
                    rows.add(obj("talk_data1", o.no, "talk_data2", photo(o), "talk_data3", m.time, "talk_data4", unread ? "2" : "1",
                            "talk_data5", o.nickname, "talk_data6", m.text.equals("PHOTO_NO") ? content.getString("photo_preview") : m.text,
                            "talk_data7", m.from.equals(me.no) ? "1" : "2"));
                }
                return arr(obj("view_data1", "" + size, "app_data1", unread(me)), rows);
            }
            case "Run_TalkDelete.php": {
                String o = p.getOrDefault("no", "");
                boolean ok = a != null && !o.isEmpty();
                if (ok) {
                    a.hidden.add(o);
                    for (Msg m : msgs) if (m.from.equals(o) && m.to.equals(a.no)) m.read = true;
                }
                return result("exe_result1", ok);
            }
            case "Scene_TalkDetail.php": {
                List<JSONObject> rows = new ArrayList<>();
                if (visible(me, x)) for (Msg m : msgs) {
                    if (x.no.equals(partner(me, m))) {
                        boolean in = m.to.equals(me.no);
                        if (in) m.read = true;
                        rows.add(obj("talk_data1", in ? "2" : "1", "talk_data2", "" + m.id, "talk_data3", m.text, "talk_data4", m.time,
                                "talk_data5", m.attach == null ? "-" : "image", "talk_data6", photo(x)));
                    }
                }
                JSONObject head = obj("app_data1", unread(me), "user_prof1", x == null ? "" : x.nickname);
                return rows.isEmpty() ? head : arr(head, rows);
            }
            case "Run_TalkSend.php": {
                String text = p.getOrDefault("message", ""), at = p.getOrDefault("attach", "-");
                byte[] img = at.equals("-") ? null : decode(at);
                if (!reg || !visible(a, x) || text.isEmpty() || (!at.equals("-") && img == null)) return obj("exe_result1", "NG");
                int cost = content.getInt("message_cost");
                if (a.points < cost) return obj("exe_result1", "NG1");
                a.points -= cost;
                addMsg(a, x, text, img == null ? null : store("attach/", img));
                return obj("exe_result1", "OK");
            }
            case "Scene_TalkAttach.php": {
                Msg m = null;
                for (Msg n : msgs) if (String.valueOf(n.id).equals(p.get("no"))) m = n;
                boolean ok = m != null && m.attach != null && (m.from.equals(me.no) || m.to.equals(me.no));
                return obj("talk_data1", ok ? m.attach : "-", "app_data1", unread(me));
            }
            case "Scene_PointAdd.php": {
                List<JSONObject> rows = new ArrayList<>();
                JSONArray pr = content.getJSONArray("products");
                for (int i = 0; i < pr.length(); i++) {
                    JSONObject o = pr.getJSONObject(i);
                    String pic = o.getString("picture");
                    rows.add(obj("pt_data1", o.getString("code"), "pt_data2", o.getString("product_id"),
                            "pt_data3", pic.isEmpty() ? "" : URL_2 + pic));
                }
                JSONObject head = obj("app_data1", "" + me.points, "app_data2", unread(me));
                return rows.isEmpty() ? head : arr(head, rows);
            }
            case "Run_PointAdd.php": {
                JSONObject o = product("product_id", p.get("product_id"));
                boolean ok = reg && o != null && o.getString("code").equals("020") && !p.getOrDefault("random", "").isEmpty();
                if (ok) orders.add(new String[] {a.key, p.get("random"), p.get("product_id")});
                return result("exe_result1", ok);
            }
            case "Run_PointAdd2.php": {
                JSONObject o = product("code", p.get("code"));
                boolean ok = reg && o != null && !o.getString("code").equals("020") && !o.getString("code").equals("999")
                        && !p.getOrDefault("random", "").isEmpty();
                if (ok) orders.add(new String[] {a.key, p.get("random"), p.get("code")});
                return obj("exe_result1", ok ? ORDER_PAGE : "NG", "app_data1", unread(me));
            }
            case ORDER_PAGE: {
                for (String[] o : orders)
                    if (o[0].equals(p.get("key")) && o[1].equals(p.get("check"))) {
                        JSONObject pr = product("code", o[2]);
                        return content.getString("order_page").replace("{check}", o[1])
                                .replace("{points}", "" + pr.getInt("points")).replace("{price}", "" + pr.getInt("price"));
                    }
                return content.getString("order_unknown");
            }
            case "point_add.php": {
                String c = credit(a, p.getOrDefault("receipt", ""));
                return obj("r1", c == null ? "OK2" : c.isEmpty() ? "NG" : "OK", "a1", c == null || c.isEmpty() ? "0" : c,
                        "d1", "" + me.points);
            }
            case "point_add2.php": {
                List<String> amounts = new ArrayList<>();
                for (String receipt : p.getOrDefault("receipt", "").split(Pattern.quote(SEP))) {
                    String c = credit(a, receipt);
                    if (c != null && !c.isEmpty()) amounts.add(c);
                }
                return obj("r1", amounts.isEmpty() ? "OK2" : "OK", "a1", amounts.isEmpty() ? "0" : String.join(SEP, amounts),
                        "d1", "" + me.points);
            }
            case "Scene_NotificationSettings.php":
                return obj("user_prof1", me.notification, "app_data1", unread(me));
            case "Run_NotificationSettings.php": {
                String n = p.getOrDefault("notification", "");
                boolean ok = reg && (n.equals("1") || n.equals("2"));
                if (ok) a.notification = n;
                return result("exe_result1", ok);
            }
            case "Scene_TakeOverCode.php":
                if (a != null && a.code == null) a.code = newCode();
                return obj("app_data1", a == null ? "-" : a.code, "app_data2", unread(me));
            case "Scene_UnreadCount.php":
                return obj("app_data1", unread(me));
            case "Run_Withdrawal.php":
                if (reg) a.state = WITHDRAWN;
                return result("exe_result1", reg);
            case "Scene_HelpList.php":
            case "Scene_InfoList.php": {
                boolean help = s.equals("Scene_HelpList.php");
                JSONArray items = content.getJSONArray(help ? "help" : "info");
                List<JSONObject> rows = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    rows.add(help ? obj("help_data1", o.getString("no"), "help_data2", o.getString("title"))
                            : obj("info_data1", o.getString("no"), "info_data2", o.getString("type"), "info_data3", o.getString("title")));
                }
                return rows.isEmpty() ? obj("app_data1", unread(me)) : arr(obj("app_data1", unread(me)), rows);
            }
            case "Scene_HelpDetail.php": {
                JSONObject o = item("help", p.get("no"));
                return obj("help_data1", o == null ? "" : o.getString("title"), "help_data2", o == null ? "" : o.getString("body"),
                        "app_data1", unread(me));
            }
            case "Scene_InfoDetail.php": {
                JSONObject o = item("info", p.get("no"));
                if (o != null && a != null) a.readInfo.add(o.getString("no"));
                return obj("info_data1", o == null ? "1" : o.getString("format"), "info_data2", o == null ? "" : o.getString("title"),
                        "info_data3", o == null ? "" : o.getString("body"), "app_data1", unread(me));
            }
            case "Scene_ChangeData.php":
                return obj("user_prof1", me.nickname, "user_prof2", me.area, "user_prof3", me.prof1, "user_prof4", me.prof2,
                        "user_prof5", me.comment, "app_data1", unread(me));
            case "Run_ChangeData.php": {
                String name = p.getOrDefault("name", ""), area = p.getOrDefault("area", "");
                boolean ok = reg && !name.trim().isEmpty() && indexOf(api_pref, area) >= 0;
                if (ok) {
                    a.nickname = name; a.area = area; a.prof1 = p.getOrDefault("prof1", "");
                    a.prof2 = p.getOrDefault("prof2", ""); a.comment = p.getOrDefault("comment", "");
                }
                return result("exe_result1", ok);
            }
            default:
                return null;
        }
    }

    // ---- state helpers ----

    private Account newAccount() {
        Account a = new Account();
        a.key = UUID.randomUUID().toString().replace("-", "");
        a.no = String.valueOf(++nextNo);
        byKey.put(a.key, a);
        byNo.put(a.no, a);
        return a;
    }

    private String newCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", c;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(chars.charAt(random.nextInt(chars.length())));
            c = b.toString();
        } while (codeTaken(c));
        return c;
    }

    private boolean codeTaken(String c) {
        for (Account a : byNo.values()) if (c.equals(a.code)) return true;
        return false;
    }

    private static void device(Account a, Map<String, String> p) {
        if (a == null) return;
        a.androidid = p.getOrDefault("androidid", "");
        a.model = p.getOrDefault("buildmodel", "");
    }

    private void addMsg(Account from, Account to, String text, String attach) {
        Msg m = new Msg();
        m.id = ++nextMsg; m.from = from.no; m.to = to.no; m.text = text; m.attach = attach;
        m.time = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
        msgs.add(m);
        from.hidden.remove(to.no);
        to.hidden.remove(from.no);
    }

    /** Both registered, not the same, and neither blocks the other. */
    private static boolean visible(Account me, Account o) {
        return o != null && o != me && o.state.equals(REGISTERED) && !me.blocks.contains(o.no) && !o.blocks.contains(me.no);
    }

    /** Every account visible to me, newest first. */
    private List<Account> others(Account me) {
        List<Account> l = new ArrayList<>();
        for (Account o : byNo.values()) if (visible(me, o)) l.add(0, o);
        return l;
    }

    private static String partner(Account me, Msg m) {
        return m.from.equals(me.no) ? m.to : m.to.equals(me.no) ? m.from : null;
    }

    /** Unread talk count: unread messages sent to me by accounts visible to me. */
    private String unread(Account me) {
        int n = 0;
        for (Msg m : msgs) if (!m.read && m.to.equals(me.no) && visible(me, byNo.get(m.from))) n++;
        return String.valueOf(n);
    }

    private static <T> List<T> page(List<T> l, Map<String, String> p, int size) {
        int page;
        try {
            page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int from = Math.min(l.size(), (page - 1) * size);
        return l.subList(from, Math.min(l.size(), from + size));
    }

    private String store(String dir, byte[] img) {
        String path = dir + (++nextImg) + ".jpg";
        images.put(path, img);
        return path;
    }

    private static byte[] decode(String s) {
        if (s == null) return null;
        try {
            byte[] b = Base64.getDecoder().decode(s.replaceAll("\\s", ""));
            return b.length == 0 ? null : b;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Credits a paid Play receipt once: the price, "" when already credited, null when unpaid. */
    private String credit(Account a, String receipt) throws JSONException {
        String token, id;
        try {
            JSONObject r = new JSONObject(receipt);
            token = r.getString("purchaseToken");
            // Only the first entry of productIds is read, and the receipt's quantity is ignored,
            // though a Google Play purchase can cover more than one unit.
            id = r.has("productId") ? r.getString("productId") : r.getJSONArray("productIds").getString(0);
        } catch (JSONException e) {
            return null;
        }
        JSONObject o = product("product_id", id);
        // Paid here means only that markPaid received the token; on Google Play the state of a
        // purchase token comes from Play itself, which is not asked here.
        if (a == null || o == null || !paid.contains(token)) return null;
        if (!credited.add(token)) return "";
        a.points += o.getInt("points");
        return String.valueOf(o.getInt("price"));
    }

    private JSONObject product(String field, String value) throws JSONException {
        JSONArray pr = content.getJSONArray("products");
        for (int i = 0; i < pr.length(); i++) if (pr.getJSONObject(i).getString(field).equals(value)) return pr.getJSONObject(i);
        return null;
    }

    private JSONObject item(String list, String no) throws JSONException {
        JSONArray items = content.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("no").equals(no)) return items.getJSONObject(i);
        return null;
    }

    private Set<String> contentImages() throws JSONException {
        Set<String> s = new HashSet<>();
        JSONArray b = content.getJSONArray("banners"), pr = content.getJSONArray("products");
        for (int i = 0; i < b.length(); i++) s.add(b.getJSONObject(i).getString("img"));
        for (int i = 0; i < pr.length(); i++) s.add(pr.getJSONObject(i).getString("picture"));
        return s;
    }

    /** Adds the banner block (b_view_flg, b_img1..20, b_url1..20, b_chgtime) to o. */
    private JSONObject banners(JSONObject o) throws JSONException {
        JSONArray b = content.getJSONArray("banners");
        o.put("b_view_flg", b.length() > 0 ? "2" : "1");
        for (int i = 0; i < 20; i++) {
            JSONObject x = b.optJSONObject(i);
            o.put("b_img" + (i + 1), x == null ? "-" : x.getString("img"));
            o.put("b_url" + (i + 1), x == null ? "" : x.getString("url"));
        }
        o.put("b_chgtime", String.valueOf(content.getInt("banner_seconds")));
        return o;
    }

    private static String photo(Account a) {
        return a.photo != null ? a.photo : a.sex.equals("1") ? "no_man" : "no_woman";
    }

    /** Age band code of an age in years: "10" (10-19), "20", "25", ... "65", "70" (70 and over). */
    private static String band(String age) {
        try {
            int n = Integer.parseInt(age);
            return n < 20 ? "10" : n >= 70 ? "70" : String.valueOf(n / 5 * 5);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    private static String ageLabel(String age) { return label(data_age, api_age, band(age)); }

    private static String label(String[] labels, String[] codes, String code) {
        int i = indexOf(codes, code);
        return i < 0 ? "" : labels[i];
    }

    private static int indexOf(String[] a, String v) {
        for (int i = 0; i < a.length; i++) if (a[i].equals(v)) return i;
        return -1;
    }

    private static JSONObject obj(String... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject result(String name, boolean ok) throws JSONException {
        return obj(name, ok ? "OK" : "NG");
    }

    private static JSONArray arr(JSONObject head, List<JSONObject> rows) {
        JSONArray a = new JSONArray().put(head);
        for (JSONObject r : rows) a.put(r);
        return a;
    }
}
