/*
 * Stand-in for the app's backend (the real server can't be had here): the /api/... calls and the
 * /h5 and /fyb pages, on data held in memory and seeded from stubs/backend-data.json. Backend.java
 * serves it over HTTP and HTTPS.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Answers the app's /api calls and its /h5 and /fyb pages from one JSON store, db, which handlers
 * read and change in place. answer() wraps route(), which picks a handler by path. A handler
 * writes its payload into the data object it is given and returns the envelope's message, or
 * throws Fail to refuse. call() is the test side: it resets the store, reads SMS codes, marks
 * charges paid and marks paths down or garbled. Times are text in yyyy-MM-dd HH:mm:ss form, so
 * sorting them as strings sorts them in time.
 */
class Api implements Backend.Control {

    /** A refusal: the envelope's status (0, -1 or -2) and its message. */
    static class Fail extends Exception {
        /**
         * 0 is a plain refusal. -1 comes from me() when the token matches no user, and -2 from
         * companyOp when the coins fall short.
         */
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Re-read on every reset, so changes made by calls never reach the file.
     */
    private final File dataFile;
    /**
     * Source of SMS codes, tokens and charge ids. It is unseeded, so these differ between runs.
     */
    private final Random random = new Random();
    /**
     * Paths a test marked with call("down"). answer() gives null for them until the next reset.
     */
    private final List<String> down = new ArrayList<String>();
    /** The /api paths that answer a page that is not JSON, until the next reset. */
    final List<String> garbled = new ArrayList<String>();
    /** The /api paths called over plain http since the last reset. */
    final JSONArray cleartext = new JSONArray();
    /**
     * reset() replaces this whole. Between resets, every handler edits it directly through the
     * live lists that all() returns.
     */
    JSONObject db;

    Api(File dataFile) throws IOException {
        this.dataFile = dataFile;
        // Fills db before the first call, so no handler sees it unset.
        reset();
    }

    /** Reads the seed data anew; charges, SMS codes and withdrawals start empty; every path answers again. */
    void reset() throws IOException {
        down.clear();
        garbled.clear();
        cleartext.clear();
        // The seed file is read as UTF-8 text, so the Chinese names in it survive.
        db = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        // These keys are set after parsing, so anything the seed holds under them is dropped.
        db.put("charges", new JSONArray());
        db.put("smsCodes", new JSONObject());
        db.put("exchanges", new JSONArray());
        // Seed score records carry daysAgo and a time of day instead of a full time. They become a
        // spendTime counted back from now, so scoreList's today and this-month filters keep
        // finding them. A record with daysAgo 0 and time "08:00:00" gets today's date, a space,
        // then that time. remove() hands back the time while dropping the key, and the L keeps the
        // millisecond product in long arithmetic.
        for (JSONObject s : all("scores")) {
            Date day = new Date(System.currentTimeMillis() - s.getIntValue("daysAgo") * 86400000L);
            s.put("spendTime", new SimpleDateFormat("yyyy-MM-dd ").format(day) + s.remove("time"));
            s.remove("daysAgo");
        }
    }

