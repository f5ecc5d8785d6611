/*
 * Stand-in for the Baidu cloud face API (aip.baidubce.com: OAuth client-credentials token, face
 * search, face detect) and the EasyGym API (login with sign md5(mac + type + t), Baidu config,
 * push call-back), part of the stand-in back-end BackendServer. Face search compares the sent
 * picture with the pictures of the group's members through stubs.face.FaceFeature.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubs.server.BackendServer.json;
import static stubs.server.BackendServer.obj;

/**
 * Answers the token, face detect and face search calls in Baidu's reply shape, but checks less
 * than Baidu does.
 */
final class BaiduApi {
    private BaiduApi() {
    }

    static BackendServer.Reply handle(BackendServer s, BackendServer.Req r) throws Exception {
        String path = r.path.replaceAll("^/+", "");
        if (path.equals("oauth/2.0/token")) {
            JsonArray acc = s.baiduAccount;
            if (!"client_credentials".equals(r.f("grant_type")))
                return json(400, obj("error", "unsupported_grant_type", "error_description", "The authorization grant type is not supported"));
            if (!acc.get(1).getAsString().equals(r.f("client_id")) || !acc.get(2).getAsString().equals(r.f("client_secret")))
                return json(401, obj("error", "invalid_client", "error_description", "unknown client id or secret"));
            String token = "24." + BackendServer.md5(UUID.randomUUID().toString()) + ".2592000." + System.currentTimeMillis() / 1000;
            s.tokens.add(token);
            return json(obj("access_token", token, "expires_in", 2592000, "refresh_token", "25." + BackendServer.md5(token),
                    "scope", "public brain_all_scope", "session_key", BackendServer.md5(token + "key"), "session_secret", BackendServer.md5(token + "secret")));
        }
        // Any token in the set passes however old it is, unlike Baidu, where a token stops working
        // after expires_in seconds.
        if (!s.tokens.contains(r.f("access_token", ""))) return face(s, 110, "Access token invalid or no longer valid", null);
        JsonObject in = r.json();
        String type = in.has("image_type") ? in.get("image_type").getAsString() : "BASE64";
        String image = in.has("image") ? in.get("image").getAsString() : "";
        // Any image_type other than URL is decoded as BASE64, so a FACE_TOKEN, which Baidu
        // accepts, is not looked up.
        byte[] pic = type.equals("URL") ? s.fetch(image) : BackendServer.decodeBase64(image);
        if (pic == null) return face(s, type.equals("URL") ? 222204 : 222203, "image download or parse fail", null);
        if (path.equals("rest/2.0/face/v3/detect")) {
            // Baidu sends a face_list with each face's details and counts up to max_face_num
            // faces; here face_num is only 0 or 1 and no face_list is sent.
            return face(s, 0, "SUCCESS", obj("face_num", BackendServer.feature(pic) == null ? 0 : 1));
        }
        if (!path.equals("rest/2.0/face/v3/search")) return json(404, obj("error_code", 3, "error_msg", "Unsupported openapi method"));
        // Baidu takes a comma-separated list of groups; here the whole string is compared with one
        // group name, so several groups match only a shop whose group_name is that exact string.
        String group = in.has("group_id_list") ? in.get("group_id_list").getAsString() : "";
        String shopId = null;
        for (JsonObject shop : s.shops.values()) {
            String id = shop.get("shop_id").getAsString();
            if (group.equals("smartgym_" + id) || group.equals("smartgymdemo_" + id) || group.equals(shop.get("group_name").getAsString())) shopId = id;
        }
        if (shopId == null) return face(s, 223100, "group is not exist", null);
        List<Map.Entry<JsonObject, Double>> found = s.faceSearch(shopId, pic);
        if (found == null) return face(s, 222202, "pic not has face", null);
        if (found.isEmpty()) return face(s, 222207, "match user is not found", null);
        int max = in.has("max_user_num") ? in.get("max_user_num").getAsInt() : 1;
        JsonArray users = new JsonArray();
        for (int i = 0; i < Math.min(max, found.size()); i++) {
            JsonObject m = found.get(i).getKey();
            users.add(obj("group_id", group, "score", found.get(i).getValue(), "user_id", m.get("card_no").getAsString(),
                    "user_info", m.get("name").getAsString()));
        }
        return face(s, 0, "SUCCESS", obj("face_token", BackendServer.md5(pic), "user_list", users));
    }

    private static BackendServer.Reply face(BackendServer s, int code, String msg, JsonObject result) {
        JsonObject o = obj("error_code", code, "error_msg", msg, "log_id", Long.parseLong(s.newLogId()),
                "timestamp", System.currentTimeMillis() / 1000, "cached", 0);
        o.add("result", result);
        return json(o);
    }

    static BackendServer.Reply easyGym(BackendServer s, BackendServer.Req r) {
        String path = r.path.replaceAll("^/+", "").toLowerCase();
        String mac = r.f("mac_addr", r.f("addr", ""));
        if (!BackendServer.md5(mac + r.f("type", "") + r.f("t", "")).equalsIgnoreCase(r.f("sign", "")))
            return eg("1", "签名错误", null);
        JsonObject t = s.bindTerminal(mac);
        if (t == null) return eg("1", "设备未注册", null);
        JsonObject shop = s.shops.get(t.get("shop_id").getAsString());
        if (path.equals("xlsport/v1/api/index/login")) {
            String token = BackendServer.md5(mac + UUID.randomUUID());
            s.tokens.add(token);
            long now = System.currentTimeMillis() / 1000;
            JsonObject device = obj("brand_id", 1, "club_id", Integer.parseInt(shop.get("shop_id").getAsString()),
                    "device_name", t.get("device_name").getAsString(), "device_no", t.get("brakemachine_no").getAsString(),
                    "id", s.getTerminals().indexOf(t) + 1, "json_config", obj("in_out", Integer.parseInt(t.get("inner_outer").getAsString()),
                            "live", t.get("live_mode").getAsInt(), "face_ratio", t.get("pic_level").getAsFloat(), "fill_light_1", t.get("fill_light_1").getAsInt()),
                    "mac_addr1", mac, "mac_addr2", "", "type", Integer.parseInt(r.f("type", "0")), "group_name", shop.get("group_name").getAsString(),
                    "club_name", shop.get("shop_name").getAsString(), "locker_type", 0, "locker_count", 0, "locker_region", "",
                    "locker_nums", "", "locker_price", 0);
            return eg("0", "", obj("device", device, "exp", now + 7200, "iat", now, "token", token));
        }
        if (!s.tokens.contains(r.header("authorization") == null ? "" : r.header("authorization"))) return eg("2", "token 无效", null);
        if (path.equals("xlsport/v1/api/index/bdconfig"))
            return eg("0", "", Base64.getEncoder().encodeToString(s.baiduAccount.toString().getBytes(StandardCharsets.UTF_8)));
        if (path.equals("xlsport/v1/api/index/jpushcallback")) {
            s.record(s.callbacks, "EasyGymJpushCallBack", r);
            return eg("0", "", null);
        }
        return eg("404", "unknown api " + r.path, null);
    }

    private static BackendServer.Reply eg(String code, String msg, Object data) {
        JsonObject o = obj("error_code", code, "error_msg", msg);
        o.add("data", BackendServer.GSON.toJsonTree(data));
        return json(o);
    }
}
