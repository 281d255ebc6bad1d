/*
 * Stand-in for an outside server (see README.md): the invoice cloud and its image system, which the
 * invoice-cloud actions reach over HTTPS, and the invoice cloud's services inside the host (cloud imc, app
 * rim: FpzsService, InputService), which the "XH" calls reach through DispatchServiceHelper. Only what the
 * actions call; the work is done on the state below.
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The invoice cloud of a scenario's {@code "invoicecloud"} part: {@code clients} (client_id, client_secret,
 * encrypt_key, taxno: the tax numbers the client acts for), {@code invoices} (the invoice pool: InvoiceVO
 * fields, {@code files} name -> content) and {@code images} (scanBillNo, files). It listens on localhost at a
 * free port, over HTTPS with a self-signed certificate for localhost, which it makes trusted ({@link #trust});
 * {@link #open} gives {@code localhost:port}.
 * <p>
 * Tokens are issued to a client whose sign (MD5 of client_id + client_secret + timestamp) is right, and
 * checked on every call that carries one (code 1300 when unknown or expired). Encrypted bodies are
 * Base64(12-byte IV + AES-128-GCM), keyed by the client's encrypt_key. An expense (bill key, such as
 * {@code ap_invoice_1}) holds the serial numbers saved to it, its status and its vouchers; an invoice belongs
 * to one expense at a time. Invoices are seen by a client whose tax numbers hold the buyer's or seller's.
 */
public final class InvoiceCloud {

    private static final String OK = "0000";
    private static final long TOKEN_MILLIS = 2 * 3600 * 1000L;

    private static HttpsServer server;
    private static String address;

    private static final Map<String, JSONObject> CLIENTS = new LinkedHashMap<>();
    private static final Map<String, Object[]> TOKENS = new HashMap<>();
    private static final Map<String, JSONObject> INVOICES = new LinkedHashMap<>();
    private static final Map<String, JSONObject> EXPENSES = new LinkedHashMap<>();
    private static final Map<String, JSONObject> IMAGES = new LinkedHashMap<>();
    private static final Map<String, JSONObject> ISSUED = new HashMap<>();

    private InvoiceCloud() {
    }

    /**
     * Empties the cloud; with a spec, loads it, starts the server (once a process), offers the rim services
     * and gives {@code localhost:port}. Without one, the rim services are withdrawn and null is given.
     */
    public static synchronized String open(JSONObject spec) {
        CLIENTS.clear();
        TOKENS.clear();
        INVOICES.clear();
        EXPENSES.clear();
        IMAGES.clear();
        ISSUED.clear();
        if (spec == null) {
            DispatchServiceHelper.unregister("imc", "rim", "FpzsService");
            DispatchServiceHelper.unregister("imc", "rim", "InputService");
            return null;
        }
        for (JSONObject c : objects(spec.get("clients"))) {
            CLIENTS.put(c.getString("client_id"), copy(c));
        }
        for (JSONObject inv : objects(spec.get("invoices"))) {
            JSONObject i = copy(inv);
            i.putIfAbsent("expendStatus", "1");
            INVOICES.put(i.getString("serialNo"), i);
        }
        for (JSONObject img : objects(spec.get("images"))) {
            IMAGES.put(img.getString("scanBillNo"), copy(img));
        }
        DispatchServiceHelper.register("imc", "rim", "FpzsService", new FpzsService());
        DispatchServiceHelper.register("imc", "rim", "InputService", new InputService());
        if (server == null) {
            start();
        }
        return address;
    }

