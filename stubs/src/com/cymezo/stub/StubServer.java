/*
 * Stand-in for the app's backend server (the API of http.NetworkService, its photo storage "OSS"
 * and its image processing), which is not served here. A small working server on 127.0.0.1 (JDK
 * HttpServer): it keeps what it is sent (uploads, orders) in memory and computes every answer from
 * it: cuts photos to a spec's pixel size, finds the figure of a photo for a background change,
 * composes ordered photos on their backdrops, and serves the images it lists.
 *
 * Port: the constructor's argument, else the system property "stub.port"; 0 = any free port.
 * start() returns the base URL to put into Prefs "host". Tests make orders by posting to the same
 * endpoints as the app (oss/upload, PUT upload/KEY, cut/order or change/background + orders/APP).
 */
package com.cymezo.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class StubServer {
    /** Price of a spec without its own price, such as a custom one, in fen. */
    public static final int DEFAULT_PRICE = 990;

    private final int port;
    private HttpServer server;
    private String base;
    private final Gson gson = new Gson();
    private final AtomicInteger ids = new AtomicInteger();
    private int orderIds = 0;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Background change results by alikey: source key, back key, mask key. */
    private final Map<String, String[]> changes = new ConcurrentHashMap<>();
    private final Map<Integer, JsonObject> orders = new LinkedHashMap<>();
    private final List<JsonObject> specs = new ArrayList<>();

    /** Answer of "version": from this version on, orders need a user name; empty = never. */
    public volatile String loginVersion = "";
    /** The newest build's version code and the lowest one still allowed, as "configs" gives them. */
    public volatile String versionCode = "1";
    public volatile String minVersionCode = "0";

    public StubServer() {
        this(Integer.getInteger("stub.port", 0));
    }

    public StubServer(int port) {
        this.port = port;
        int[] solid = {0x438EDB, 0xFFFFFF, 0xFF0000};
        String[] names = {"蓝", "白", "红"};
        JsonArray plain = new JsonArray();
        for (int i = 0; i < 3; i++) plain.add(backdrop(solid[i], solid[i], names[i]));
        specs.add(spec(1, "一寸", 25, 35, 295, 413, plain, 990, true));
        specs.add(spec(2, "二寸", 35, 49, 413, 579, plain, 1290, true));
        specs.add(spec(3, "小一寸", 22, 32, 260, 378, plain, 990, true));
        specs.add(spec(4, "护照", 33, 48, 390, 567, plain, 1490, true));
        JsonArray all = plain.deepCopy();
        all.add(backdrop(0x4384DB, 0xDBEFFD, "深蓝渐变"));
        all.add(backdrop(0x20537E, 0x20537E, "靛蓝"));
        all.add(backdrop(0x64697C, 0xB0B4C4, "渐变灰"));
        specs.add(spec(537, "证件照换底", 25, 35, 295, 413, all, 590, false));
    }

    /** Starts the server; returns its base URL, e.g. "http://127.0.0.1:8080/". */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Marks an order paid, as the payment provider's notice to the server would. */
    public synchronized void setPaid(int id, boolean paid) {
        JsonObject order = orders.get(id);
        if (order != null) order.addProperty("isPaid", paid);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = args.length > 0 ? new StubServer(Integer.parseInt(args[0])) : new StubServer();
        System.out.println(stub.start());
    }

    /** A failing answer: HTTP 200 with the code and the message the app shows. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String[] p = ex.getRequestURI().getPath().replaceFirst("^/", "").split("/");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (method.equals("PUT") && p[0].equals("upload") && p.length == 2) {
                files.put(p[1], body);
                send(ex, 200, "text/plain", new byte[0]);
            } else if (method.equals("GET") && p[0].equals("files") && p.length == 2) {
                byte[] bytes = files.get(p[1]);
                if (bytes == null) send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/png", bytes);
            } else {
                JsonObject in = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonElement data = api(method, p, in);
                if (data == null) {
                    send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                answer(ex, 0, "ok", data);
            }
        } catch (Fail f) {
            answer(ex, f.code, f.getMessage(), null);
        } catch (Exception e) {
            answer(ex, 500, "服务器错误：" + e, null);
        } finally {
            ex.close();
        }
    }

    private JsonElement api(String method, String[] p, JsonObject in) throws IOException {
        String path = String.join("/", p);
        boolean get = method.equals("GET");
        if (get && path.equals("version")) return obj("version", loginVersion);
        if (get && p[0].equals("configs")) {
            JsonObject info = obj("versionCode", versionCode);
            info.addProperty("minVersionCode", minVersionCode);
            JsonObject o = new JsonObject();
            o.add("versionInfo", info);
            return o;
        }
        if (get && path.equals("specs/hot")) {
            JsonArray hot = new JsonArray();
            for (JsonObject s : specs) if (s.get("isHot").getAsBoolean()) hot.add(s);
            JsonObject o = new JsonObject();
            o.add("specs", hot);
            return o;
        }
        if (get && p[0].equals("specs") && p.length == 2) {
            JsonObject o = new JsonObject();
            o.add("spec", specById(Integer.parseInt(p[1])));
            return o;
        }
        if (method.equals("POST")) {
            switch (path) {
                case "oss/upload": {
                    JsonObject o = new JsonObject();
                    o.add("oss", uploadPlace("p" + ids.incrementAndGet()));
                    return o;
                }
                case "oss/change":
                case "oss/crop":
                    return uploadPlace(str(in, "alikey") + "_mask");
                case "cut":
                case "change/cut":
                    return cut(in);
                case "change/background":
                    return changeBackground(in);
                case "cut/order":
                case "change/cut/order":
                    return cropOrder(in);
            }
            if (p[0].equals("orders")) return changeOrder(in);
        }
        if (get && p[0].equals("orders")) {
            JsonArray list = new JsonArray();
            synchronized (this) {
                List<JsonObject> all = new ArrayList<>(orders.values());
                for (int i = all.size() - 1; i >= 0; i--) list.add(all.get(i));
            }
            JsonObject o = new JsonObject();
            o.add("orders", list);
            return o;
        }
        if (get && p[0].equals("order") && p.length >= 2) {
            JsonObject order;
            synchronized (this) {
                order = orders.get(Integer.parseInt(p[1]));
            }
            if (order == null) throw new Fail(404, "订单不存在");
            if (p.length == 2) {
                JsonObject o = new JsonObject();
                o.add("order", order);
                return o;
            }
            if (p.length == 4 && p[2].equals("pay")) return payParams(order, p[3]);
        }
        return null;
    }

    // ---- photos ----

    private JsonObject cut(JsonObject in) throws IOException {
        JsonObject spec = specOf(in);
        String key = str(in, "key");
        BufferedImage cut = fit(image(key), spec);
        String cutKey = store("c", cut);
        JsonObject r = obj("image", Base64.getEncoder().encodeToString(files.get(cutKey)));
        r.addProperty("key", cutKey);
        r.addProperty("alikey", key);
        r.addProperty("originKey", key);
        JsonObject o = new JsonObject();
        o.add("result", r);
        return o;
    }

    private JsonObject changeBackground(JsonObject in) throws IOException {
        specById(in.get("specId").getAsInt());
        String key = str(in, "image");
        BufferedImage photo = image(key);
        String backKey = store("b", photo);
        String maskKey = store("m", figureMask(photo));
        String alikey = "r" + ids.incrementAndGet();
        changes.put(alikey, new String[]{key, backKey, maskKey});
        JsonObject o = obj("originKey", key);
        o.addProperty("alikey", alikey);
        JsonArray urls = new JsonArray();
        urls.add(url(backKey));
        o.add("imageUrls", urls);
        o.addProperty("backUrl", url(backKey));
        o.addProperty("maskUrl", url(maskKey));
        return o;
    }

    /** White opaque where the figure is, transparent where the ground is (the border's colour). */
    static BufferedImage figureMask(BufferedImage photo) {
        int w = photo.getWidth(), h = photo.getHeight();
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) {
            if (x != 0 && y != 0 && x != w - 1 && y != h - 1) continue;
            int c = photo.getRGB(x, y);
            r += c >> 16 & 0xFF; g += c >> 8 & 0xFF; b += c & 0xFF; n++;
        }
        int br = (int) (r / n), bg = (int) (g / n), bb = (int) (b / n);
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) {
            int c = photo.getRGB(x, y);
            int dr = (c >> 16 & 0xFF) - br, dg = (c >> 8 & 0xFF) - bg, db = (c & 0xFF) - bb;
            mask.setRGB(x, y, dr * dr + dg * dg + db * db > 60 * 60 ? 0xFFFFFFFF : 0);
        }
        return mask;
    }

    /** Crops the centre of the image to the spec's aspect and scales it to the spec's pixels. */
    static BufferedImage fit(BufferedImage src, JsonObject spec) {
        int tw = spec.get("widthPixel").getAsInt(), th = spec.get("heightPixel").getAsInt();
        if (tw <= 0 || th <= 0) throw new Fail(400, "规格尺寸无效");
        int sw = src.getWidth(), sh = src.getHeight();
        int cw = sw, ch = (int) Math.round((double) sw * th / tw);
        if (ch > sh) {
            ch = sh;
            cw = (int) Math.round((double) sh * tw / th);
        }
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int x = (sw - cw) / 2, y = (sh - ch) / 2;
        g.drawImage(src, 0, 0, tw, th, x, y, x + cw, y + ch, null);
        g.dispose();
        return out;
    }

    static BufferedImage mirror(BufferedImage src) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, w, 0, -w, h, null);
        g.dispose();
        return out;
    }

    /** The photo on the backdrop (top colour to bottom colour) through the mask. */
    static BufferedImage compose(BufferedImage photo, BufferedImage mask, JsonObject backdrop) {
        int w = photo.getWidth(), h = photo.getHeight();
        if (mask.getWidth() != w || mask.getHeight() != h) {
            BufferedImage m = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = m.createGraphics();
            g.drawImage(mask, 0, 0, w, h, null);
            g.dispose();
            mask = m;
        }
        boolean alpha = false;
        for (int x = 0; x < w && !alpha; x++) for (int y = 0; y < h && !alpha; y++) alpha = (mask.getRGB(x, y) >>> 24) != 0xFF;
        int start = backdrop.get("startColor").getAsInt(), end = backdrop.get("endColor").getAsInt();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            int bgc = mix(end, start, h > 1 ? (double) y / (h - 1) : 0);
            for (int x = 0; x < w; x++) {
                int m = mask.getRGB(x, y);
                double a = alpha ? (m >>> 24) / 255.0 : Math.max(m >> 16 & 0xFF, Math.max(m >> 8 & 0xFF, m & 0xFF)) / 255.0;
                out.setRGB(x, y, mix(photo.getRGB(x, y), bgc, a));
            }
        }
        return out;
    }

    /** a * t + b * (1 - t), channel by channel. */
    static int mix(int a, int b, double t) {
        int c = 0;
        for (int s = 0; s <= 16; s += 8) c |= (int) Math.round((a >> s & 0xFF) * t + (b >> s & 0xFF) * (1 - t)) << s;
        return c;
    }

    // ---- orders ----

    private JsonObject cropOrder(JsonObject in) throws IOException {
        JsonObject spec = specOf(in);
        String key = in.has("key") ? str(in, "key") : str(in, "alikey");
        BufferedImage img = fit(image(key), spec);
        if (in.has("rotate") && in.get("rotate").getAsBoolean()) img = mirror(img);
        JsonObject photo = obj("url", url(store("o", img)));
        photo.add("backdrops", new JsonArray());
        return newOrder("bg_cut", price(spec), photo);
    }

    private JsonObject changeOrder(JsonObject in) throws IOException {
        JsonObject spec = specById(in.get("spec_id").getAsInt());
        String alikey = str(in, "aliKey");
        String[] change = changes.get(alikey);
        if (change == null) throw new Fail(404, "换底结果不存在：" + alikey);
        JsonArray backdrops = in.has("backdrops") ? in.getAsJsonArray("backdrops") : new JsonArray();
        if (backdrops.size() == 0) throw new Fail(400, "请选择背景");
        // The mask the app uploaded after editing wins over the computed one.
        String maskKey = files.containsKey(alikey + "_mask") ? alikey + "_mask" : change[2];
        BufferedImage composed = compose(image(change[1]), image(maskKey), backdrops.get(0).getAsJsonObject());
        JsonObject photo = obj("url", url(store("o", composed)));
        photo.addProperty("back", url(change[1]));
        photo.addProperty("mask", url(maskKey));
        photo.add("backdrops", backdrops);
        return newOrder("bg_change", price(spec) * backdrops.size(), photo);
    }

    private synchronized JsonObject newOrder(String type, int price, JsonObject photo) {
        int id = ++orderIds;
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("orderId", new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", id));
        order.addProperty("price", price);
        order.addProperty("isPaid", false);
        order.addProperty("payType", 0);
        order.addProperty("type", type);
        order.add("photo", photo);
        orders.put(id, order);
        JsonObject o = new JsonObject();
        o.add("order", order);
        return o;
    }

    private JsonObject payParams(JsonObject order, String provider) {
        String no = order.get("orderId").getAsString();
        int price = order.get("price").getAsInt();
        if (provider.equals("alipay")) {
            // Unlike an order string built for Alipay's app payment, which carries sign and
            // sign_type fields, this one is unsigned and uses a fixed app_id; the PayTask stub
            // ignores it anyway.
            return obj("orderInfo", "app_id=stub&out_trade_no=" + no + "&total_amount=" + String.format("%.2f", price / 100.0) + "&subject=ID photo");
        }
        if (!provider.equals("wechat")) return null;
        JsonObject o = obj("appId", "wx0000000000000000");
        o.addProperty("partnerId", "1900000109");
        o.addProperty("prepayId", "wx" + no);
        o.addProperty("nonceStr", Integer.toHexString(no.hashCode()));
        o.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        o.addProperty("packageValue", "Sign=WXPay");
        // WeChat Pay signs these fields, sorted by name, with the merchant's key (MD5 or
        // HMAC-SHA256). Here the sign is only a hash of the JSON text, and appId and partnerId are
        // fixed.
        o.addProperty("sign", Integer.toHexString(o.toString().hashCode()).toUpperCase());
        return o;
    }

    // ---- helpers ----

    private JsonObject specOf(JsonObject in) {
        if (in.has("specId") && in.get("specId").getAsInt() != 0) return specById(in.get("specId").getAsInt());
        if (in.has("spec")) return in.getAsJsonObject("spec");
        throw new Fail(400, "缺少规格");
    }

    private JsonObject specById(int id) {
        for (JsonObject s : specs) if (s.get("specId").getAsInt() == id) return s;
        throw new Fail(404, "规格不存在：" + id);
    }

    private static int price(JsonObject spec) {
        int price = spec.has("price") ? spec.get("price").getAsInt() : 0;
        return price > 0 ? price : DEFAULT_PRICE;
    }

    private BufferedImage image(String key) throws IOException {
        byte[] bytes = key == null ? null : files.get(key);
        if (bytes == null) throw new Fail(404, "图片不存在：" + key);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new Fail(400, "无法识别的图片：" + key);
        return img;
    }

    private String store(String prefix, BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        String key = prefix + ids.incrementAndGet() + ".png";
        files.put(key, out.toByteArray());
        return key;
    }

    private JsonObject uploadPlace(String key) {
        JsonObject o = obj("url", base + "upload/" + key);
        o.addProperty("key", key);
        return o;
    }

    private String url(String key) {
        return base + "files/" + key;
    }

    private static JsonObject backdrop(int start, int end, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("startColor", start);
        o.addProperty("endColor", end);
        o.addProperty("name", name);
        return o;
    }

    private static JsonObject spec(int id, String name, int wMm, int hMm, int wPx, int hPx, JsonArray backdrops, int price, boolean hot) {
        JsonObject s = new JsonObject();
        s.addProperty("specId", id);
        s.add("backdrops", backdrops);
        s.addProperty("height", hMm);
        s.addProperty("width", wMm);
        s.addProperty("heightPixel", hPx);
        s.addProperty("widthPixel", wPx);
        s.addProperty("name", name);
        JsonArray ratios = new JsonArray();
        for (double r : new double[]{2.49, 1.64, 2.1, 1.64, 0.5, 0.7, 0.5, 0.72, 0.05, 0.25}) ratios.add(r);
        s.add("ratios", ratios);
        s.addProperty("sizeText", wMm + "×" + hMm + "mm");
        s.addProperty("ppi", 300);
        s.addProperty("count", 1);
        s.addProperty("isHot", hot);
        s.addProperty("needCheck", false);
        s.addProperty("price", price);
        s.addProperty("printPrice", 0);
        s.addProperty("sort", id);
        return s;
    }

    private static JsonObject obj(String name, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return o;
    }

    private static String str(JsonObject in, String name) {
        JsonElement e = in.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private void answer(HttpExchange ex, int code, String message, JsonElement data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (data != null) o.add("data", data);
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
