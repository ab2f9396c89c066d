/*
 * Stand-in for the app's own API server (ApiConfig, base = system property api.host, paths under "api/"),
 * which can't be had here. It keeps everything in memory:
 * device sign-in and users (detail, edit incl. avatar upload, phone binding and ID change with an SMS code,
 * cancelling the account), the price check before a conversion, VIP price lists and pay settings, and
 * orders. BILLING: orders are created and answered but never paid; nothing here makes anyone a member
 * except a test's own call of makeMember(token, days).
 * The SMS gateway is not rebuilt: the last code sent to a mobile is read with smsCode(mobile).
 * api/download hands out the result of a finished conversion of the ConversionServer in this JVM.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static standin.StandIns.obj;
import static standin.StandIns.str;

public final class ApiServer {

    /** A user of the app; one per device (mobile_code). */
    private static final class User {
        int id;
        String token;
        String mobileCode;
        String name;
        String avatar;
        String mobile;
        String idCode;
        int memberType;     // 0: not a member, 1: member until memberTime
        Long memberTime;    // unix seconds
        int remainNum;
    }

    /** A VIP tier (level_id). */
    private static final class Tier {
        final int id;
        final String title;
        final String money;
        final String originalMoney;
        final int days;

        Tier(int id, String title, String money, String originalMoney, int days) {
            this.id = id;
            this.title = title;
            this.money = money;
            this.originalMoney = originalMoney;
            this.days = days;
        }
    }

    private static final Tier SINGLE_USE = new Tier(9, "单次使用", "2.90", "5.90", 1);
    private static final List<Tier> LEVEL_1 = Arrays.asList(
            new Tier(1, "月卡", "19.90", "39.90", 30),
            new Tier(2, "季卡", "39.90", "89.90", 90),
            new Tier(3, "年卡", "69.90", "199.90", 365));
    private static final List<Tier> LEVEL_2 = Arrays.asList(
            new Tier(4, "周卡", "9.90", "19.90", 7),
            new Tier(5, "半年卡", "49.90", "119.90", 180),
            new Tier(6, "年卡", "88.00", "238.00", 365));

    private static final String SIGN_KEY = "standin-sign-key";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, User> byToken = new HashMap<>();
    private static final Map<String, User> byMobileCode = new HashMap<>();
    private static final Map<String, String[]> smsCodes = new LinkedHashMap<>();   // msg_id -> {mobile, code}
    private static final Map<String, byte[]> avatars = new HashMap<>();
    private static final List<String> feedbacks = new ArrayList<>();
    private static final List<String> orders = new ArrayList<>();
    private static int nextUserId = 10001;
    private static int nextMsgId = 1;
    private static int nextOrder = 1;

    private ApiServer() {
    }

    // ---- for the tests' own calls ----

    /** The ONLY way anyone becomes a member: member_type 1, member_time now + days. */
    public static synchronized void makeMember(String token, int days) {
        if (StandIns.foreign(ApiServer.class)) {
            StandIns.callSystem(ApiServer.class, "makeMember", new Class<?>[]{String.class, int.class}, token, days);
            return;
        }
        User u = byToken.get(token);
        if (u == null) throw new IllegalArgumentException("no user with that token");
        u.memberType = 1;
        u.memberTime = System.currentTimeMillis() / 1000 + days * 86400L;
    }

    /** The last 6-digit code sent (not really) to a mobile by api/user/validation; null if none. */
    public static synchronized String smsCode(String mobile) {
        if (StandIns.foreign(ApiServer.class)) {
            return (String) StandIns.callSystem(ApiServer.class, "smsCode", new Class<?>[]{String.class}, mobile);
        }
        String code = null;
        for (String[] sent : smsCodes.values()) if (sent[0].equals(mobile)) code = sent[1];
        return code;
    }

    /** The texts received by api/feedback, oldest first. */
    @SuppressWarnings("unchecked")
    public static synchronized List<String> feedbacks() {
        if (StandIns.foreign(ApiServer.class)) {
            return (List<String>) StandIns.callSystem(ApiServer.class, "feedbacks", new Class<?>[0]);
        }
        return new ArrayList<>(feedbacks);
    }

    /** The orders created by api/pay/order and api/pay/item ("order_no level_id money pay_type"), all unpaid. */
    @SuppressWarnings("unchecked")
    public static synchronized List<String> orders() {
        if (StandIns.foreign(ApiServer.class)) {
            return (List<String>) StandIns.callSystem(ApiServer.class, "orders", new Class<?>[0]);
        }
        return new ArrayList<>(orders);
    }

    // ---- HTTP ----

    static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = StandIns.readAll(ex.getRequestBody());
            String base = ex.getHttpContext().getPath();
            String path = ex.getRequestURI().getPath().substring(base.length());
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.startsWith("avatar/")) {
                avatar(ex, path.substring("avatar/".length()));
                return;
            }
            Object answer;
            synchronized (ApiServer.class) {
                answer = route(ex, method + " " + path, body);
            }
            if (answer == null) StandIns.sendJson(ex, 404, obj("status", 0, "msg", "not found"));
            else StandIns.sendJson(ex, 200, answer);
        } catch (RuntimeException e) {
            StandIns.sendJson(ex, 500, obj("status", 0, "msg", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static Object route(HttpExchange ex, String request, byte[] body) throws IOException {
        if (request.equals("GET user/validation")) return validation(StandIns.query(ex));
        if (request.equals("POST user/edit") && StandIns.isMultipart(ex)) return editAvatar(StandIns.multipart(ex, body));
        JsonObject in = StandIns.jsonBody(body);
        switch (request) {
            case "POST login": return login(in);
            case "POST user/detail": return detail(in);
            case "POST user/edit": return edit(in);
            case "POST user/logout": return logout(in);
            case "POST function": return function(in);
            case "POST vip/list": return vipList(in);
            case "POST vip/set": return vipSet();
            case "POST vip/data": return vipData();
            case "POST pay/version": return payVersion();
            case "POST pay/channel": return payChannel();
            case "POST pay/config": return payConfig();
            case "POST pay/type": return payType();
            case "POST pay/order": return payOrder(in);
            case "POST pay/item": return payItem(in);
            case "POST download": return download(in);
            case "POST feedback": return feedback(in);
            default: return null;
        }
    }

    private static Map<String, Object> fail(String msg) {
        return obj("status", 0, "msg", msg);
    }

    private static Map<String, Object> ok() {
        return obj("status", 1);
    }

    private static User user(JsonObject in) {
        String token = str(in, "token");
        return token == null ? null : byToken.get(token);
    }

    // ---- users ----

    private static Object login(JsonObject in) {
        String mobileCode = str(in, "mobile_code");
        if (mobileCode == null || mobileCode.trim().isEmpty()) return fail("缺少设备码 mobile_code");
        User u = byMobileCode.get(mobileCode);
        if (u == null) {
            u = new User();
            u.id = nextUserId++;
            u.token = UUID.randomUUID().toString().replace("-", "");
            u.mobileCode = mobileCode;
            u.name = "用户" + u.id;
            byMobileCode.put(mobileCode, u);
            byToken.put(u.token, u);
        }
        return obj("status", 1, "data", obj("token", u.token));
    }

    private static Object detail(JsonObject in) {
        User u = user(in);
        if (u == null) return fail("请先登录");
        return obj("status", 1, "data", obj(
                "id", u.id,
                "name", u.name,
                "avatar", u.avatar,
                "mobile", u.mobile,
                "id_code", u.idCode,
                "member_type", u.memberType,
                "member_time", u.memberTime == null ? null : String.valueOf(u.memberTime),
                "remain_num", u.remainNum));
    }

    /** JSON forms: {token, name[, avatar]}; {token, mobile, code, msg_id}; {token, mobile, code, msg_id, id_code}. */
    private static Object edit(JsonObject in) {
        User u = user(in);
        if (u == null) return fail("请先登录");
        if (in.has("id_code") || in.has("mobile") || in.has("code") || in.has("msg_id")) {
            String mobile = str(in, "mobile");
            if (!codeMatches(str(in, "msg_id"), mobile, str(in, "code"))) return fail("验证码错误");
            if (in.has("id_code")) {
                String idCode = str(in, "id_code");
                if (idCode == null || idCode.trim().isEmpty()) return fail("ID不能为空");
                for (User other : byToken.values()) {
                    if (other != u && idCode.equals(other.idCode)) return fail("该ID已被使用");
                }
                u.idCode = idCode;
            } else {
                u.mobile = mobile;
            }
            smsCodes.remove(str(in, "msg_id")); // a code serves once
            return ok();
        }
        String name = str(in, "name");
        if (name == null || name.trim().isEmpty()) return fail("昵称不能为空");
        u.name = name;
        String avatar = str(in, "avatar");
        if (avatar != null) u.avatar = avatar;
        return ok();
    }

    private static boolean codeMatches(String msgId, String mobile, String code) {
        String[] sent = msgId == null ? null : smsCodes.get(msgId);
        return sent != null && sent[0].equals(mobile) && sent[1].equals(code);
    }

    /** multipart: text part "token", file part "avatar". */
    private static Object editAvatar(Map<String, StandIns.Part> parts) {
        StandIns.Part token = parts.get("token");
        StandIns.Part file = parts.get("avatar");
        User u = token == null ? null : byToken.get(token.text().trim());
        if (u == null) return fail("请先登录");
        if (file == null || file.data.length == 0) return fail("请选择头像");
        String ext = "";
        String fn = file.filename == null ? "" : file.filename;
        int dot = fn.lastIndexOf('.');
        if (dot >= 0 && fn.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) ext = fn.substring(dot).toLowerCase();
        String name = u.id + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8) + ext;
        avatars.put(name, file.data);
        u.avatar = StandIns.host("api.host", StandIns.DEFAULT_API_HOST) + "api/avatar/" + name;
        return ok();
    }

    private static void avatar(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (ApiServer.class) {
            data = avatars.get(name);
        }
        if (data == null) {
            StandIns.sendJson(ex, 404, obj("status", 0, "msg", "not found"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        StandIns.send(ex, 200, type == null ? "application/octet-stream" : type, data);
    }

    private static Object validation(Map<String, String> q) {
        String mobile = q.get("mobile");
        if (mobile == null || !mobile.matches("^1[3-9]\\d{9}$")) return obj("status", -1, "msg", "手机号格式错误");
        String msgId = "msg" + (nextMsgId++) + "_" + Integer.toHexString(RANDOM.nextInt());
        smsCodes.put(msgId, new String[]{mobile, String.format("%06d", RANDOM.nextInt(1000000))});
        return obj("status", 1, "msg_id", msgId);
    }

    /** Cancels the account. The token decides whose; "id" is not checked (InformationActivity may send 0). */
    private static Object logout(JsonObject in) {
        User u = user(in);
        if (u == null) return fail("请先登录");
        byToken.remove(u.token);
        byMobileCode.remove(u.mobileCode);
        return ok();
    }

    private static boolean isMember(User u) {
        return u.memberType != 0 && (u.memberTime == null || u.memberTime > System.currentTimeMillis() / 1000);
    }

    /** Price check before a conversion: members go on (1), others are offered the single-use tier (2). */
    private static Object function(JsonObject in) {
        User u = user(in);
        if (u == null) return fail("请先登录");
        if (isMember(u)) return ok();
        return obj("status", 2, "money", SINGLE_USE.money, "level_id", SINGLE_USE.id);
    }

    // ---- VIP and payment: settings (answered to anyone; VipActivity reads channel[0] unchecked) ----

    private static Object vipList(JsonObject in) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Tier t : "2".equals(str(in, "level")) ? LEVEL_2 : LEVEL_1) {
            BigDecimal perDay = new BigDecimal(t.money).divide(BigDecimal.valueOf(t.days), 2, RoundingMode.HALF_UP);
            list.add(obj("id", t.id, "money", t.money, "originalMoney", t.originalMoney, "day_time", t.days,
                    "price", t.days + "天会员", "title", t.title, "avg", "每天仅需" + perDay + "元"));
        }
        return obj("status", 1, "data", list);
    }

    private static Object vipSet() {
        return obj("status", 1, "data", obj("data", obj("is_head", 1)));
    }

    private static Object vipData() {
        return obj("status", 1, "channel", Collections.singletonList(obj(
                "is_pay_wx", 1, "is_pay_ali", 1, "pay_wx", "sand", "pay_ali", "sandH5", "discount", "0.00")));
    }

    private static Object payVersion() {
        return obj("status", 1, "data", obj("pay_version", 1));
    }

    private static Object payChannel() {
        return obj("status", 1, "data", Collections.singletonList(obj("pay_status", "sand")));
    }

    private static Object payConfig() {
        return obj("status", 1, "mer_app_id", "standin-mer-app-id", "openid", "standin-openid",
                "buyer_id", "standin-buyer-id", "wx_app_id", "standin-wx-app-id", "gh_ori_id", "standin-gh-ori-id",
                "path_url", "pages/standin/pay", "miniProgramType", "0", "accsplit_flag", "NO",
                "jump_scheme", "standin://pay", "activity_no", "", "benefit_amount", "", "signKey", SIGN_KEY);
    }

    private static Object payType() {
        return obj("status", 1, "data", obj("pay_type", 1));
    }

    // ---- orders (created, never paid) ----

    private static Tier tier(String levelId) {
        for (List<Tier> l : Arrays.asList(LEVEL_1, LEVEL_2, Collections.singletonList(SINGLE_USE))) {
            for (Tier t : l) if (String.valueOf(t.id).equals(levelId)) return t;
        }
        return null;
    }

    private static String newOrder(Tier t, String payType) {
        String no = "SI" + System.currentTimeMillis() + String.format("%04d", nextOrder++);
        orders.add(no + " " + t.id + " " + t.money + " " + payType);
        return no;
    }

    private static Object payOrder(JsonObject in) {
        if (user(in) == null) return fail("请先登录");
        Tier t = tier(str(in, "level_id"));
        if (t == null) return fail("会员等级不存在");
        String payType = str(in, "pay_type");
        if ("1".equals(payType)) {
            String no = newOrder(t, payType);
            return obj("status", 1, "data", obj("appId", "standin-wx-app-id", "partnerId", "standin-partner",
                    "prepayId", "wx_prepay_" + no, "nonceStr", UUID.randomUUID().toString().replace("-", ""),
                    "timeStamp", String.valueOf(System.currentTimeMillis() / 1000), "packageValue", "Sign=WXPay",
                    "sign", md5(no + SIGN_KEY)));
        }
        if ("2".equals(payType)) {
            String no = newOrder(t, payType);
            return obj("status", 1, "data", "app_id=standin&biz_content=" + enc("{\"out_trade_no\":\"" + no
                    + "\",\"total_amount\":\"" + t.money + "\",\"subject\":\"" + t.title + "\"}")
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&sign=standin");
        }
        return fail("不支持的支付方式");
    }

    private static Object payItem(JsonObject in) {
        if (user(in) == null) return fail("请先登录");
        Tier t = tier(str(in, "level_id"));
        if (t == null) return fail("会员等级不存在");
        String no = newOrder(t, String.valueOf(str(in, "pay_type")));
        long now = System.currentTimeMillis();
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        String ip = str(in, "ip");
        Map<String, Object> data = new TreeMap<>();
        data.put("version", "10");
        data.put("mer_no", "standin-mer-no");
        data.put("mer_key", "standin-mer-key");
        data.put("mer_order_no", no);
        data.put("create_time", f.format(now));
        data.put("expire_time", f.format(now + 30 * 60 * 1000L));
        data.put("order_amt", t.money);
        data.put("notify_url", StandIns.host("api.host", StandIns.DEFAULT_API_HOST) + "api/pay/notify");
        data.put("return_url", "");
        data.put("create_ip", ip == null ? "127.0.0.1" : ip.replace('.', '_'));
        data.put("goods_name", t.title);
        data.put("store_id", "000000");
        data.put("product_code", "02010006");
        data.put("clear_cycle", "3");
        data.put("pay_extra", "{}");
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Object> e : data.entrySet()) s.append(e.getKey()).append('=').append(e.getValue()).append('&');
        data.put("sign", md5(s.append("key=").append(SIGN_KEY).toString()));
        return obj("status", 1, "data", data);
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- results and feedback ----

    private static Object download(JsonObject in) {
        if (user(in) == null) return fail("请先登录");
        String fileKey = str(in, "file_key");
        String name = fileKey == null ? null : ConversionServer.resultName(fileKey);
        if (name == null) return fail("文件不存在或尚未转换完成");
        String url = StandIns.host("sdk.host", StandIns.DEFAULT_SDK_HOST) + "sdk/download?file_key=" + enc(fileKey)
                + "&handle_type=" + enc(ConversionServer.handleType(fileKey));
        return obj("status", 1, "data", obj("oss_url", url, "oss_name", name));
    }

    private static Object feedback(JsonObject in) {
        String content = str(in, "content");
        if (content == null || content.trim().isEmpty()) return fail("内容不能为空");
        feedbacks.add(content);
        return ok();
    }
}