    /** Puts the address in place of {@code {invoicecloud}} in every text of the JSON value. */
    public static Object address(Object json, String host) {
        if (json instanceof String) {
            return ((String) json).replace("{invoicecloud}", host);
        }
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            for (Map.Entry<String, Object> e : o.entrySet()) {
                e.setValue(address(e.getValue(), host));
            }
        } else if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            for (int i = 0; i < a.size(); i++) {
                a.set(i, address(a.get(i), host));
            }
        }
        return json;
    }

    /** The expenses as they stand (bill key -> serialNos, status, vouchers, ...), for tests. */
    public static synchronized Map<String, JSONObject> getExpenses() {
        return new LinkedHashMap<>(EXPENSES);
    }

    /** An invoice of the pool as it stands, for tests. */
    public static synchronized JSONObject getInvoice(String serialNo) {
        return INVOICES.get(serialNo);
    }

    private static void start() {
        try (InputStream in = InvoiceCloud.class.getResourceAsStream("/standin-invoicecloud.p12")) {
            char[] pass = "standin".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            trust(ks.getCertificate("invoicecloud"));
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", InvoiceCloud::exchange);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-invoicecloud");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread, so that the server's own thread is a daemon too and ends with the run.
            Thread starter = new Thread(server::start, "standin-invoicecloud-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            address = "localhost:" + server.getAddress().getPort();
        } catch (Exception e) {
            throw new IllegalStateException("The invoice cloud stand-in does not start: " + e, e);
        }
    }

    /**
     * Makes the server's certificate (issued to localhost) trusted as a real host's is: unless the run names its
     * own trust store, the JVM's trust store becomes a copy of the default one with this certificate added.
     */
    private static void trust(Certificate cert) throws Exception {
        if (System.getProperty("javax.net.ssl.trustStore") != null) {
            return;
        }
        char[] pass = "standin".toCharArray();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, pass);
        Path home = Path.of(System.getProperty("java.home"), "lib", "security");
        Path defaults = Files.exists(home.resolve("jssecacerts")) ? home.resolve("jssecacerts") : home.resolve("cacerts");
        if (Files.exists(defaults)) {
            KeyStore jdk = KeyStore.getInstance(defaults.toFile(), (char[]) null);
            for (String alias : Collections.list(jdk.aliases())) {
                if (jdk.isCertificateEntry(alias)) {
                    trusted.setCertificateEntry(alias, jdk.getCertificate(alias));
                }
            }
        }
        trusted.setCertificateEntry("standin-invoicecloud", cert);
        Path file = Files.createTempFile("standin-truststore", ".p12");
        file.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(file)) {
            trusted.store(out, pass);
        }
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    }

    // ------------------------------------------------------------------------------------------ HTTP

    private static void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        byte[] body;
        int status = 200;
        String type = "application/json;charset=UTF-8";
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Object answer;
            synchronized (InvoiceCloud.class) {
                answer = "GET".equals(ex.getRequestMethod()) ? file(path) : post(path, query, text);
            }
            if (answer == null) {
                status = 404;
                answer = error("404", "no such address: " + path);
            }
            if (answer instanceof byte[]) {
                type = "application/octet-stream";
            }
            body = answer instanceof byte[] ? (byte[]) answer : JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            body = JSON.toJSONString(error("500", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** A POST to the path: the answer, or null for an unknown address. */
    private static Object post(String path, Map<String, String> query, String text) {
        switch (path) {
            case "/base/oauth/token":
                return token(json(text), "client_id", false);
            case "/archivebase/scan/login/token":
                return token(json(text), "clientId", true);
            case "/base/oauth/code":
                return authCode(json(text));
            case "/m4/fpzs/getUserKey":
                return userKey(json(text));
            case "/m4/fpzs/expense/entry/save":
                return saveExpense(json(text));
            case "/m4/fpzs/expense/invoice/status/update":
                return updateExpense(json(text));
            case "/m4/fpzs/expense/invoice/del":
                return deleteExpense(json(text));
            case "/imgsys/outside/match/fpzs/inform":
                return pullImage(json(text));
            default:
                break;
        }
        JSONObject client = tokenClient(query.get("access_token"), path.startsWith("/imgsys/"));
        if (client == null) {
            return error("1300", "access_token无效或已过期");
        }
        boolean encrypted = path.startsWith("/m5/") || path.startsWith("/m6/") || path.startsWith("/m7/");
        JSONObject param;
        if (encrypted) {
            String plain = decrypt(text, client.getString("encrypt_key"));
            if (plain == null) {
                return error("0003", "报文解密失败");
            }
            param = json(plain);
        } else {
            param = json(text);
        }
        switch (path) {
            case "/m4/bill/fpzs/invoice/verificate/query":
                return verify(client, param);
            case "/m7/bill/invoice/serialno/query":
                return one(client, param.getString("serialNo"), false);
            case "/m5/bill/invoice/kdorgpdfurl/by/serialno":
                return one(client, param.getString("serialNo"), true);
            case "/m6/bill/invoice/serialnos/query":
                return found(client, split(param.getString("serialNos"), ","));
            case "/m6/bill/invoice/query":
                return download(client, param);
            case "/m6/bill/invoice/code/no/query":
                return byNumber(client, param);
            case "/m17/bill/outputinvoice/serialNums/save":
                return uid(client, param);
            case "/m4/bill/expense/voucher/save":
                return voucher(param.getString("expenseId"), param.getJSONArray("voucherInfo"),
                        param.getJSONArray("invoiceData"));
            case "/m4/fpzs/expense/attachment/query":
                return attachments(param.getString("expenseId"));
            case "/imgsys/bill/outside/getScanUrl":
                return scanUrl(param.getString("scanBillNo"));
            default:
                return null;
        }
    }

    /** GET of a stored file: {@code /file/<serialNo>/<name>} or {@code /image/<scanBillNo>/<name>}. */
    private static Object file(String path) {
        String[] parts = path.split("/");
        if (parts.length != 4) {
            return null;
        }
        JSONObject owner = "file".equals(parts[1]) ? INVOICES.get(parts[2])
                : "image".equals(parts[1]) ? IMAGES.get(parts[2]) : null;
        JSONObject files = owner == null ? null : owner.getJSONObject("files");
        String content = files == null ? null : files.getString(decode(parts[3]));
        return content == null ? null : content.getBytes(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------------------------------ clients

    private static JSONObject token(JSONObject p, String idKey, boolean image) {
        JSONObject client = signed(p.getString(idKey), p.getString("sign"), p.getString("timestamp"));
        if (client.containsKey("errcode")) {
            return client;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, new Object[] {p.getString(idKey), System.currentTimeMillis() + TOKEN_MILLIS, image});
        if (image) {
            JSONObject data = new JSONObject();
            data.put("accessToken", token);
            data.put("userName", p.getString("fuserName"));
            return ok(data);
        }
        JSONObject r = ok(null);
        r.put("access_token", token);
        r.put("expires_in", TOKEN_MILLIS / 1000);
        return r;
    }

    /** The client when the sign is right, else an error answer. */
    private static JSONObject signed(String clientId, String sign, String timestamp) {
        JSONObject client = clientId == null ? null : CLIENTS.get(clientId);
        if (client == null) {
            return error("1001", "client_id不存在：" + clientId);
        }
        if (!md5(clientId + client.getString("client_secret") + timestamp).equals(sign)) {
            return error("1002", "签名错误");
        }
        return client;
    }

    private static JSONObject tokenClient(String token, boolean image) {
        Object[] t = token == null ? null : TOKENS.get(token);
        if (t == null || (Long) t[1] < System.currentTimeMillis() || (Boolean) t[2] != image) {
            return null;
        }
        return CLIENTS.get((String) t[0]);
    }

    private static Set<String> taxNos(JSONObject client) {
        return new HashSet<>(strings(client.get("taxno")));
    }

    private static JSONObject authCode(JSONObject p) {
        JSONObject client = signed(p.getString("client_id"), p.getString("sign"), p.getString("timestamp"));
        if (client.containsKey("errcode")) {
            return client;
        }
        List<String> asked = strings(p.get("taxNo"));
        for (String taxNo : asked) {
            if (!taxNos(client).contains(taxNo)) {
                return error("1003", "税号未授权：" + taxNo);
            }
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        JSONObject issued = new JSONObject();
        issued.put("client_id", p.getString("client_id"));
        issued.put("taxNo", asked);
        ISSUED.put(code, issued);
        JSONObject data = new JSONObject();
        data.put("authCode", code);
        data.put("taxNo", asked);
        return ok(data);
    }

    private static JSONObject userKey(JSONObject p) {
        JSONObject client = signed(p.getString("client_id"), p.getString("sign"), p.getString("timestamp"));
        if (client.containsKey("errcode")) {
            return client;
        }
        if (!taxNos(client).contains(p.getString("tin"))) {
            return error("1003", "税号未授权：" + p.getString("tin"));
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        JSONObject issued = new JSONObject();
        issued.put("tin", p.getString("tin"));
        issued.put("bxd_key", p.getString("bxd_key"));
        issued.put("eid", p.getString("eid"));
        ISSUED.put(key, issued);
        JSONObject data = new JSONObject();
        data.put("userKey", key);
        return ok(data);
    }

    private static JSONObject uid(JSONObject client, JSONObject p) {
        List<String> serials = split(p.getString("serialNums"), ",");
        JSONObject found = found(client, serials);
        if (!OK.equals(found.getString("errcode"))) {
            return found;
        }
        String uid = UUID.randomUUID().toString().replace("-", "");
        JSONObject issued = new JSONObject();
        issued.put("serialNums", serials);
        ISSUED.put(uid, issued);
        JSONObject data = new JSONObject();
        data.put("uid", uid);
        return ok(data);
    }

    // ------------------------------------------------------------------------------------------ expenses

    private static JSONObject saveExpense(JSONObject p) {
        JSONObject client = signed(p.getString("client_id"), p.getString("sign"), p.getString("timestamp"));
        if (client.containsKey("errcode")) {
            return client;
        }
        String tin = p.getString("tin");
        if (!taxNos(client).contains(tin)) {
            return error("1003", "税号未授权：" + tin);
        }
        List<String> serials = new ArrayList<>();
        for (JSONObject d : objects(p.get("data"))) {
            serials.addAll(strings(d.get("fid")));
        }
        return keep(p.getString("bxd_key"), p.getString("billnumber"), Set.of(tin), serials, null);
    }

    /** Saves the serial numbers to the expense (all or none); an invoice of another expense is refused. */
    private static JSONObject keep(String key, String billNo, Set<String> taxNos, List<String> serials, String status) {
        for (String s : serials) {
            JSONObject inv = INVOICES.get(s);
            if (inv == null || !visible(inv, taxNos)) {
                return error("0005", "发票不存在：" + s);
            }
            String holder = inv.getString("expenseId");
            if (holder != null && !holder.equals(key)) {
                return error("0006", String.format("发票%s已被单据%s使用", s, EXPENSES.get(holder).getString("billnumber")));
            }
        }
        JSONObject expense = EXPENSES.computeIfAbsent(key, k -> new JSONObject(new LinkedHashMap<>()));
        expense.put("billnumber", billNo);
        Set<String> kept = new java.util.LinkedHashSet<>(strings(expense.get("serialNos")));
        kept.addAll(serials);
        expense.put("serialNos", new ArrayList<>(kept));
        for (String s : serials) {
            INVOICES.get(s).put("expenseId", key);
        }
        if (status != null) {
            status(expense, status);
        }
        return ok(null);
    }

    private static void status(JSONObject expense, String status) {
        expense.put("expenseStatus", status);
        for (String s : strings(expense.get("serialNos"))) {
            INVOICES.get(s).put("expendStatus", status);
        }
    }

    private static JSONObject updateExpense(JSONObject p) {
        JSONObject client = signed(p.getString("client_id"), p.getString("sign"), p.getString("timestamp"));
        if (client.containsKey("errcode")) {
            return client;
        }
        JSONObject expense = EXPENSES.get(p.getString("bxd_key"));
        if (expense == null) {
            return error("0007", "单据不存在：" + p.getString("bxd_key"));
        }
        List<String> serials = strings(expense.get("serialNos"));
        for (JSONObject d : objects(p.get("invoiceData"))) {
            if (!serials.contains(d.getString("serialNo"))) {
                return error("0005", "单据中没有发票：" + d.getString("serialNo"));
            }
        }
        status(expense, p.getString("expenseStatus"));
        for (JSONObject d : objects(p.get("invoiceData"))) {
            INVOICES.get(d.getString("serialNo")).put("canBeDeduction", d.getString("canBeDeduction"));
        }
        return ok(null);
    }

    private static JSONObject deleteExpense(JSONObject p) {
        JSONObject client = signed(p.getString("client_id"), p.getString("sign"), p.getString("timestamp"));
        if (client.containsKey("errcode")) {
            return client;
        }
        return release(p.getString("bxd_key"));
    }

    /** Takes the expense away; its invoices are free again (status 1). */
    private static JSONObject release(String key) {
        JSONObject expense = EXPENSES.remove(key);
        if (expense == null) {
            return error("0007", "单据不存在：" + key);
        }
        for (String s : strings(expense.get("serialNos"))) {
            JSONObject inv = INVOICES.get(s);
            inv.remove("expenseId");
            inv.put("expendStatus", "1");
        }
        return ok(null);
    }

    private static JSONObject voucher(String key, JSONArray vouchers, JSONArray invoiceData) {
        JSONObject expense = key == null ? null : EXPENSES.get(key);
        if (expense == null) {
            return error("0007", "单据不存在：" + key);
        }
        JSONArray kept = expense.getJSONArray("vouchers") == null ? new JSONArray() : expense.getJSONArray("vouchers");
        if (vouchers != null) {
            kept.addAll(vouchers);
        }
        expense.put("vouchers", kept);
        for (JSONObject d : objects(invoiceData)) {
            JSONObject inv = INVOICES.get(d.getString("serialNo"));
            if (inv != null && key.equals(inv.getString("expenseId"))) {
                inv.put("deductionFlag", d.getString("deductionFlag"));
            }
        }
        return ok(null);
    }

    private static JSONObject attachments(String key) {
        JSONObject expense = key == null ? null : EXPENSES.get(key);
        if (expense == null) {
            return error("0007", "单据不存在：" + key);
        }
        JSONArray data = new JSONArray();
        for (String s : strings(expense.get("serialNos"))) {
            JSONObject files = INVOICES.get(s).getJSONObject("files");
            for (String name : files == null ? List.<String>of() : files.keySet()) {
                JSONObject a = new JSONObject(new LinkedHashMap<>());
                a.put("serialNo", s);
                a.put("attachmentName", name);
                a.put("attachmentType", name.substring(name.lastIndexOf('.') + 1));
                a.put("originalFileName", name);
                a.put("localUrl", url("file", s, name));
                data.add(a);
            }
        }
        return ok(data);
    }

    // ------------------------------------------------------------------------------------------ invoices

    private static boolean visible(JSONObject inv, Collection<String> taxNos) {
        return taxNos.contains(inv.getString("buyerTaxNo")) || taxNos.contains(inv.getString("salerTaxNo"));
    }

    /** The invoice as the cloud answers it: its fields without the files, with the download address. */
    private static JSONObject view(JSONObject inv) {
        JSONObject v = new JSONObject(new LinkedHashMap<>(inv));
        v.remove("files");
        v.remove("expenseId");
        JSONObject files = inv.getJSONObject("files");
        if (files != null && !files.isEmpty()) {
            String first = files.keySet().iterator().next();
            v.put("downloadUrl", url("file", inv.getString("serialNo"), first));
            for (String name : files.keySet()) {
                if (name.endsWith(".xbrl") || name.endsWith(".xml")) {
                    v.put("xbrlUrl", url("file", inv.getString("serialNo"), name));
                }
            }
        }
        return v;
    }

    /** The invoices of the serial numbers, all seen by the client; a message when one is not. */
    private static JSONObject found(JSONObject client, List<String> serials) {
        JSONArray data = new JSONArray();
        for (String s : serials) {
            JSONObject inv = INVOICES.get(s);
            if (inv == null || !visible(inv, taxNos(client))) {
                return error("0005", "发票不存在：" + s);
            }
            data.add(view(inv));
        }
        return ok(data);
    }

    /**
     * By serial numbers, for the buyer's tax numbers and names ({@code =}-joined); ticketParam's flags
     * (reimbursed, name mismatch, tax number mismatch, ...) ask for a validateMessage where they hold.
     */
    private static JSONObject verify(JSONObject client, JSONObject p) {
        JSONObject r = found(client, split(p.getString("serialNo"), ","));
        String flags = p.getString("ticketParam") == null ? "" : p.getString("ticketParam");
        List<String> names = split(p.getString("companyName"), "=");
        List<String> taxNos = split(p.getString("taxNo"), "=");
        for (JSONObject v : objects(r.get("data"))) {
            List<String> messages = new ArrayList<>();
            if (flag(flags, 0) && !"1".equals(v.getString("expendStatus"))) {
                messages.add("发票已报销");
            }
            if (flag(flags, 1) && !names.isEmpty() && !names.contains(v.getString("buyerName"))) {
                messages.add("购买方名称不匹配");
            }
            if (flag(flags, 2) && !taxNos.isEmpty() && !taxNos.contains(v.getString("buyerTaxNo"))) {
                messages.add("购买方税号不匹配");
            }
            if (!messages.isEmpty()) {
                v.put("validateMessage", String.join("；", messages));
            }
        }
        return r;
    }

    private static boolean flag(String flags, int i) {
        return flags.length() > i && flags.charAt(i) == '1';
    }

    private static JSONObject one(JSONObject client, String serialNo, boolean pdf) {
        JSONObject r = found(client, List.of(String.valueOf(serialNo)));
        if (!OK.equals(r.getString("errcode"))) {
            return r;
        }
        JSONObject inv = INVOICES.get(serialNo);
        if (!pdf) {
            return ok(view(inv));
        }
        JSONObject files = inv.getJSONObject("files");
        for (String name : files == null ? List.<String>of() : files.keySet()) {
            if (name.endsWith(".pdf") || name.endsWith(".ofd")) {
                JSONObject data = new JSONObject();
                data.put("url", url("file", serialNo, name));
                return ok(data);
            }
        }
        return error("0008", "发票没有版式文件：" + serialNo);
    }

    /** A page of the buyer's invoices by date range, types, seller and status. */
    private static JSONObject download(JSONObject client, JSONObject p) {
        String buyer = p.getString("buyerTaxNo");
        if (!taxNos(client).contains(buyer)) {
            return error("1003", "税号未授权：" + buyer);
        }
        List<String> types = split(p.getString("invoiceTypes"), ",");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject inv : INVOICES.values()) {
            String date = inv.getString("invoiceDate") == null ? "" : inv.getString("invoiceDate");
            date = date.length() > 10 ? date.substring(0, 10) : date;
            if (buyer.equals(inv.getString("buyerTaxNo")) && date.compareTo(p.getString("startTime")) >= 0
                    && date.compareTo(p.getString("endTime")) <= 0
                    && (types.isEmpty() || types.contains(inv.getString("invoiceType")))
                    && blankOr(p.getString("salerTaxNo"), inv.getString("salerTaxNo"))
                    && blankOr(p.getString("invoiceStatus"), inv.getString("invoiceStatus"))) {
                hits.add(view(inv));
            }
        }
        int size = Math.max(1, p.getIntValue("pageSize"));
        int page = Math.max(1, p.getIntValue("pageNo"));
        JSONObject r = ok(new JSONArray(new ArrayList<>(hits.subList(Math.min(hits.size(), (page - 1) * size),
                Math.min(hits.size(), page * size)))));
        r.put("totalElement", hits.size());
        r.put("totalPage", (hits.size() + size - 1) / size);
        r.put("currentPage", page);
        return r;
    }

    private static JSONObject byNumber(JSONObject client, JSONObject p) {
        if (p.getString("invoiceCode") == null || p.getString("invoiceCode").isEmpty()) {
            return error("0601", "全电发票没有发票代码");
        }
        JSONArray data = new JSONArray();
        for (JSONObject inv : INVOICES.values()) {
            if (p.getString("invoiceCode").equals(inv.getString("invoiceCode"))
                    && p.getString("invoiceNo").equals(inv.getString("invoiceNo")) && visible(inv, taxNos(client))) {
                data.add(view(inv));
            }
        }
        return ok(data);
    }

    private static boolean blankOr(String wanted, String value) {
        return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }

    // ------------------------------------------------------------------------------------------ images

    private static JSONObject pullImage(JSONObject p) {
        JSONObject client = signed(p.getString("fclientId"), p.getString("sign"), p.getString("timestamp"));
        if (client.containsKey("errcode")) {
            return client;
        }
        JSONObject image = IMAGES.get(p.getString("fscanBillNo"));
        if (image == null) {
            return error("0009", "影像不存在：" + p.getString("fscanBillNo"));
        }
        image.put("expenseId", p.getString("fexpenseId"));
        image.put("expenseNum", p.getString("fexpenseNum"));
        image.put("creator", p.getString("fcreatorName"));
        return ok(null);
    }

    private static JSONObject scanUrl(String scanBillNos) {
        JSONArray data = new JSONArray();
        for (String no : split(scanBillNos, ",")) {
            JSONObject image = IMAGES.get(no);
            if (image == null) {
                return error("0009", "影像不存在：" + no);
            }
            JSONObject d = new JSONObject(new LinkedHashMap<>());
            d.put("scanBillNo", no);
            d.put("expenseNum", image.getString("expenseNum"));
            List<String> urls = new ArrayList<>();
            JSONObject files = image.getJSONObject("files");
            for (String name : files == null ? List.<String>of() : files.keySet()) {
                urls.add(url("image", no, name));
            }
            d.put("urls", urls);
            data.add(d);
        }
        return ok(data);
    }

    // ------------------------------------------------------------------------------------------ rim services

    /** The invoice cloud's FpzsService inside the host (cloud imc, app rim). */
    public static final class FpzsService {

        /** Saves the bill's invoices with their status and deduction flags. */
        public Map<String, Object> save(Map<String, Object> param) {
            synchronized (InvoiceCloud.class) {
                JSONObject p = (JSONObject) JSON.toJSON(param);
                Set<String> taxNos = new HashSet<>();
                for (JSONObject c : objects(p.get("companyInfo"))) {
                    taxNos.add(c.getString("taxNo"));
                }
                List<String> serials = new ArrayList<>();
                for (JSONObject d : objects(p.get("invoiceData"))) {
                    serials.add(d.getString("serialNo"));
                }
                String key = p.getString("entityId") + "_" + p.getString("billId");
                JSONObject r = keep(key, p.getString("billNo"), taxNos, serials, p.getString("status"));
                if (OK.equals(r.getString("errcode"))) {
                    for (JSONObject d : objects(p.get("invoiceData"))) {
                        INVOICES.get(d.getString("serialNo")).put("deductionFlag", d.getString("deductionFlag"));
                    }
                }
                return r;
            }
        }

        public JSONObject delete(Map<String, Object> param) {
            synchronized (InvoiceCloud.class) {
                return release(param.get("entityId") + "_" + param.get("billId"));
            }
        }

        public Map<String, Object> queryVerify(Map<String, Object> param) {
            synchronized (InvoiceCloud.class) {
                JSONObject p = (JSONObject) JSON.toJSON(param);
                JSONObject client = new JSONObject();
                List<String> taxNos = new ArrayList<>();
                for (JSONObject c : objects(p.get("companyInfo"))) {
                    taxNos.add(c.getString("taxNo"));
                }
                client.put("taxno", taxNos);
                return found(client, strings(p.get("serialNos")));
            }
        }

        /** Records the vouchers of the bill whose invoice id is the expense id. */
        public JSONObject saveVoucherCover(Map<String, Object> param) {
            synchronized (InvoiceCloud.class) {
                JSONObject p = (JSONObject) JSON.toJSON(param);
                return voucher("ap_invoice_" + p.getString("expenseId"), p.getJSONArray("vouchArray"), null);
            }
        }
    }

    /** The invoice cloud's InputService inside the host (cloud imc, app rim). */
    public static final class InputService {

        /** The invoices of the code and number in the expense status asked for. */
        public Map<String, Object> queryInvoice(Map<String, Object> param) {
            synchronized (InvoiceCloud.class) {
                JSONObject p = (JSONObject) JSON.toJSON(param);
                JSONArray data = new JSONArray();
                for (JSONObject inv : INVOICES.values()) {
                    if (blankOr(p.getString("invoiceCode"), inv.getString("invoiceCode"))
                            && String.valueOf(p.getString("invoiceNo")).equals(inv.getString("invoiceNo"))
                            && blankOr(p.getString("buyerTaxNo"), inv.getString("buyerTaxNo"))
                            && blankOr(p.getString("expenseStatus"), inv.getString("expendStatus"))) {
                        data.add(view(inv));
                    }
                }
                return ok(data);
            }
        }
    }

    // ------------------------------------------------------------------------------------------ helpers

    private static JSONObject ok(Object data) {
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("errcode", OK);
        r.put("description", "操作成功");
        r.put("data", data);
        return r;
    }

    private static JSONObject error(String code, String description) {
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("errcode", code);
        r.put("description", description);
        return r;
    }

    private static String url(String kind, String owner, String name) {
        return "https://" + address + "/" + kind + "/" + owner + "/" + name;
    }

    /** The plain text of Base64(IV + AES-128-GCM) under the key, or null when it does not open. */
    static String decrypt(String text, String key) {
        try {
            byte[] all = Base64.getDecoder().decode(text.trim());
            ByteBuffer b = ByteBuffer.wrap(all);
            byte[] iv = new byte[12];
            b.get(iv);
            byte[] cipherText = new byte[b.remaining()];
            b.get(cipherText);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new GCMParameterSpec(128, iv));
            return new String(c.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(String text) {
        JSONObject o = text == null || text.isBlank() ? null : JSON.parseObject(text, Feature.OrderedField);
        return o == null ? new JSONObject() : o;
    }

    private static JSONObject copy(JSONObject o) {
        return JSON.parseObject(o.toJSONString(), Feature.OrderedField);
    }

    private static List<JSONObject> objects(Object v) {
        List<JSONObject> list = new ArrayList<>();
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                list.add((JSONObject) JSON.toJSON(o));
            }
        }
        return list;
    }

    private static List<String> strings(Object v) {
        List<String> list = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                list.add(String.valueOf(o));
            }
        } else if (v instanceof Object[]) {
            for (Object o : (Object[]) v) {
                list.add(String.valueOf(o));
            }
        } else if (v != null) {
            list.add(String.valueOf(v));
        }
        return list;
    }

    private static List<String> split(String text, String by) {
        List<String> list = new ArrayList<>();
        for (String s : text == null ? new String[0] : text.split(by)) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return m;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
