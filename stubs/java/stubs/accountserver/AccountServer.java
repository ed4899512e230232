package stubs.accountserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the account server (UC, under {@code <base>/v0.93/}), on 127.0.0.1: the account client's
 * UCBaseUrl points at it. It answers from what it holds in memory: users (password hashes as the client
 * sends them), SMS codes (each one printed, as a text to the phone would be), tokens with MAC keys, third-party
 * bindings, organisations with their nodes and roles. A signed request carries
 * {@code Authorization: MAC id="token",nonce="millis:random",mac="..."}, checked against the token's key,
 * the method, path and host; its time may be off the server's by five minutes at most. Errors are
 * {code, message, request_id, host_id, server_time}. A password reset ends the account's sign-ins. Every
 * request is kept in {@link #requests}.
 * It also stands in for WeChat's sign-in service (under {@code <base>/sns/}, WeiXinBaseUrl in the settings):
 * a code the WeChat app was granted (grantWeChatCode) is exchanged once for an access token of the app and
 * the WeChat user, which is checked, refreshed and answers the user's info; WeChat's answers are
 * {errcode, errmsg} when they fail.
 * Run: java stubs.accountserver.AccountServer [port] (accounts are then made through registration).
 */
public class AccountServer {

    private static final long TIME_WINDOW = 5 * 60 * 1000;
    private static final Pattern MAC_HEADER = Pattern.compile("MAC id=\"([^\"]*)\",nonce=\"([^\"]*)\",mac=\"([^\"]*)\"");

    /** "METHOD path?query", one a request. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    private final HttpServer server;
    private final long tokenSeconds;
    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Map<String, Object>> users = new TreeMap<Long, Map<String, Object>>();
    private final Map<Long, String> passwords = new HashMap<Long, String>();
    private final Map<Long, List<Map<String, Object>>> roles = new HashMap<Long, List<Map<String, Object>>>();
    private final Map<String, Long> thirdBindings = new HashMap<String, Long>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, Token> tokens = new HashMap<String, Token>();
    private final Map<Long, Map<String, Object>> orgs = new TreeMap<Long, Map<String, Object>>();
    private final Map<Long, Map<String, Object>> nodes = new TreeMap<Long, Map<String, Object>>();
    /** WeChat's sign-in: granted codes (app id, open id), access tokens and the users' names by open id. */
    private final Map<String, String[]> weChatCodes = new HashMap<String, String[]>();
    private final Map<String, WeChatToken> weChatTokens = new HashMap<String, WeChatToken>();
    private final Map<String, String> weChatNames = new HashMap<String, String>();
    private long nextId = 1000;
    private long tick;

    private static class Token {
        long uid;
        String accessToken;
        String refreshToken;
        String macKey;
        long expiresAt;
    }

    private static class WeChatToken {
        String appId;
        String openId;
        String refreshToken;
        long expiresAt;
    }

    /** An answer that is an error. */
    private static class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * @param port 0 for any free port
     * @param tokenSeconds how long an access token lasts
     */
    public AccountServer(int port, long tokenSeconds) throws IOException {
        this.tokenSeconds = tokenSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an account; the password as the client sends it (its salted hash). */
    public synchronized long addUser(String userName, String passwordHash, String nickName) {
        long uid = ++nextId;
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("user_id", uid);
        user.put("user_name", userName);
        user.put("nick_name", nickName);
        user.put("realm_exinfo", new LinkedHashMap<String, Object>());
        user.put("org_exinfo", new LinkedHashMap<String, Object>());
        user.put("update_time", ++tick);
        users.put(uid, user);
        passwords.put(uid, passwordHash);
        return uid;
    }

    public synchronized void addRole(long uid, String realm, String roleName) {
        Map<String, Object> role = new LinkedHashMap<String, Object>();
        role.put("role_id", ++nextId);
        role.put("role_name", roleName);
        role.put("realm", realm);
        roles.computeIfAbsent(uid, k -> new ArrayList<Map<String, Object>>()).add(role);
    }

    public synchronized long addOrg(String orgName) {
        long orgId = ++nextId;
        Map<String, Object> org = new LinkedHashMap<String, Object>();
        org.put("org_id", orgId);
        org.put("org_name", orgName);
        orgs.put(orgId, org);
        return orgId;
    }

    /** A node of the organisation under parentId (0 for the top). */
    public synchronized long addNode(long orgId, long parentId, String nodeName) {
        long nodeId = ++nextId;
        Map<String, Object> node = new LinkedHashMap<String, Object>();
        node.put("node_id", nodeId);
        node.put("node_name", nodeName);
        node.put("org_id", orgId);
        node.put("parent_id", parentId);
        node.put("update_time", ++tick);
        nodes.put(nodeId, node);
        return nodeId;
    }

    /** Puts the user into an organisation's node (0 for none), with the real name the organisation knows. */
    @SuppressWarnings("unchecked")
    public synchronized void placeUser(long uid, long orgId, long nodeId, String realName) {
        Map<String, Object> orgExInfo = (Map<String, Object>) users.get(uid).get("org_exinfo");
        orgExInfo.put("org_id", orgId);
        orgExInfo.put("org_name", orgs.get(orgId).get("org_name"));
        orgExInfo.put("node_id", nodeId);
        orgExInfo.put("real_name", realName);
        users.get(uid).put("update_time", ++tick);
    }

    /** The last SMS code sent to a phone. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /**
     * What WeChat does when its user lets the app sign in: a code for the app and the user's WeChat
     * account, good for one exchange. The user's open id is the same for each code of the app and account.
     */
    public synchronized String grantWeChatCode(String appId, String account) {
        String openId = "o" + UUID.nameUUIDFromBytes((appId + ":" + account).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        weChatNames.put(openId, account);
        String code = UUID.randomUUID().toString().replace("-", "");
        weChatCodes.put(code, new String[] {appId, openId});
        return code;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String pathAndQuery = rawPath + (rawQuery == null ? "" : "?" + rawQuery);
        requests.add(method + " " + pathAndQuery);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] reply;
        try {
            // the first segment is UC's version (v0.93) or WeChat's sns
            String path = rawPath.replaceFirst("^/[^/]+/", "");
            Map<String, String> query = query(rawQuery);
            Object answer;
            if (rawPath.startsWith("/sns/")) {
                answer = weChat(path, query);
            } else {
                answer = route(method, path, query, pathAndQuery, exchange, body);
            }
            reply = json.writeValueAsBytes(answer);
        } catch (Failure f) {
            status = f.status;
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("code", f.code);
            error.put("message", f.getMessage());
            error.put("request_id", UUID.randomUUID().toString());
            error.put("host_id", "127.0.0.1");
            error.put("server_time", time(System.currentTimeMillis()));
            reply = json.writeValueAsBytes(error);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    @SuppressWarnings("unchecked")
    private Object route(String method, String path, Map<String, String> query, String pathAndQuery,
                         HttpExchange exchange, byte[] body) throws Failure, IOException {
        String[] p = path.split("/");
        Map<String, Object> in = body.length > 0 && body[0] == '{' ? json.readValue(body, Map.class) : new HashMap<String, Object>();
        String key = method + " " + path.replaceAll("\\b\\d+\\b", "#").replaceFirst("^tokens/[^/]+", "tokens/*");
        switch (key) {
            case "POST tokens":
                return login(in);
            case "POST third_tokens":
                return thirdLogin(in);
            case "DELETE tokens/*":
                return revoke(p[1]);
            case "POST tokens/*/actions/valid":
                return validate(p[1], in);
            case "POST tokens/*/actions/refresh":
                return refresh(p[1]);
            case "GET server/time":
                return map("server_time", time(System.currentTimeMillis()));
            case "POST smses":
                return sendSms(in);
            case "POST users":
                return register(in);
            case "PUT users/password/actions/reset": {
                // a reset password ends every sign-in of the account
                long uid = uidOfMobile((String) in.get("mobile"), true);
                passwords.put(uid, checkCode(in, "mobile", in.get("new_password")));
                tokens.values().removeIf(token -> token.uid == uid);
                return map();
            }
            default:
                break;
        }
        long uid = signedIn(method, pathAndQuery, exchange);
        switch (key) {
            case "GET users/#":
                return userOf(Long.parseLong(p[1]), query.get("realm"));
            case "GET users/#/roles": {
                List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> role : roles.getOrDefault(Long.parseLong(p[1]), new ArrayList<Map<String, Object>>())) {
                    if (role.get("realm").equals(query.get("realm"))) {
                        items.add(role);
                    }
                }
                return map("items", items);
            }
            case "PATCH users/#":
                return patchUser(own(uid, p[1]), in);
            case "PUT users/#/mobile":
                users.get(own(uid, p[1])).put("mobile", checkCode(in, "new_mobile", in.get("new_mobile")));
                return map();
            case "PUT users/#/password/actions/modify":
                if (!passwords.get(own(uid, p[1])).equals(in.get("old_password"))) {
                    throw new Failure(400, "UC/PASSWORD_NOT_CORRECT", "old password is not correct");
                }
                passwords.put(uid, (String) in.get("new_password"));
                return map();
            case "GET users": {
                List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> user : users.values()) {
                    if (matches(query.get("$key"), user.get("user_name"), user.get("nick_name"), user.get("mobile"))) {
                        found.add(user);
                    }
                }
                return page(found, query);
            }
            case "POST users/actions/query": {
                List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> asked : (List<Map<String, Object>>) json.readValue(body, List.class)) {
                    long id = ((Number) asked.get("user_id")).longValue();
                    if (users.containsKey(id)) {
                        found.add(userOf(id, query.get("realm")));
                    }
                }
                return map("items", found);
            }
            default:
                return organisation(p, query);
        }
    }

    /** organizations/{org}[/...] */
    private Object organisation(String[] p, Map<String, String> query) throws Failure {
        if (p.length < 2 || !p[0].equals("organizations") || !orgs.containsKey(Long.parseLong(p[1]))) {
            throw new Failure(404, "UC/ORG_NOT_EXIST", "no such organization or resource");
        }
        long orgId = Long.parseLong(p[1]);
        String rest = String.join("/", java.util.Arrays.copyOfRange(p, 2, p.length)).replaceAll("\\b\\d+\\b", "#");
        long nodeId = p.length > 3 && p[2].equals("orgnodes") ? Long.parseLong(p[3]) : 0;
        long since = query.containsKey("update_time") ? Long.parseLong(query.get("update_time")) : 0;
        switch (rest) {
            case "":
                return orgs.get(orgId);
            case "nodes/actions/count":
                return map("node_amount", descendants(orgId, 0).size());
            case "users/actions/count":
                return map("user_amount", members(orgId, 0, true, null).size());
            case "orgnodes/#":
                if (!nodes.containsKey(nodeId)) {
                    throw new Failure(404, "UC/INVALID_ARGUMENT", "no such node");
                }
                return nodes.get(nodeId);
            case "orgnodes/#/childnodeamounts":
            case "orgnodes/#/actions/search": {
                List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> node : nodes.values()) {
                    if (node.get("org_id").equals(orgId) && node.get("parent_id").equals(nodeId)
                            && matches(query.get("name"), node.get("node_name"))) {
                        Map<String, Object> child = new LinkedHashMap<String, Object>(node);
                        child.put("user_amount", members(orgId, (Long) node.get("node_id"), true, null).size());
                        children.add(child);
                    }
                }
                return page(children, query);
            }
            case "orgnodes/#/nodes/actions/count":
                return map("node_amount", descendants(orgId, nodeId).size());
            case "orgnodes/#/users/actions/count":
                return map("user_amount", members(orgId, nodeId, true, null).size());
            case "orgnodes/#/users":
                return page(members(orgId, nodeId, false, null), query);
            case "orgnodes/#/users/actions/search":
                return page(members(orgId, nodeId, nodeId == 0, query.get("name")), query);
            case "orgnodes": {
                List<Map<String, Object>> changed = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> node : nodes.values()) {
                    if (node.get("org_id").equals(orgId) && (Long) node.get("update_time") > since) {
                        changed.add(node);
                    }
                }
                return increment(changed, query);
            }
            case "users": {
                List<Map<String, Object>> changed = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> user : members(orgId, 0, true, null)) {
                    if ((Long) user.get("update_time") > since) {
                        changed.add(flat(user));
                    }
                }
                return increment(changed, query);
            }
            default:
                throw new Failure(404, "UC/INVALID_ARGUMENT", "no such resource");
        }
    }

    private Map<String, Object> login(Map<String, Object> in) throws Failure {
        String name = (String) in.get("login_name");
        for (Map<String, Object> user : users.values()) {
            if (name != null && (name.equals(user.get("user_name")) || name.equals(user.get("mobile")))) {
                long uid = (Long) user.get("user_id");
                if (!passwords.get(uid).equals(in.get("password"))) {
                    throw new Failure(400, "UC/PASSWORD_NOT_CORRECT", "password is not correct");
                }
                if (in.get("org_name") != null && !in.get("org_name").equals(orgExInfo(user).get("org_name"))) {
                    throw new Failure(400, "UC/ORG_NOT_EXIST", "the account is not in " + in.get("org_name"));
                }
                return issue(uid);
            }
        }
        throw new Failure(400, "UC/ACCOUNT_NOT_EXIST", "no account " + name);
    }

    /** Signs in the user bound to the platform's account, binding a new user on its first sign-in. */
    private Map<String, Object> thirdLogin(Map<String, Object> in) throws Failure {
        if (in.get("open_id") == null || in.get("third_access_token") == null) {
            throw new Failure(400, "UC/REQUIRE_ARGUMENT", "open_id and third_access_token are required");
        }
        String binding = in.get("source_plat") + "/" + in.get("app_id") + "/" + in.get("open_id");
        Long uid = thirdBindings.get(binding);
        if (uid == null) {
            uid = addUser(in.get("source_plat") + "_" + in.get("open_id"), "", String.valueOf(in.get("source_plat")));
            thirdBindings.put(binding, uid);
        }
        return issue(uid);
    }

    private Map<String, Object> issue(long uid) {
        Token token = new Token();
        token.uid = uid;
        token.accessToken = UUID.randomUUID().toString().replace("-", "");
        token.refreshToken = UUID.randomUUID().toString().replace("-", "");
        token.macKey = Long.toHexString(random.nextLong());
        token.expiresAt = System.currentTimeMillis() + tokenSeconds * 1000;
        tokens.put(token.accessToken, token);
        Map<String, Object> reply = map("user_id", uid, "access_token", token.accessToken, "expires_at", time(token.expiresAt));
        reply.putAll(map("refresh_token", token.refreshToken, "mac_key", token.macKey, "mac_algorithm", "hmac-sha-256"));
        reply.put("server_time", time(System.currentTimeMillis()));
        return reply;
    }

    private Map<String, Object> revoke(String accessToken) throws Failure {
        if (tokens.remove(accessToken) == null) {
            throw new Failure(401, "UC/AUTH_INVALID_TOKEN", "no such token");
        }
        return map();
    }

    private Map<String, Object> validate(String accessToken, Map<String, Object> in) throws Failure {
        Token token = live(accessToken);
        check(token, (String) in.get("nonce"), (String) in.get("http_method"), (String) in.get("request_uri"),
                (String) in.get("host"), (String) in.get("mac"));
        return map("user_id", token.uid, "access_token", token.accessToken, "expires_at", time(token.expiresAt));
    }

    private Map<String, Object> refresh(String refreshToken) throws Failure {
        for (Token token : tokens.values()) {
            if (token.refreshToken.equals(refreshToken)) {
                tokens.remove(token.accessToken);
                return issue(token.uid);
            }
        }
        throw new Failure(401, "UC/AUTH_INVALID_TOKEN", "no such refresh token");
    }

    /** sns/{oauth2/access_token, oauth2/refresh_token, auth, userinfo} as WeiXinLoginAuth asks them. */
    private Map<String, Object> weChat(String path, Map<String, String> query) {
        switch (path) {
            case "oauth2/access_token": {
                String[] grant = weChatCodes.remove(query.get("code"));
                if (grant == null || !grant[0].equals(query.get("appid"))) {
                    return map("errcode", 1, "errmsg", "invalid code");
                }
                return weChatToken(grant[0], grant[1]);
            }
            case "oauth2/refresh_token":
                for (WeChatToken token : weChatTokens.values()) {
                    // grant_type, which WeChat requires to be refresh_token, is not checked here.
                    if (token.refreshToken.equals(query.get("refresh_token")) && token.appId.equals(query.get("appid"))) {
                        weChatTokens.values().remove(token);
                        return weChatToken(token.appId, token.openId);
                    }
                }
                return map("errcode", 1, "errmsg", "invalid refresh_token");
            default:
                break;
        }
        WeChatToken token = weChatTokens.get(query.get("access_token"));
        if (token == null || !token.openId.equals(query.get("openid")) || System.currentTimeMillis() > token.expiresAt) {
            return map("errcode", 1, "errmsg", "invalid access_token");
        }
        if (path.equals("userinfo")) {
            // WeChat's userinfo also answers sex, province, city, country, headimgurl and
            // privilege (and unionid when there is one); here only openid and nickname, the
            // nickname being the account name given to grantWeChatCode.
            return map("openid", token.openId, "nickname", weChatNames.get(token.openId));
        }
        return path.equals("auth") ? map("errcode", 0, "errmsg", "ok") : map("errcode", 1, "errmsg", "no such api");
    }

    private Map<String, Object> weChatToken(String appId, String openId) {
        WeChatToken token = new WeChatToken();
        token.appId = appId;
        token.openId = openId;
        token.refreshToken = UUID.randomUUID().toString().replace("-", "");
        token.expiresAt = System.currentTimeMillis() + tokenSeconds * 1000;
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        weChatTokens.put(accessToken, token);
        // WeChat's own reply to this exchange also carries scope (and unionid when there is one);
        // this one has only these four fields.
        return map("access_token", accessToken, "expires_in", tokenSeconds, "refresh_token", token.refreshToken,
                "openid", openId);
    }

    private Map<String, Object> sendSms(Map<String, Object> in) throws Failure {
        String mobile = (String) in.get("mobile");
        if (mobile == null || !mobile.matches("\\d{11}")) {
            throw new Failure(400, "UC/PHONE_NUMBER_FORMAT_INVALID", "not a phone number: " + mobile);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("account server: sms to " + mobile + " (" + in.get("op_type") + "): " + code);
        return map();
    }

    private Map<String, Object> register(Map<String, Object> in) throws Failure {
        String mobile = (String) in.get("mobile");
        if (uidOfMobile(mobile, false) != 0) {
            throw new Failure(400, "UC/PHONE_HAS_REGISTER", mobile + " has an account");
        }
        String password = checkCode(in, "mobile", in.get("password"));
        long uid = addUser(mobile, password, mobile);
        users.get(uid).put("mobile", mobile);
        Map<String, Object> user = users.get(uid);
        return map("user_id", uid, "user_name", user.get("user_name"), "nick_name", user.get("nick_name"));
    }

    /** Checks in's mobile_code against the code sent to in's phoneField and uses it up; returns value. */
    private String checkCode(Map<String, Object> in, String phoneField, Object value) throws Failure {
        Object code = in.get("mobile_code");
        if (code == null || !code.equals(smsCodes.remove(in.get(phoneField)))) {
            throw new Failure(400, "UC/SMS_INVALID", "wrong SMS code");
        }
        return (String) value;
    }

    private long uidOfMobile(String mobile, boolean required) throws Failure {
        for (Map<String, Object> user : users.values()) {
            if (mobile != null && mobile.equals(user.get("mobile"))) {
                return (Long) user.get("user_id");
            }
        }
        if (required) {
            throw new Failure(400, "UC/USER_NOT_EXIST", "no user with " + mobile);
        }
        return 0;
    }

    /** The user the request is signed for. */
    private long signedIn(String method, String pathAndQuery, HttpExchange exchange) throws Failure {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher mac = MAC_HEADER.matcher(authorization == null ? "" : authorization.trim());
        if (!mac.matches()) {
            if (exchange.getRequestHeaders().getFirst("Orgname") != null) {
                throw new Failure(403, "WAF/GUEST_ACCESS_DENIED", "guests may not ask for this");
            }
            throw new Failure(401, "UC/AUTH_INVALID_TOKEN", "not signed");
        }
        Token token = live(mac.group(1));
        check(token, mac.group(2), method, pathAndQuery, exchange.getRequestHeaders().getFirst("Host"), mac.group(3));
        return token.uid;
    }

    private Token live(String accessToken) throws Failure {
        Token token = tokens.get(accessToken);
        if (token == null) {
            throw new Failure(401, "UC/AUTH_INVALID_TOKEN", "no such token");
        }
        if (System.currentTimeMillis() > token.expiresAt) {
            throw new Failure(401, "UC/AUTH_TOKEN_EXPIRED", "the token has expired");
        }
        return token;
    }

    private void check(Token token, String nonce, String method, String uri, String host, String mac) throws Failure {
        long time;
        try {
            time = Long.parseLong(nonce.substring(0, nonce.indexOf(':')));
        } catch (RuntimeException e) {
            throw new Failure(401, "UC/NONCE_INVALID", "bad nonce " + nonce);
        }
        if (Math.abs(time - System.currentTimeMillis()) > TIME_WINDOW) {
            throw new Failure(401, "UC/AUTH_INVALID_TIMESTAMP", "the nonce's time is off the server's");
        }
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(token.macKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(
                    hmac.doFinal((nonce + "\n" + method + "\n" + uri + "\n" + host + "\n").getBytes(StandardCharsets.UTF_8)));
            if (!expected.equals(mac)) {
                throw new Failure(401, "UC/MAC_SIGN_INVALID", "the MAC does not match the request");
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private long own(long uid, String asked) throws Failure {
        if (uid != Long.parseLong(asked)) {
            throw new Failure(403, "UC/INVALID_ARGUMENT", "only the signed-in user may change this user");
        }
        return uid;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> patchUser(long uid, Map<String, Object> in) {
        Map<String, Object> user = users.get(uid);
        for (Map.Entry<String, Object> field : in.entrySet()) {
            if (field.getValue() instanceof Map) {
                ((Map<String, Object>) user.get(field.getKey())).putAll((Map<String, Object>) field.getValue());
            } else if (field.getKey().equals("user_name") || field.getKey().equals("nick_name")) {
                user.put(field.getKey(), field.getValue());
            }
        }
        user.put("update_time", ++tick);
        return map();
    }

    /** The user with the realm's own ex-info only. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> userOf(long uid, String realm) throws Failure {
        if (!users.containsKey(uid)) {
            throw new Failure(404, "UC/USER_NOT_EXIST", "no user " + uid);
        }
        Map<String, Object> user = new LinkedHashMap<String, Object>(users.get(uid));
        Map<String, Object> realmExInfo = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> info : ((Map<String, Object>) user.get("realm_exinfo")).entrySet()) {
            if (realm == null || realm.isEmpty() || info.getKey().startsWith(realm + ".")) {
                realmExInfo.put(info.getKey(), info.getValue());
            }
        }
        user.put("realm_exinfo", realmExInfo);
        user.remove("update_time");
        return user;
    }

    /** A user's row as a synchronisation sends it: the user with its organisation fields also flat as "org.x". */
    private Map<String, Object> flat(Map<String, Object> user) {
        Map<String, Object> row = new LinkedHashMap<String, Object>(user);
        for (Map.Entry<String, Object> info : orgExInfo(user).entrySet()) {
            row.put("org." + info.getKey(), info.getValue());
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> orgExInfo(Map<String, Object> user) {
        return (Map<String, Object>) user.get("org_exinfo");
    }

    /** Node ids under nodeId (0: the organisation), at any depth. */
    private List<Long> descendants(long orgId, long nodeId) {
        List<Long> found = new ArrayList<Long>();
        for (Map<String, Object> node : nodes.values()) {
            if (node.get("org_id").equals(orgId) && node.get("parent_id").equals(nodeId)) {
                found.add((Long) node.get("node_id"));
                found.addAll(descendants(orgId, (Long) node.get("node_id")));
            }
        }
        return found;
    }

    /**
     * Users of the organisation in nodeId (0: in no node), or also in its subtree (0: the whole
     * organisation), whose names start with name (null: any).
     */
    private List<Map<String, Object>> members(long orgId, long nodeId, boolean subtree, String name) {
        List<Long> inNodes = subtree ? descendants(orgId, nodeId) : new ArrayList<Long>();
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> user : users.values()) {
            Map<String, Object> org = orgExInfo(user);
            Object node = org.get("node_id");
            if (Long.valueOf(orgId).equals(org.get("org_id"))
                    && ((subtree && nodeId == 0) || Long.valueOf(nodeId).equals(node) || inNodes.contains(node))
                    && matches(name, user.get("user_name"), user.get("nick_name"), org.get("real_name"))) {
                found.add(user);
            }
        }
        return found;
    }

    private static boolean matches(String key, Object... names) {
        if (key == null || key.isEmpty()) {
            return true;
        }
        for (Object name : names) {
            if (name != null && name.toString().toLowerCase().startsWith(key.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** {items, count} of the page $offset, $limit. */
    private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> query) {
        int offset = Integer.parseInt(query.getOrDefault("$offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("$limit", "20"));
        List<Map<String, Object>> items = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        return map("items", new ArrayList<Map<String, Object>>(items), "count", all.size());
    }

    /** A page of changed rows and the newest change time, update_time. */
    private Map<String, Object> increment(List<Map<String, Object>> changed, Map<String, String> query) {
        Map<String, Object> reply = page(changed, query);
        long newest = Long.parseLong(query.getOrDefault("update_time", "0"));
        for (Map<String, Object> row : changed) {
            newest = Math.max(newest, (Long) row.get("update_time"));
        }
        reply.put("update_time", newest);
        return reply;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(millis));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 18093, 7200);
        System.out.println("account server on " + server.baseUrl() + " (UC " + server.baseUrl() + "/v0.93/, WeChat "
                + server.baseUrl() + "/sns/)");
    }
}
