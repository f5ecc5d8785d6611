/*
 * Stand-in for the door/robot/coach back-end API and the member sync API (GAPS.md 6.1-6.3), part of
 * the stand-in back-end BackendServer: checks sign = md5(token + "_" + time) with a known key, finds
 * the terminal by its MAC and answers from the server's state in the {flag, msg, data} envelope,
 * the custom {code, msg, log_id} reply or the open-platform {code, msg, data} reply. The device
 * rental activation is a licence check: it always refuses, and VerifyDate answers the stored value.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.server.BackendServer.json;
import static stubs.server.BackendServer.obj;

final class DoorApi {
    private DoorApi() {
    }

    static BackendServer.Reply env(boolean flag, String msg, Object data) {
        JsonObject o = obj("flag", flag, "msg", msg);
        o.add("data", BackendServer.GSON.toJsonTree(data));
        return json(o);
    }

    static BackendServer.Reply ok(Object data) { return env(true, "", data); }

    static BackendServer.Reply fail(String msg) { return env(false, msg, null); }

    static BackendServer.Reply custom(int code, String msg, String logId) {
        return json(obj("code", code, "msg", msg, "log_id", logId));
    }

    static BackendServer.Reply handle(BackendServer s, BackendServer.Req r) throws Exception {
        String path = r.path.replaceAll("^/+", "");
        if (r.method.equals("GET")) {
            if (path.equalsIgnoreCase("admin/NetTest/net_test"))
                return new BackendServer.Reply(200, "text/html;charset=utf-8", ("<html><body>net test shop "
                        + r.f("shop_id", "") + " type " + r.f("type", "") + " ok</body></html>").getBytes(StandardCharsets.UTF_8));
            return new BackendServer.Reply(404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
        String time = r.f("time", r.f("t"));
        String token = r.f("token");
        if (token == null || !s.keys.contains(token) || !BackendServer.md5(token + "_" + time).equalsIgnoreCase(r.f("sign", "")))
            return fail("sign error");
        String[] seg = path.split("/");
        String name = seg[seg.length - 1].toLowerCase();
        String api = seg.length >= 2 ? (seg[seg.length - 2] + "/" + name).toLowerCase() : name;
        String mac = r.f("mac_addr", r.f("addr"));
        JsonObject t = s.bindTerminal(mac);
        String shopId = t != null ? t.get("shop_id").getAsString() : r.f("shop_id", "");
        JsonObject shop = s.shops.get(shopId);
        if (shop == null) return fail("设备未注册: " + mac);
        JsonObject cfg = t == null ? new JsonObject() : t.getAsJsonObject("config");
        switch (api) {
            // ---- terminal and configuration
            case "smartfacedoor/register":
                return ok(obj("shop_name", shop.get("shop_name").getAsString(), "brakemachine_no", t.get("brakemachine_no").getAsString(),
                        "equip_type", t.get("equip_type").getAsString(), "inner_outer", t.get("inner_outer").getAsString(),
                        "pic_level", t.get("pic_level").getAsFloat(), "fill_light_1", t.get("fill_light_1").getAsInt(), "shop_id", shopId));
            case "robotapiv3/getequipmentinfo":
                return t == null ? fail("设备未注册") : ok(obj("shop_id", shopId, "shop_name", shop.get("shop_name").getAsString(),
                        "brakemachine_no", t.get("brakemachine_no").getAsString(), "live_mode", t.get("live_mode").getAsInt(),
                        "equip_type", t.get("equip_type").getAsString(), "inner_outer", t.get("inner_outer").getAsString()));
            case "robotapiv3/getappconfig":
                if (t == null) return fail("设备未注册");
                t.addProperty("config_type", r.f("type", ""));
                return ok(cfg);
            case "openweb/get_display_config":
                return t == null ? fail("设备未注册") : ok(obj("logo_display_type", cfg.get("logo_display_type").getAsString()));
            case "akv2api/startupdevicelog":
                s.record(s.callbacks, "StartUpDeviceLog", r);
                return t == null ? fail("设备未注册") : ok(t.get("live_mode").getAsInt());
            case "robotapiv3/verifydate":
                return t == null ? fail("设备未注册") : ok(obj("rent_activation", t.get("rent_activation").getAsInt(), "tips", t.get("tips").getAsString()));
            case "robotapiv3/activation": // a licence server that always refuses
                return fail(t == null ? "设备未注册" : "激活失败");
            case "robotapiv3/surpluscount":
                return t == null ? fail("设备未注册") : ok(t.get("surplus_count").getAsInt());
            case "robotapiv3/passwordverify":
                return t != null && t.get("password").getAsString().equals(r.f("password")) ? ok(null) : fail("密码错误");
            case "baiduface/get_baidu_account":
                return ok(s.baiduAccount);
            // ---- passes
            case "smartfacedoor/innerdoorswipe":
            case "smartfacedoor/checkin":
            case "smartfacedoor/checkout":
            case "robotapiv3/checkin": {
                JsonObject m = member(s, shopId, r.f("card_no"));
                String deny = deny(m);
                s.record(s.accessRecords, seg[seg.length - 1], r, "terminal", t == null ? "" : t.get("brakemachine_no").getAsString(),
                        "result", deny == null ? "pass" : "deny");
                if (deny != null) return fail(deny);
                if (api.equals("robotapiv3/checkin") && t != null) {
                    if (t.get("surplus_count").getAsInt() <= 0) return fail("剩余次数不足");
                    t.addProperty("surplus_count", t.get("surplus_count").getAsInt() - 1);
                }
                return ok(null);
            }
            case "meituanapi/verification": {
                boolean valid = s.coupons.remove(r.f("qr_code", ""));
                s.record(s.accessRecords, "MeituanVerification", r, "result", valid ? "pass" : "deny");
                return valid ? ok(null) : fail("券码无效或已使用");
            }
            case "robotapiv3/checkinqrcode": {
                JsonObject m = byField(s, shopId, "qr_code", r.f("qr_code_str"));
                return pass(s, r, "CheckInQrCode", m, m == null ? null : m.get("card_no").getAsString());
            }
            case "robotapiv3/checkinnfc": {
                JsonObject m = byField(s, shopId, "nfc_no", r.f("nfc_card_no"));
                return pass(s, r, "CheckInNfc", m, null);
            }
            case "smartfacedoor/searchuser":
            case "robotapiv3/searchuser": {
                List<Map.Entry<JsonObject, Double>> found = s.faceSearch(shopId, BackendServer.decodeBase64(r.f("image", "")));
                if (found == null) return fail("未检测到人脸");
                if (found.isEmpty()) return fail("未找到会员");
                if (api.startsWith("smartfacedoor"))
                    return ok(obj("card_no", found.get(0).getKey().get("card_no").getAsString(), "score", found.get(0).getValue()));
                JsonArray list = new JsonArray();
                for (Map.Entry<JsonObject, Double> e : found)
                    list.add(obj("card_no", e.getKey().get("card_no").getAsString(), "score", e.getValue()));
                return ok(list);
            }
            // ---- members
            case "robotapiv3/getmemberbycardno": {
                JsonObject m = member(s, shopId, r.f("card_no"));
                return m == null ? fail("会员不存在") : ok(memberModel(m));
            }
            case "robotapiv3/getmemberbymobile": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject m : s.shopMembers(shopId))
                    if (m.get("mobile").getAsString().equals(r.f("mobile"))) list.add(memberModel(m));
                return list.isEmpty() ? fail("会员不存在") : ok(list);
            }
            case "smartfrontdestbase/get_code": {
                JsonObject m = byField(s, shopId, "mobile", r.f("mobile"));
                if (m == null) return fail("会员不存在");
                String code = String.valueOf(100000 + Math.abs(BackendServer.md5(r.f("mobile") + s.newLogId()).hashCode()) % 900000);
                s.issuedCodes.put(m.get("card_no").getAsString(), code);
                String face = m.get("face").getAsString();
                return ok(obj("card_no", m.get("card_no").getAsString(), "code", Integer.parseInt(code), "interface_id", Integer.parseInt(shopId),
                        "mobile", m.get("mobile").getAsString(), "name", m.get("name").getAsString(),
                        "icon1", face.split(",")[0], "is_bind", face.isEmpty() ? 0 : 1));
            }
            case "smartfrontdestbase/bind_face": {
                JsonObject m = member(s, shopId, r.f("card_no"));
                if (m == null || !m.get("mobile").getAsString().equals(r.f("mobile"))) return fail("会员不存在");
                if (!s.issuedCodes.containsKey(r.f("card_no"))) return fail("请先获取验证码");
                byte[] pic = BackendServer.decodeBase64(r.f("image", ""));
                if (pic == null || BackendServer.feature(pic) == null) return fail("未检测到人脸");
                s.putMember(shopId, r.f("card_no"), m.get("name").getAsString(), m.get("mobile").getAsString(), pic);
                s.record(s.callbacks, "bind_face", r, "image", String.valueOf(pic.length));
                return ok(null);
            }
            // ---- bracelets (old path)
            case "robotapiv3/borrowcallback":
            case "robotapiv3/selffacecallback":
            case "robotapiv3/nfccallback":
            case "robotapiv3/qrcodecallback":
                s.bracelets.put(r.f("borrow_card_no", ""), r.f("card_no", r.f("nfc_card_no", r.f("qr_code_str", r.f("log_id", "")))));
                s.record(s.callbacks, seg[seg.length - 1], r);
                return ok(null);
            case "robotapiv3/backcallback":
                s.record(s.callbacks, "BackCallBack", r);
                return s.bracelets.remove(r.f("borrow_card_no", "")) == null ? fail("手环未借出") : ok(null);
            // ---- WeChat pay
            case "wxpayapi/getpaymentcode": {
                String no = "WX" + s.newLogId();
                s.orders.put(no, obj("order_no", no, "money", r.f("money"), "deposit", r.f("deposit"), "pay_status", 1));
                return ok(obj("code_url", "weixin://wxpay/bizpayurl?pr=" + no, "order_no", no));
            }
            case "wxpayapi/searchorder": {
                JsonObject o = s.orders.get(r.f("order_no", ""));
                return o == null ? fail("订单不存在") : ok(obj("pay_status", o.get("pay_status").getAsInt()));
            }
            case "wxpayapi/ordercallback": {
                JsonObject o = s.orders.get(r.f("order_no", ""));
                s.record(s.callbacks, "OrderCallBack", r);
                if (o == null) return fail("订单不存在");
                o.addProperty("bracelet_card_no", r.f("bracelet_card_no"));
                o.addProperty("bracelet_status", r.f("bracelet_status"));
                return ok(null);
            }
            // ---- logs, push call-backs, versions
            case "robotapiv3/runninglog":
                s.record(s.callbacks, "RunningLog", r);
                return ok(null);
            case "robotapioffline/data_upload":
                try {
                    com.google.gson.JsonParser.parseString(r.f("json_str", ""));
                } catch (RuntimeException e) {
                    return fail("json_str 格式错误");
                }
                s.record(s.callbacks, "OffLineDataUpload", r);
                return ok(null);
            case "robotapiv3/jpushcallback":
            case "smartfacedoor/jpushcallback":
                s.record(s.callbacks, "JpushCallBack", r);
                return ok(null);
            case "smartfacedoor/syncbycardno": {
                JsonObject m = member(s, shopId, r.f("card_no"));
                return m == null ? fail("会员不存在") : ok(BackendServer.syncMember(m, 2));
            }
            case "opensdk/get_version":
            case "opensdk/get_version_list": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject a : s.apps)
                    if (a.get("name").getAsString().equals(token))
                        list.add(obj("mark", a.get("update_log").getAsString(), "update_type",
                                a.get("version").getAsString().equals(r.f("v")) ? 0 : a.get("update_type").getAsInt(),
                                "url", a.get("url").getAsString(), "version", a.get("version").getAsString(),
                                "version_details", a.get("update_log").getAsString()));
                if (list.isEmpty()) return fail("没有版本");
                return name.equals("get_version") ? ok(list.get(list.size() - 1)) : ok(list);
            }
            // ---- member sync
            case "emqxapi/syncall": {
                int page = Integer.parseInt(r.f("page", "1")), size = shop.get("page_size").getAsInt();
                List<JsonObject> all = s.shopMembers(shopId);
                JsonArray list = new JsonArray();
                for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) list.add(BackendServer.syncMember(all.get(i), 1));
                return ok(obj("list", list, "page", page, "sync_no", s.getSyncNo(shopId), "total_page", (all.size() + size - 1) / size));
            }
            case "emqxapi/syncincrement":
                return ok(obj("list", s.changesAfter(shopId, Integer.parseInt(r.f("sync_no", "0"))), "sync_no", String.valueOf(s.getSyncNo(shopId))));
            case "robotapiv3/appdbupload":
                if (t == null) return fail("设备未注册");
                cfg.addProperty("db_url", r.f("db_url", ""));
                cfg.addProperty("db_version", r.f("db_version", ""));
                s.record(s.callbacks, "AppDbUpload", r);
                return ok(null);
            default:
                return CoachApi.handle(s, r, api, name, shopId, cfg);
        }
    }

    static JsonObject member(BackendServer s, String shopId, String cardNo) {
        JsonObject m = cardNo == null ? null : s.members.get(cardNo);
        return m != null && m.get("shop_id").getAsString().equals(shopId) ? m : null;
    }

    static JsonObject byField(BackendServer s, String shopId, String field, String value) {
        for (JsonObject m : s.shopMembers(shopId))
            if (value != null && m.has(field) && m.get(field).getAsString().equals(value)) return m;
        return null;
    }

    static String deny(JsonObject m) {
        if (m == null) return "会员不存在";
        if (m.has("expired") && m.get("expired").getAsBoolean()) return "会员卡已过期";
        return null;
    }

    private static BackendServer.Reply pass(BackendServer s, BackendServer.Req r, String type, JsonObject m, Object data) {
        String deny = deny(m);
        s.record(s.accessRecords, type, r, "card_no", m == null ? "" : m.get("card_no").getAsString(), "result", deny == null ? "pass" : "deny");
        return deny == null ? ok(data) : fail(deny);
    }

    private static JsonObject memberModel(JsonObject m) {
        return obj("card_name", m.get("card_name").getAsString(), "card_no", m.get("card_no").getAsString(),
                "mobile", m.get("mobile").getAsString(), "name", m.get("name").getAsString(), "owner_type", m.get("owner_type").getAsInt());
    }
}