    /** The tests' calls, from whichever sandbox copy of Backend (see Backend.start). */
    public synchronized String call(String op, String arg) {
        // After a reset, control falls past the other tests and returns null. The IOException is
        // wrapped because call declares no checked exception.
        if (op.equals("reset")) {
            try {
                reset();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // null when no code is pending for that mobile: either none was sent, or checkCode already
        // used it.
        if (op.equals("sms")) return db.getJSONObject("smsCodes").getString(arg);
        // "true" only for a charge that exists and was unpaid; see markPaid.
        if (op.equals("paid")) return String.valueOf(markPaid(arg));
        if (op.equals("state")) return db.toJSONString();
        // down and garble append without removing duplicates, and a path stays marked until reset.
        // Both return null, as any unknown op does.
        if (op.equals("down")) down.add(arg);
        if (op.equals("garble")) garbled.add(arg);
        if (op.equals("cleartext")) return cleartext.toJSONString();
        return null;
    }

    /** The envelope for one /api call, or null for a path the app never sends, that is down or garbled. */
    JSONObject answer(String path, Map<String, String> p) {
        // Marked paths are checked before routing, so a down or garbled call changes nothing in
        // the store.
        if (down.contains(path) || garbled.contains(path)) return null;
        JSONObject out = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // An empty message still means success with status 1. Only route's null for an unknown
            // path drops the whole envelope.
            String message = route(path, p, data);
            if (message == null) return null;
            out.put("status", 1);
            out.put("message", message);
        } catch (Fail f) {
            out.put("status", f.status);
            out.put("message", f.getMessage());
            // Any payload the handler wrote before throwing is discarded, so a refusal carries no
            // partial data.
            data = new JSONObject();
            // these callers read data even on a refusal
            if (path.equals("/api/user/score_list")) data.put("scoreList", new JSONArray());
            if (path.equals("/api/pingpp/query")) data.put("paymentStatus", 0);
        }
        out.put("data", data);
        return out;
    }

    /**
     * Dispatches on the exact path, with no prefix matching. Inline cases fill d themselves, and
     * the returned string becomes the envelope's message.
     */
    private String route(String path, Map<String, String> p, JSONObject d) throws Fail {
        switch (path) {
            case "/api/common/sms_code": return smsCode(p);
            case "/api/user/register": return register(p, d);
            case "/api/user/login": return login(p, d);
            case "/api/user/reset_password": return resetPassword(p);
            case "/api/user/update": return updateUser(p, d);
            case "/api/user/detail": return userDetail(p, d);
            // Needs a valid token; me() refuses with -1 otherwise.
            case "/api/user/score": d.put("score", me(p).getIntValue("score")); return "获取成功";
            case "/api/user/score_list": return scoreList(p, d);
            case "/api/common/my_invitation": return invitations(p, d);
            case "/api/common/apply_exchange": return applyExchange(p);
            // Every call adds 5 coins and a score record; nothing limits repeats.
            case "/api/common/web_share": addScore(me(p), 5, "分享奖励 +5"); return "分享成功";
            case "/api/pingpp/pay": return pay(p, d);
            case "/api/pingpp/query": return query(p, d);
            // Copies each key of the seed's adv object straight into data instead of nesting it.
            case "/api/common/adv": d.putAll(db.getJSONObject("adv")); return "";
            case "/api/common/banners": d.put("banners", db.getJSONArray("banners")); return "";
            case "/api/common/inner": d.put("inner", db.getJSONArray("inner")); return "";
            case "/api/company/company_list": return companyList(p, d);
            case "/api/company/detail": return companyDetail(p, d);
            case "/api/company/op": return companyOp(p);
            case "/api/manager/detail": return managerDetail(p, d);
            case "/api/common/album": return album(p, d);
            case "/api/common/favorite": return favorite(p, d);
            case "/api/common/test_favorite":
                d.put("isFavorite", isFavorite(viewer(p), "1", p.get("companyId")));
                return "";
            case "/api/comment/topic_list": return topicList(p, d);
            case "/api/comment/topic_detail_app": return topicDetail(p, d);
            case "/api/comment/topic_save": return save(p, d);
            case "/api/comment/reply_save": return replySave(p, d);
            case "/api/comment/comment_list": return commentList(p, d);
            case "/api/comment/comment_detail": return commentDetail(p, d);
            case "/api/comment/op": return commentOp(p);
            case "/api/history/topic_list":
            case "/api/history/reply_list":
            case "/api/history/agree_topic_list":
            case "/api/history/favorite_topic_list": return topicHistory(path, p, d);
            case "/api/history/agree_company_list":
            case "/api/history/favorite_company_list": return companyHistory(path, p, d);
            case "/api/history/favorite_manager_list": return managerHistory(p, d);
            case "/api/history/mix_history": return mixHistory(p, d);
            case "/api/search/company": return searchCompany(p, d);
            case "/api/search/topic": return searchTopic(p, d);
            default: return null;
        }
    }

    // ---- accounts ----

    private String smsCode(Map<String, String> p) throws Fail {
        // type 0 asks for a code to register and type 1 for a code to reset a password. Any other
        // type skips the known-number check.
        String mobile = mobile(p);
        boolean known = userBy("mobile", mobile) != null;
        if ("0".equals(p.get("type")) && known) throw new Fail(0, "该手机号已注册");
        if ("1".equals(p.get("type")) && !known) throw new Fail(0, "该手机号未注册");
        // Six digits with leading zeros, so a draw of 4217 is stored as "004217". A new request
        // replaces any code still pending for that mobile.
        db.getJSONObject("smsCodes").put(mobile, String.format("%06d", random.nextInt(1000000)));
        return "验证码已发送";
    }

    private static String mobile(Map<String, String> p) throws Fail {
        String mobile = p.get("mobile");
        // Accepts exactly eleven digits beginning with 1. A leading +, a country code, spaces or
        // dashes all fail.
        if (mobile == null || !mobile.matches("1\\d{10}")) throw new Fail(0, "请输入正确的手机号");
        return mobile;
    }

    /**
     * The code is single use and is removed only on a match, so a wrong guess leaves it valid.
     * register and resetPassword call this after their other checks, so a request refused for
     * another reason does not spend the code.
     */
    private void checkCode(Map<String, String> p) throws Fail {
        String code = db.getJSONObject("smsCodes").getString(p.get("mobile"));
        if (code == null || !code.equals(p.get("authCode"))) throw new Fail(0, "验证码错误");
        db.getJSONObject("smsCodes").remove(p.get("mobile"));
    }

    private String register(Map<String, String> p, JSONObject d) throws Fail {
        String mobile = mobile(p);
        if (userBy("mobile", mobile) != null) throw new Fail(0, "该手机号已注册");
        if (empty(p.get("password"))) throw new Fail(0, "请输入密码");
        checkCode(p);
        JSONObject u = new JSONObject();
        // Ids come from the nextId counter in db. They are strings and restart from the seed's
        // value after a reset.
        u.put("userId", newId());
        u.put("username", mobile);
        u.put("mobile", mobile);
        u.put("password", p.get("password"));
        // A fresh random token for each account. userJson returns it in the answer, and viewer()
        // matches it against the token parameter.
        u.put("token", "token-" + Long.toHexString(random.nextLong()));
        u.put("avatar", "http://www.service.example/img/avatar.png");
        u.put("signature", "");
        u.put("sex", false);
        u.put("score", 0);
        all("users").add(u);
        // The user is stored before addScore, so the 100-coin reward and its score record land on
        // it and the answer shows score 100.
        addScore(u, 100, "注册奖励 +100");
        d.put("user", userJson(u));
        return "注册成功";
    }

    private String login(Map<String, String> p, JSONObject d) throws Fail {
        // The account may be a username or a mobile; the username match is tried first.
        JSONObject u = userBy("username", p.get("account"));
        if (u == null) u = userBy("mobile", p.get("account"));
        // Passwords are compared ignoring case. A missing password in the request counts as wrong.
        if (u == null || !u.getString("password").equalsIgnoreCase(p.get("password"))) {
            throw new Fail(0, "用户名或密码错误");
        }
        d.put("user", userJson(u));
        return "登录成功";
    }

    private String resetPassword(Map<String, String> p) throws Fail {
        // The mobile is only looked up here, not format-checked as in smsCode and register.
        JSONObject u = userBy("mobile", p.get("mobile"));
        if (u == null) throw new Fail(0, "该手机号未注册");
        if (empty(p.get("password")) || !p.get("password").equals(p.get("passwordConfirmed"))) {
            throw new Fail(0, "两次输入的密码不一致");
        }
        checkCode(p);
        u.put("password", p.get("password"));
        return "密码重置成功";
    }

    private String updateUser(Map<String, String> p, JSONObject d) throws Fail {
        JSONObject u = me(p);
        String name = p.get("name");
        // At least one of name, signature or sex must be present. An empty signature still counts
        // as present and clears the stored one.
        if (name == null && p.get("signature") == null && p.get("sex") == null) throw new Fail(0, "没有要修改的内容");
        if (name != null) {
            JSONObject other = userBy("username", name);
            if (name.trim().isEmpty()) throw new Fail(0, "用户名不能为空");
            // Keeping one's own username is allowed; only a name held by another user is refused.
            if (other != null && other != u) throw new Fail(0, "该用户名已被使用");
            u.put("username", name);
        }
        if (p.get("signature") != null) u.put("signature", p.get("signature"));
        if (p.get("sex") != null) u.put("sex", "1".equals(p.get("sex")));
        d.put("user", userJson(u));
        return "修改成功";
    }

    private String userDetail(Map<String, String> p, JSONObject d) throws Fail {
        // Needs no token: it answers any user's public profile, without score or token.
        JSONObject u = find("users", "userId", p.get("userId"));
        if (u == null) throw new Fail(0, "用户不存在");
        JSONObject j = userBrief(u.getString("userId"));
        j.put("signature", u.getString("signature"));
        j.put("sex", u.getBooleanValue("sex"));
        d.put("user", j);
        return "";
    }

    // ---- coins ----

    private String scoreList(Map<String, String> p, JSONObject d) throws Fail {
        String userId = me(p).getString("userId");
        // type 1: today's records; any other type: this month's before today
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        boolean day = "1".equals(p.get("type"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : all("scores")) {
            String time = s.getString("spendTime");
            // Both tests work on the text of spendTime. The first keeps this month's records.
            // Comparing day with the today-prefix test then picks today's records for type 1 and
            // the rest of the month for any other type. For example, a record from earlier today
            // requested with type 2 fails the second test and is left out.
            if (s.getString("userId").equals(userId) && time.startsWith(today.substring(0, 7)) && day == time.startsWith(today)) {
                rows.add(s);
            }
        }
        sortDesc(rows, "spendTime");
        JSONArray list = new JSONArray();
        // Paging happens after sorting, so page 1 holds the newest records.
        for (JSONObject s : page(rows, p)) {
            JSONObject j = new JSONObject();
            j.put("spendTime", s.get("spendTime"));
            j.put("reason", s.get("reason"));
            j.put("score", s.get("score"));
            list.add(j);
        }
        d.put("scoreList", list);
        return "获取成功";
    }

    private String invitations(Map<String, String> p, JSONObject d) throws Fail {
        String userId = me(p).getString("userId");
        JSONArray list = new JSONArray();
        int sum = 0;
        for (JSONObject i : all("invitations")) {
            if (!i.getString("inviterId").equals(userId)) continue;
            // Only a clone is trimmed, so the stored invitation keeps its inviterId.
            JSONObject j = i.clone();
            j.remove("inviterId");
            list.add(j);
            sum += i.getIntValue("addScore");
        }
        // countScore sums every invitation of the user, and the whole list is answered without
        // paging.
        d.put("countScore", sum);
        d.put("invitationList", list);
        return "获取成功";
    }

    private String applyExchange(Map<String, String> p) throws Fail {
        JSONObject u = me(p);
        // The login password is asked again and compared as in login; a missing one is refused.
        if (!u.getString("password").equalsIgnoreCase(p.get("password"))) throw new Fail(0, "登录密码错误");
        int score = u.getIntValue("score");
        // The whole balance is withdrawn, because the request carries no amount.
        if (score <= 0) throw new Fail(0, "口碑币不足，无法提现");
        JSONObject e = new JSONObject();
        e.put("userId", u.getString("userId"));
        // Bank fields are stored as sent; absent ones are stored as null.
        for (String k : new String[] {"bankName", "cardHolder", "cardNo", "idNo"}) e.put(k, p.get(k));
        e.put("score", score);
        e.put("time", now());
        all("exchanges").add(e);
        // The negative delta brings the balance to 0 and leaves a withdrawal line among the score
        // records.
        addScore(u, -score, "提现 -" + score);
        return "提现申请已提交";
    }

    private String pay(Map<String, String> p, JSONObject d) throws Fail {
        JSONObject u = me(p);
        String channel = p.get("channel");
        if (!"wx".equals(channel) && !"alipay".equals(channel) && !"upacp".equals(channel)) {
            throw new Fail(0, "不支持的支付渠道");
        }
        int cents;
        try {
            // The amount is in yuan and becomes fen by rounding: "12.5" gives 1250. "0.29", which
            // is 28.999998 as a float, still rounds to 29. A missing or unreadable amount becomes
            // 0 and is refused below.
            cents = Math.round(Float.parseFloat(p.get("amount")) * 100);
        } catch (RuntimeException e) {
            cents = 0;
        }
        if (cents <= 0) throw new Fail(0, "充值金额不正确");
        JSONObject charge = new JSONObject();
        // The mask clears the sign bit, so the hex id never comes from a negative long.
        charge.put("id", "ch_" + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        charge.put("object", "charge");
        charge.put("channel", channel);
        charge.put("amount", cents);
        charge.put("currency", "cny");
        charge.put("paid", false);
        charge.put("created", System.currentTimeMillis() / 1000);
        // Only the stored copy gets userId. The charge put in the answer does not carry it, and
        // query uses the stored one to check ownership.
        JSONObject kept = charge.clone();
        kept.put("userId", u.getString("userId"));
        all("charges").add(kept);
        d.put("charge", charge);
        return "";
    }

    private String query(Map<String, String> p, JSONObject d) throws Fail {
        // orderNo is the charge id from pay. Another user's charge is refused as if it did not
        // exist.
        JSONObject c = find("charges", "id", p.get("orderNo"));
        if (c == null || !c.getString("userId").equals(me(p).getString("userId"))) throw new Fail(0, "订单不存在");
        d.put("orderNo", c.getString("id"));
        // Only markPaid sets paid to true.
        d.put("paymentStatus", c.getBooleanValue("paid") ? 1 : 0);
        return c.getBooleanValue("paid") ? "支付成功" : "尚未支付";
    }

    /** A test's own call: the charge is paid, and its user gets 1 coin a fen. */
    boolean markPaid(String chargeId) {
        JSONObject c = find("charges", "id", chargeId);
        // Gives false for an unknown id or an already paid charge, so each charge credits its user
        // once. A charge of 1250 fen credits 1250 coins.
        if (c == null || c.getBooleanValue("paid")) return false;
        c.put("paid", true);
        addScore(find("users", "userId", c.getString("userId")), c.getIntValue("amount"), "充值 +" + c.getIntValue("amount"));
        return true;
    }

    /**
     * Changes the balance and writes a score record stamped now, which scoreList counts as
     * today's. It takes negative deltas and enforces no floor; companyOp and applyExchange check
     * the balance before spending.
     */
    private void addScore(JSONObject u, int delta, String reason) {
        u.put("score", u.getIntValue("score") + delta);
        JSONObject s = new JSONObject();
        s.put("userId", u.getString("userId"));
        s.put("score", delta);
        s.put("reason", reason);
        s.put("spendTime", now());
        all("scores").add(s);
    }

    // ---- companies and managers ----

    private String companyList(Map<String, String> p, JSONObject d) {
        // type "0" lists every company by heat. Any other type lists the companies whose license
        // equals it, by sequence.
        String type = p.get("type");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : all("companies")) {
            // Rows are companyJson outputs, so heat and sequence below read computed fields such
            // as countComment, not the stored company.
            if ("0".equals(type) || c.getString("license").equals(type)) rows.add(companyJson(c));
        }
        if ("0".equals(type)) {
            Collections.sort(rows, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    // Heat descending. Ties keep the store's order because Collections.sort is
                    // stable.
                    return heat(b) - heat(a);
                }
            });
        } else {
            Collections.sort(rows, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    return a.getIntValue("sequence") - b.getIntValue("sequence");
                }
            });
        }
        d.put("companyList", page(rows, p));
        return "";
    }

    /**
     * Sums the four counts: 3 agrees, 1 disagree, 0 protects and 2 comments give 6.
     */
    private static int heat(JSONObject c) {
        return c.getIntValue("countAgree") + c.getIntValue("countDisagree") + c.getIntValue("countProtect")
                + c.getIntValue("countComment");
    }

    private String companyDetail(Map<String, String> p, JSONObject d) throws Fail {
        JSONObject c = find("companies", "companyId", p.get("companyId"));
        if (c == null) throw new Fail(0, "企业不存在");
        JSONObject j = companyJson(c);
        // isFavorite is false without a valid token. The company's managers are listed whole,
        // without paging.
        j.put("isFavorite", isFavorite(viewer(p), "1", c.getString("companyId")));
        j.put("pictureList", c.getJSONArray("pictures"));
        JSONArray managers = new JSONArray();
        for (JSONObject m : all("managers")) {
            if (m.getString("companyId").equals(c.getString("companyId"))) managers.add(managerJson(m));
        }
        j.put("managerList", managers);
        d.put("company", j);
        return "";
    }

    private String companyOp(Map<String, String> p) throws Fail {
        JSONObject u = me(p);
        JSONObject c = find("companies", "companyId", p.get("companyId"));
        if (c == null) throw new Fail(0, "企业不存在");
        String type = p.get("type");
        String[] counts = {"countAgree", "countDisagree", "countProtect"};
        String[] verbs = {"为" + c.getString("name") + "点赞", "踩" + c.getString("name"), "罩" + c.getString("name")};
        int[] costs = {10, 10, 100};
        // types 1, 2 and 3 map to slots 0, 1 and 2 of the three arrays above.
        int t = "1".equals(type) ? 0 : "2".equals(type) ? 1 : "3".equals(type) ? 2 : -1;
        if (t < 0) throw new Fail(0, "操作类型不正确");
        // With 50 coins, a protect at 100 is refused with -2, while an agree at 10 goes through.
        if (u.getIntValue("score") < costs[t]) throw new Fail(-2, "你的口碑币不足" + costs[t] + "个，快去充值吧。");
        // Unlike commentOp, the same user may repeat an op on a company; each time costs coins and
        // raises the count. The op record keeps the request's type, 1 to 3.
        addScore(u, -costs[t], verbs[t] + " -" + costs[t]);
        c.put(counts[t], c.getIntValue(counts[t]) + 1);
        record(u, "company", c.getString("companyId"), t + 1);
        return "操作成功";
    }

    private String managerDetail(Map<String, String> p, JSONObject d) throws Fail {
        JSONObject m = find("managers", "managerId", p.get("managerId"));
        if (m == null) throw new Fail(0, "高管不存在");
        JSONObject j = managerJson(m);
        j.put("countPicture", m.getJSONArray("pictures").size());
        j.put("pictureList", m.getJSONArray("pictures"));
        j.put("isFavorite", isFavorite(viewer(p), "2", m.getString("managerId")));
        d.put("manager", j);
        // Counts every comment on the manager (objectType 2), not one page.
        d.put("countComment", comments("comment", "2", m.getString("managerId")).size());
        return "";
    }

    private String album(Map<String, String> p, JSONObject d) throws Fail {
        // objectType 2 means a manager; any other value, including a missing one, means a company.
        JSONObject owner = "2".equals(p.get("objectType")) ? find("managers", "managerId", p.get("objectId"))
                : find("companies", "companyId", p.get("objectId"));
        if (owner == null) throw new Fail(0, "相册不存在");
        JSONArray pictures = owner.getJSONArray("pictures");
        d.put("pictureList", page(list(pictures), p));
        // The message gives the full picture count, while pictureList holds only the requested
        // page.
        return "共" + pictures.size() + "张图片";
    }

    private String favorite(Map<String, String> p, JSONObject d) throws Fail {
        JSONObject u = me(p);
        String type = p.get("objectType");
        String id = p.get("objectId");
        if (target(type, id) == null) throw new Fail(0, "收藏的对象不存在");
        // A second call on the same object removes the favorite, so the endpoint toggles. The loop
        // returns right after the removal, before the iterator can step over the changed list.
        for (JSONObject f : all("favorites")) {
            if (f.getString("userId").equals(u.getString("userId")) && f.getString("objectType").equals(type)
                    && f.getString("objectId").equals(id)) {
                all("favorites").remove(f);
                d.put("isFavorite", false);
                return "已取消收藏";
            }
        }
        JSONObject f = new JSONObject();
        f.put("userId", u.getString("userId"));
        f.put("objectType", type);
        f.put("objectId", id);
        f.put("time", now());
        all("favorites").add(f);
        d.put("isFavorite", true);
        return "收藏成功";
    }

    private JSONObject target(String objectType, String id) {
        // objectType 1 is a company and 2 a manager. 4 accepts only a topic, so a plain comment or
        // a reply gives null, as does any other type.
        if ("1".equals(objectType)) return find("companies", "companyId", id);
        if ("2".equals(objectType)) return find("managers", "managerId", id);
        JSONObject c = "4".equals(objectType) ? find("comments", "commentId", id) : null;
        return c != null && "topic".equals(c.getString("kind")) ? c : null;
    }

    private boolean isFavorite(JSONObject u, String objectType, String id) {
        if (u == null) return false;
        for (JSONObject f : all("favorites")) {
            if (f.getString("userId").equals(u.getString("userId")) && f.getString("objectType").equals(objectType)
                    && f.getString("objectId").equals(id)) return true;
        }
        return false;
    }

    // ---- topics, comments and replies ----

    private String topicList(Map<String, String> p, JSONObject d) {
        final String order = p.get("order");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : all("comments")) {
            // order 2 is the home feed over every board; the others list one board (-1 is the chat board)
            if ("topic".equals(c.getString("kind")) && ("2".equals(order) || c.getString("objectId").equals(p.get("companyId")))) {
                rows.add(c);
            }
        }
        // Sorts newest first. The stable sort below then orders by pinning and popularity, so rows
        // that tie there stay newest first.
        sortDesc(rows, "commentTime");
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                // Order 2 puts home-pinned topics first; other orders put board-pinned ones first.
                // Order 1 then ranks by agrees plus replies, so a topic with 3 agrees and 2
                // replies (5) comes before one with 4 agrees and none (4).
                if ("2".equals(order)) return Boolean.compare(b.getBooleanValue("isHomeTop"), a.getBooleanValue("isHomeTop"));
                int top = Boolean.compare(b.getBooleanValue("isTop"), a.getBooleanValue("isTop"));
                if (top != 0 || !"1".equals(order)) return top;
                return b.getIntValue("countAgree") + replies(b).size() - a.getIntValue("countAgree") - replies(a).size();
            }
        });
        // topics() builds each entry with topicJson; null adds no extra field.
        d.put("topicList", topics(page(rows, p), null));
        return "";
    }

    private String topicDetail(Map<String, String> p, JSONObject d) throws Fail {
        JSONObject t = find("comments", "commentId", p.get("topicId"));
        if (t == null || !"topic".equals(t.getString("kind"))) throw new Fail(0, "帖子不存在");
        JSONObject j = topicJson(t);
        j.put("isFavorite", isFavorite(viewer(p), "4", t.getString("commentId")));
        d.put("topic", j);
        // pull-up sends the last reply it holds: go on after it; else page by pageNo
        List<JSONObject> rows = replies(t);
        // Replies are newest first, so going on after the last held reply yields older ones. If
        // lastCommentId matches none, from stays -1 and pageNo paging is used.
        int from = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getString("commentId").equals(p.get("lastCommentId"))) from = i + 1;
        }
        int size = number(p.get("pageSize"), 10);
        JSONArray list = new JSONArray();
        // When the held reply is the oldest, from equals the size and the sublist is empty.
        for (JSONObject r : from < 0 ? page(rows, p) : rows.subList(from, Math.min(rows.size(), from + size))) {
            list.add(replyJson(r, t));
        }
        d.put("replyList", list);
        return "";
    }

    /** topic_save: with a title it opens a topic on a board, without one it comments on a company or manager. */
    private String save(Map<String, String> p, JSONObject d) throws Fail {
        JSONObject u = me(p);
        String type = p.get("objectType");
        String id = p.get("objectId");
        boolean topic = p.get("title") != null;
        // A title that is present but blank is refused; an absent title makes the post a comment.
        if (topic && p.get("title").trim().isEmpty()) throw new Fail(0, "标题不能为空");
        if (empty(p.get("content"))) throw new Fail(0, "内容不能为空");
        // A topic must be on objectType 1, either the chat board -1 or an existing company. A
        // comment must be on an existing company (1) or manager (2).
        boolean known = topic ? "1".equals(type) && ("-1".equals(id) || target(type, id) != null)
                : ("1".equals(type) || "2".equals(type)) && target(type, id) != null;
        if (!known) throw new Fail(0, "评论的对象不存在");
        JSONObject c = comment(u, p.get("content"));
        c.put("kind", topic ? "topic" : "comment");
        c.put("objectType", type);
        c.put("objectId", id);
        if (topic) c.put("title", p.get("title"));
        all("comments").add(c);
        d.put("commentId", c.getString("commentId"));
        return "发表成功";
    }

    private String replySave(Map<String, String> p, JSONObject d) throws Fail {
        JSONObject u = me(p);
        JSONObject parent = find("comments", "commentId", p.get("parentId"));
        // Replies carry no kind, so a reply cannot be a parent: only a topic or a comment can.
        if (parent == null || parent.getString("kind") == null) throw new Fail(0, "回复的内容不存在");
        if (empty(p.get("content"))) throw new Fail(0, "回复内容不能为空");
        // An empty or missing replyId means the reply answers the parent itself, and it is stored
        // as "0".
        String replyId = empty(p.get("replyId")) ? "0" : p.get("replyId");
        JSONObject floor = find("comments", "commentId", replyId);
        // Any other replyId must name a reply to the same parent; a floor under another topic is
        // refused.
        if (!"0".equals(replyId) && (floor == null || !parent.getString("commentId").equals(floor.getString("parentId")))) {
            throw new Fail(0, "回复的楼层不存在");
        }
        JSONObject r = comment(u, p.get("content"));
        r.put("parentId", parent.getString("commentId"));
        r.put("replyId", replyId);
        all("comments").add(r);
        // Each reply earns 5 coins, with no limit.
        addScore(u, 5, "回复奖励 +5");
        d.put("reply", replyJson(r, parent));
        return "回复成功";
    }

    private String commentList(Map<String, String> p, JSONObject d) {
        List<JSONObject> rows = comments("comment", p.get("objectType"), p.get("objectId"));
        JSONArray list = new JSONArray();
        for (JSONObject c : page(rows, p)) list.add(commentJson(c));
        // count is the total before paging.
        d.put("count", rows.size());
        d.put("commentList", list);
        return "";
    }

    private String commentDetail(Map<String, String> p, JSONObject d) throws Fail {
        JSONObject c = find("comments", "commentId", p.get("commentId"));
        if (c == null || !"comment".equals(c.getString("kind"))) throw new Fail(0, "评论不存在");
        d.put("comment", commentJson(c));
        JSONArray list = new JSONArray();
        // Replies here are plain commentJson entries, without the floor fields that replyJson
        // adds.
        for (JSONObject r : page(replies(c), p)) list.add(commentJson(r));
        d.put("replyList", list);
        return "";
    }

    private String commentOp(Map<String, String> p) throws Fail {
        JSONObject u = me(p);
        JSONObject c = find("comments", "commentId", p.get("commentId"));
        if (c == null) throw new Fail(0, "内容不存在");
        String type = p.get("type");
        if (!"0".equals(type) && !"1".equals(type)) throw new Fail(0, "操作类型不正确");
        int t = Integer.parseInt(type);
        // Each user may agree once and disagree once per item; repeating the same type is refused.
        // Unlike companyOp, this costs no coins, and the op record keeps type 0 or 1.
        if (op(u.getString("userId"), "comment", c.getString("commentId"), t) != null) {
            throw new Fail(0, t == 0 ? "你已经赞过了" : "你已经踩过了");
        }
        String count = t == 0 ? "countAgree" : "countDisagree";
        c.put(count, c.getIntValue(count) + 1);
        record(u, "comment", c.getString("commentId"), t);
        return t == 0 ? "点赞成功" : "踩成功";
    }

    /**
     * Counts are left out, and getIntValue reads them back as 0. The caller sets kind for topics
     * and comments and leaves it unset for replies.
     */
    private JSONObject comment(JSONObject u, String content) {
        JSONObject c = new JSONObject();
        c.put("commentId", newId());
        c.put("userId", u.getString("userId"));
        c.put("content", content);
        c.put("commentTime", now());
        return c;
    }

    /** Top-level items of a kind on one company (objectType 1) or manager (2), newest first. */
    private List<JSONObject> comments(String kind, String objectType, String objectId) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : all("comments")) {
            // Replies have no kind, so they never match here.
            if (kind.equals(c.getString("kind")) && c.getString("objectType").equals(objectType)
                    && c.getString("objectId").equals(objectId)) rows.add(c);
        }
        sortDesc(rows, "commentTime");
        return rows;
    }

    /** Replies to a topic or comment, newest first. */
    private List<JSONObject> replies(JSONObject parent) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : all("comments")) {
            if (parent.getString("commentId").equals(c.getString("parentId"))) rows.add(c);
        }
        sortDesc(rows, "commentTime");
        return rows;
    }

    // ---- a user's history ----

    private String topicHistory(String path, Map<String, String> p, JSONObject d) {
        // Without userId the token holder's id is used. With neither, "" matches no one.
        String userId = userParam(p);
        List<JSONObject> rows = new ArrayList<>();
        List<String> times = new ArrayList<>();
        for (JSONObject c : all("comments")) {
            if (!"topic".equals(c.getString("kind"))) continue;
            String time = null;
            // Each list takes a different time per topic: the topic's own time for topic_list, the
            // user's latest reply for reply_list, the agree op's time for agree_topic_list, and
            // otherwise the favorite's time. A topic with no such time is left out.
            if (path.endsWith("/history/topic_list")) {
                if (c.getString("userId").equals(userId)) time = c.getString("commentTime");
            } else if (path.endsWith("/reply_list")) {
                for (JSONObject r : replies(c)) {
                    // max() compares the time text, which sorts as the times do.
                    if (r.getString("userId").equals(userId)) time = max(time, r.getString("commentTime"));
                }
            } else if (path.endsWith("/agree_topic_list")) {
                JSONObject op = op(userId, "comment", c.getString("commentId"), 0);
                if (op != null) time = op.getString("lastOpTime");
            } else {
                JSONObject f = favoriteOf(userId, "4", c.getString("commentId"));
                if (f != null) time = f.getString("time");
            }
            if (time != null) {
                // A clone carries lastOpTime, so the stored topic is not changed.
                JSONObject j = c.clone();
                j.put("lastOpTime", time);
                rows.add(j);
            }
        }
        sortDesc(rows, "lastOpTime");
        d.put("count", rows.size());
        d.put("topicList", topics(page(rows, p), "lastOpTime"));
        return "";
    }

    private String companyHistory(String path, Map<String, String> p, JSONObject d) {
        String userId = userParam(p);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : all("companies")) {
            String id = c.getString("companyId");
            // agree_company_list reads op type 1 (agree). The favorite list reads favorites of
            // objectType 1.
            JSONObject op = path.endsWith("/agree_company_list") ? op(userId, "company", id, 1) : favoriteOf(userId, "1", id);
            if (op == null) continue;
            JSONObject j = companyJson(c);
            // Op records keep lastOpTime and favorites keep time; either one becomes lastOpTime.
            j.put("lastOpTime", op.containsKey("lastOpTime") ? op.get("lastOpTime") : op.get("time"));
            rows.add(j);
        }
        sortDesc(rows, "lastOpTime");
        d.put("count", rows.size());
        d.put("companyList", page(rows, p));
        return "";
    }

    private String managerHistory(Map<String, String> p, JSONObject d) {
        String userId = userParam(p);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : all("managers")) {
            JSONObject f = favoriteOf(userId, "2", m.getString("managerId"));
            if (f == null) continue;
            JSONObject j = managerJson(m);
            j.put("lastOpTime", f.get("time"));
            rows.add(j);
        }
        sortDesc(rows, "lastOpTime");
        d.put("count", rows.size());
        d.put("managerList", page(rows, p));
        return "";
    }

    /** What a user agreed with (type 0), stepped on (1) or covered (2): companies and topics. */
    private String mixHistory(Map<String, String> p, JSONObject d) {
        String userId = userParam(p);
        int type = number(p.get("type"), 0);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject op : all("ops")) {
            if (!op.getString("userId").equals(userId)) continue;
            JSONObject row = null;
            // Company ops store types 1 to 3 and comment ops store 0 and 1, so the request type is
            // shifted by one for companies. That means type 2 can match only companies.
            if ("company".equals(op.getString("target")) && op.getIntValue("type") == type + 1) {
                row = companyJson(find("companies", "companyId", op.getString("objectId")));
                row.put("historyType", 1);
            } else if ("comment".equals(op.getString("target")) && op.getIntValue("type") == type) {
                JSONObject c = find("comments", "commentId", op.getString("objectId"));
                // Ops on plain comments are skipped; only topics appear.
                if (!"topic".equals(c.getString("kind"))) continue;
                row = topicJson(c);
                row.put("historyType", 4);
            }
            if (row == null) continue;
            row.put("lastOpTime", op.get("lastOpTime"));
            // countOp is how many times the user did the op, as counted by record().
            row.put("countOp", op.getIntValue("count"));
            rows.add(row);
        }
        sortDesc(rows, "lastOpTime");
        d.put("historyList", page(rows, p));
        return "";
    }

    private JSONObject favoriteOf(String userId, String objectType, String id) {
        for (JSONObject f : all("favorites")) {
            if (f.getString("userId").equals(userId) && f.getString("objectType").equals(objectType)
                    && f.getString("objectId").equals(id)) return f;
        }
        return null;
    }

    private JSONObject op(String userId, String target, String id, int type) {
        for (JSONObject op : all("ops")) {
            if (op.getString("userId").equals(userId) && op.getString("target").equals(target)
                    && op.getString("objectId").equals(id) && op.getIntValue("type") == type) return op;
        }
        return null;
    }

    /** Counts one more operation of a user on a company (type 1 agree, 2 disagree, 3 protect) or a comment (0, 1). */
    private void record(JSONObject u, String target, String id, int type) {
        JSONObject op = op(u.getString("userId"), target, id, type);
        // There is one record per user, target, object and type; a repeat only bumps count and
        // lastOpTime.
        if (op == null) {
            op = new JSONObject();
            op.put("userId", u.getString("userId"));
            op.put("target", target);
            op.put("objectId", id);
            op.put("type", type);
            all("ops").add(op);
        }
        op.put("count", op.getIntValue("count") + 1);
        op.put("lastOpTime", now());
    }

    // ---- search ----

    private String searchCompany(Map<String, String> p, JSONObject d) throws Fail {
        String key = keyword(p);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : all("companies")) {
            // Matches the keyword as a substring of the name or the legal person, ignoring case.
            if (contains(c.getString("name"), key) || contains(c.getString("legalPerson"), key)) rows.add(companyJson(c));
        }
        // Results are ordered by sequence, the rank by agrees that companyJson computes.
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.getIntValue("sequence") - b.getIntValue("sequence");
            }
        });
        d.put("companyList", page(rows, p));
        return "";
    }

    private String searchTopic(Map<String, String> p, JSONObject d) throws Fail {
        String key = keyword(p);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : all("comments")) {
            // Searches title or content; a topic with neither never matches.
            if ("topic".equals(c.getString("kind")) && (contains(c.getString("title"), key) || contains(c.getString("content"), key))) {
                rows.add(c);
            }
        }
        sortDesc(rows, "commentTime");
        d.put("topicList", topics(page(rows, p), null));
        return "";
    }

    private static String keyword(Map<String, String> p) throws Fail {
        String key = p.get("keyword");
        if (empty(key) || key.trim().isEmpty()) throw new Fail(0, "请输入搜索关键字");
        // "美佳 " becomes "美佳". A blank keyword is refused with status 0.
        return key.trim().toLowerCase();
    }

    private static boolean contains(String text, String key) {
        return text != null && text.toLowerCase().contains(key);
    }

    // ---- pages ----

    /** The HTML of a /h5 or /fyb page, or null. */
    String page(String path) {
        // id is the last path segment, so /h5/share_company/7 gives "7".
        String[] part = path.split("/");
        String id = part[part.length - 1];
        if (path.equals("/fyb/guide")) {
            // The share link joins title, text, page URL and image URL with &. The texts are
            // form-encoded, so an & or a space inside them cannot split the link.
            String share = "share:" + encode("直销口碑活动") + "&" + encode("分享活动页面得口碑币")
                    + "&http://www.appservice.example/fyb/guide&http://www.service.example/img/share.png";
            // The script's setToken keeps the token in the page, and setPlatform does nothing.
            return html("活动", "<p id=\"who\">口碑币活动</p><p><a href=\"login:\">登录</a> <a href=\"goback:\">返回</a>"
                    + " <a href=\"msg:" + encode("每分享一次活动页面得5个口碑币") + "\">活动规则</a>"
                    + " <a href=\"" + share + "\">分享</a>"
                    + " <a href=\"score:" + encode("口碑币不够了？快去充值吧") + "\">充值</a>"
                    + " <a href=\"exit:\">退出</a></p>"
                    + "<script>var token = '';function setToken(t) {token = t;}function setPlatform(p) {}</script>");
        }
        if (path.equals("/h5/agreement")) return html("用户协议", "<p>使用本应用即表示你同意遵守本协议。</p>");
        if (path.equals("/h5/about_us")) return html("关于我们", "<p>直销口碑：企业口碑排行。</p>");
        if (path.equals("/h5/howto_score")) {
            return html("口碑币攻略", "<p>注册送100口碑币，回复得5口碑币，邀请好友得100口碑币，也可以充值。</p>");
        }
        JSONObject o = null;
        // Company pages and company-topic pages both look up the company. An unknown path or id
        // gives null.
        if (path.startsWith("/h5/share_company/") || path.startsWith("/h5/share_company_topics/")) {
            o = find("companies", "companyId", id);
        } else if (path.startsWith("/h5/share_manager/")) {
            o = find("managers", "managerId", id);
        } else if (path.startsWith("/h5/share_topic/")) {
            o = find("comments", "commentId", id);
        } else if (path.startsWith("/h5/invite/")) {
            o = find("users", "userId", id);
        }
        if (o == null) return null;
        // Uses name for companies, realName for managers (checked before title, which managers
        // also have), title for topics, and otherwise username.
        String name = o.containsKey("name") ? o.getString("name") : o.containsKey("realName") ? o.getString("realName")
                : o.containsKey("title") ? o.getString("title") : o.getString("username");
        return html(name, "<p>" + name + "</p><p>下载直销口碑app，马上获得100个口碑币。</p>");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    // ---- the shapes the callers parse ----

    private JSONObject userJson(JSONObject u) {
        // The full user, with token and score, is built only for register, login and update, which
        // answer about the caller's own account.
        JSONObject j = userBrief(u.getString("userId"));
        j.put("score", u.getIntValue("score"));
        j.put("signature", u.getString("signature"));
        j.put("token", u.getString("token"));
        j.put("sex", u.getBooleanValue("sex"));
        return j;
    }

    private JSONObject userBrief(String userId) {
        JSONObject u = find("users", "userId", userId);
        JSONObject j = new JSONObject();
        j.put("userId", userId);
        j.put("username", u.getString("username"));
        j.put("avatar", u.getString("avatar"));
        return j;
    }

    private JSONObject companyJson(JSONObject c) {
        JSONObject j = new JSONObject();
        for (String k : new String[] {"companyId", "name", "logo", "logoSmall", "registeredCapital", "registeredTime",
                "legalPerson", "introduction", "countAgree", "countDisagree", "countProtect"}) {
            j.put(k, c.get(k));
        }
        String id = c.getString("companyId");
        // countComment counts comments on the company; countReply counts the topics on its board
        // (objectType 1), not replies.
        j.put("countComment", comments("comment", "1", id).size());
        j.put("countReply", comments("topic", "1", id).size());
        j.put("countPicture", c.getJSONArray("pictures").size());
        int agree = c.getIntValue("countAgree");
        int votes = agree + c.getIntValue("countDisagree");
        // The agree share as a percent with one decimal. 2 agrees and 1 disagree give
        // round(666.67) = 667, then 66.7, sent as "66.7". An even split gives "50.0", and no votes
        // gives "0".
        j.put("rank", votes == 0 ? "0" : String.valueOf(Math.round(agree * 1000.0 / votes) / 10.0));
        // Ranks by agrees: 1 plus each company with more agrees, or with equal agrees and a
        // smaller numeric id. With agrees 5 (id 2), 5 (id 1) and 3, company 2 gets sequence 2. Ids
        // must be numeric text for parseLong.
        int sequence = 1;
        for (JSONObject o : all("companies")) {
            int other = o.getIntValue("countAgree");
            if (other > agree || other == agree && Long.parseLong(o.getString("companyId")) < Long.parseLong(id)) sequence++;
        }
        j.put("sequence", sequence);
        return j;
    }

    private static JSONObject managerJson(JSONObject m) {
        JSONObject j = new JSONObject();
        // Only these keys go out; managerDetail adds the pictures.
        for (String k : new String[] {"managerId", "companyId", "realName", "avatar", "title", "introduction", "logTime", "editorId"}) {
            j.put(k, m.get(k));
        }
        return j;
    }

    private JSONObject topicJson(JSONObject c) {
        JSONObject j = commentJson(c);
        j.put("title", c.getString("title"));
        j.put("objectId", c.getString("objectId"));
        j.put("objectType", c.getString("objectType"));
        // Flags missing from the store go out as false, and a topic without pictures gets an empty
        // list.
        for (String k : new String[] {"isHot", "isElite", "isTop", "isHomeTop"}) j.put(k, c.getBooleanValue(k));
        j.put("pictureList", c.containsKey("pictures") ? c.getJSONArray("pictures") : new JSONArray());
        return j;
    }

    private JSONArray topics(List<JSONObject> rows, String extra) {
        JSONArray list = new JSONArray();
        for (JSONObject c : rows) {
            JSONObject j = topicJson(c);
            // The extra field, lastOpTime in the history lists, is copied from the row; there the
            // row is a clone that carries it.
            if (extra != null) j.put(extra, c.get(extra));
            list.add(j);
        }
        return list;
    }

    private JSONObject commentJson(JSONObject c) {
        JSONObject j = new JSONObject();
        j.put("commentId", c.getString("commentId"));
        j.put("content", c.getString("content"));
        j.put("commentTime", c.getString("commentTime"));
        j.put("countAgree", c.getIntValue("countAgree"));
        j.put("countDisagree", c.getIntValue("countDisagree"));
        // countReply is counted afresh on every call by scanning all comments.
        j.put("countReply", replies(c).size());
        j.put("userId", c.getString("userId"));
        j.put("user", userBrief(c.getString("userId")));
        return j;
    }

    /** A reply as a topic's floor: parent is "" or the floor it answers. */
    private JSONObject replyJson(JSONObject r, JSONObject topic) {
        JSONObject j = commentJson(r);
        j.put("title", "");
        j.put("objectId", topic.getString("objectId"));
        j.put("objectType", topic.getString("objectType"));
        j.put("replyId", r.getString("replyId"));
        j.put("isHot", false);
        j.put("isElite", false);
        // isMaster marks a floor written by the topic's own author.
        j.put("isMaster", r.getString("userId").equals(topic.getString("userId")));
        // When no stored comment has the replyId, parent is "" instead of an object.
        JSONObject answered = find("comments", "commentId", r.getString("replyId"));
        if (answered == null) {
            j.put("parent", "");
        } else {
            JSONObject parent = new JSONObject();
            parent.put("content", answered.getString("content"));
            parent.put("user", userBrief(answered.getString("userId")));
            j.put("parent", parent);
        }
        return j;
    }

    // ---- helpers ----

    /** The user whose token the call carries, or -1. */
    private JSONObject me(Map<String, String> p) throws Fail {
        // viewer() gives null for a missing or empty token and for one that no user holds.
        JSONObject u = viewer(p);
        if (u == null) throw new Fail(-1, "请先登录");
        return u;
    }

    private JSONObject viewer(Map<String, String> p) {
        return empty(p.get("token")) ? null : find("users", "token", p.get("token"));
    }

    private String userParam(Map<String, String> p) {
        JSONObject u = viewer(p);
        // An explicit userId wins over the token's user; with neither, the result is "", which
        // matches no record.
        return !empty(p.get("userId")) ? p.get("userId") : u == null ? "" : u.getString("userId");
    }

    JSONObject userBy(String field, String value) {
        return find("users", field, value);
    }

    /**
     * Returns the first match only, and a null value finds nothing. Fields are compared by their
     * text form, so a number stored in the seed matches its digits.
     */
    JSONObject find(String key, String field, String value) {
        if (value == null) return null;
        for (JSONObject o : all(key)) {
            if (value.equals(o.getString(field))) return o;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    List<JSONObject> all(String key) {
        // The cast hands back the store's own list, not a copy, so a handler's add and remove
        // change db directly.
        return list(db.getJSONArray(key));
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> list(JSONArray array) {
        return (List<JSONObject>) (List<?>) array;
    }

    /** Rows of page pageNo (from 1; 0 counts as 1) of size pageSize. */
    private static List<JSONObject> page(List<JSONObject> rows, Map<String, String> p) {
        int size = number(p.get("pageSize"), 10);
        // pageNo 3 with pageSize 10 starts at row 20, so 25 rows give rows 20 to 24. A missing,
        // unreadable or zero pageNo means 1, and a page past the end is empty. The result is a
        // view backed by rows.
        int from = (Math.max(number(p.get("pageNo"), 1), 1) - 1) * size;
        return from >= rows.size() ? new ArrayList<JSONObject>() : rows.subList(from, Math.min(rows.size(), from + size));
    }

    /** Newest first by a time field, then by the larger id. */
    private static void sortDesc(List<JSONObject> rows, final String field) {
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                // String.valueOf turns a missing field into "null" instead of failing, so rows
                // without commentId, such as companies, tie on the second compare.
                int c = String.valueOf(b.getString(field)).compareTo(String.valueOf(a.getString(field)));
                return c != 0 ? c : String.valueOf(b.getString("commentId")).compareTo(String.valueOf(a.getString("commentId")));
            }
        });
    }

    private static String max(String a, String b) {
        // A null a yields b; otherwise the later of the two time texts wins.
        return a == null || b.compareTo(a) > 0 ? b : a;
    }

    private static int number(String s, int fallback) {
        try {
            // A null, blank or non-numeric value, including a decimal such as "2.5", gives the
            // fallback. Surrounding spaces are trimmed first, so " 3" gives 3.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private String newId() {
        // A missing nextId reads as 0.
        int id = db.getIntValue("nextId");
        db.put("nextId", id + 1);
        return String.valueOf(id);
    }

    private static String now() {
        // Local time to the second. This text form sorts as the times do, which sortDesc and max
        // rely on.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
