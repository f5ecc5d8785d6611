/*
 * Stand-in for the coach (personal trainer) endpoints and the open-platform endpoints under the
 * terminal's url_prefix (open_door, borrow/back bracelet, pt_list, class_list, class_begin/end,
 * face_verification), part of the stand-in back-end BackendServer. Lessons, trainers and members
 * come from its state; open-platform calls must carry the terminal's api_preset as attach.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import static stubs.server.BackendServer.json;
import static stubs.server.BackendServer.obj;
import static stubs.server.DoorApi.custom;
import static stubs.server.DoorApi.fail;
import static stubs.server.DoorApi.ok;

final class CoachApi {
    private CoachApi() {
    }

    static BackendServer.Reply handle(BackendServer s, BackendServer.Req r, String api, String name, String shopId, JsonObject cfg) {
        switch (api) {
            case "akv2api/getptemployeelist":
                return ok(s.trainers);
            case "akv2api/getreservationlist":
                return ok(lessonsOf(s, trainer(s, r.f("EmployeeID"), r.f("EmployeeCardNo"))));
            case "akv2api/dolessonstartwithoutcallback":
            case "akv2api/dolessonendwithoutcallback":
            case "akv2api/canclelessonendwithoutcallback": {
                JsonObject l = lesson(s, r.f("reservation_id", r.f("ReservationID")));
                s.record(s.callbacks, name, r);
                if (l == null) return fail("预约不存在");
                boolean end = name.startsWith("dolessonend");
                l.addProperty("ReservationStatus", end ? "3" : "2");
                if (end) l.addProperty("StillNumber", String.valueOf(Math.max(0, l.get("StillNumber").getAsInt() - 1)));
                if (name.startsWith("cancle")) return ok(lessonsOf(s, trainer(s, l.get("EmployeeID").getAsString(), null)));
                return ok(null);
            }
            case "akv2api/getfingerptandmember": {
                JsonObject pt = trainer(s, null, r.f("EmployeeCardNo"));
                JsonObject member = null;
                for (JsonObject l : s.lessons)
                    if (l.get("MemberID").getAsString().equals(r.f("MemberID")))
                        member = s.members.get(l.get("MemberCardNo").getAsString());
                if (pt == null && member == null) return fail("未找到教练或会员");
                return ok(obj("pt", pt, "member", member == null ? null : BackendServer.syncMember(member, 1)));
            }
            default:
                break;
        }
        if (!r.f("attach", r.f("api_preset", "")).equals(cfg.has("api_preset") ? cfg.get("api_preset").getAsString() : null))
            return custom(0, "attach 错误", null);
        switch (name) {
            case "open_door": {
                String user = r.f("user_id", r.f("image", ""));
                JsonObject m = DoorApi.member(s, shopId, user);
                if (m == null) m = bestFace(s, shopId, user);
                String deny = DoorApi.deny(m);
                s.record(s.accessRecords, "open_door", r, "card_no", m == null ? "" : m.get("card_no").getAsString(), "result", deny == null ? "pass" : "deny");
                if (r.f("user_id") != null && r.f("user_id").length() > 64) s.accessRecords.get(s.accessRecords.size() - 1).put("user_id", "<image>");
                return deny == null ? custom(1, "", m.get("card_no").getAsString()) : custom(0, deny, null);
            }
            case "borrow_bracelet": {
                String contents = r.f("contents", r.f("customer_key", ""));
                String type = r.f("type", "1");
                JsonObject m = type.equals("2") ? DoorApi.byField(s, shopId, "qr_code", contents)
                        : type.equals("3") ? DoorApi.byField(s, shopId, "nfc_no", contents)
                        : DoorApi.member(s, shopId, contents) != null ? DoorApi.member(s, shopId, contents) : bestFace(s, shopId, contents);
                String deny = DoorApi.deny(m);
                s.record(s.accessRecords, "borrow_bracelet", r, "contents", contents.length() > 64 ? "<image>" : contents,
                        "card_no", m == null ? "" : m.get("card_no").getAsString(), "result", deny == null ? "pass" : "deny");
                if (deny != null) return custom(0, deny, null);
                String logId = s.newLogId();
                s.bracelets.put(logId, m.get("card_no").getAsString());
                return custom(1, "", logId);
            }
            case "borrow_bracelet_call_back":
            case "back_bracelet_call_back":
                s.record(s.callbacks, name, r);
                return s.bracelets.containsKey(r.f("log_id", "")) ? custom(1, "", r.f("log_id")) : custom(0, "log_id 不存在", null);
            case "back_bracelet": {
                s.record(s.callbacks, name, r);
                String logId = s.newLogId();
                s.bracelets.put(logId, r.f("card_no", ""));
                return custom(1, "", logId);
            }
            case "pt_list": {
                JsonArray list = new JsonArray();
                for (JsonObject t : s.trainers)
                    list.add(obj("pt_id", t.get("EmployeeID").getAsString(), "pt_name", t.get("EmployeeName").getAsString()));
                return open(1, "", list);
            }
            case "class_list": {
                JsonArray list = new JsonArray();
                for (com.google.gson.JsonElement e : lessonsOf(s, trainer(s, r.f("pt_id"), null))) {
                    JsonObject l = e.getAsJsonObject();
                    list.add(obj("class_id", l.get("PTReservationID").getAsString(), "class_name", l.get("LessonName").getAsString(),
                            "class_num", l.get("StillNumber").getAsInt(), "class_status", l.get("ReservationStatus").getAsString(),
                            "class_time", l.get("ReservationTime").getAsString(), "member_id", l.get("MemberID").getAsString(),
                            "member_name", l.get("MemberName").getAsString(), "pt_id", l.get("EmployeeID").getAsString(),
                            "pt_name", l.get("EmployeeName").getAsString()));
                }
                return open(1, "", list);
            }
            case "class_begin":
            case "class_end": {
                JsonObject l = lesson(s, r.f("class_id"));
                s.record(s.callbacks, name, r);
                if (l == null || !l.get("EmployeeID").getAsString().equals(r.f("pt_id"))) return open(0, "课程不存在", null);
                l.addProperty("ReservationStatus", name.equals("class_end") ? "3" : "2");
                if (name.equals("class_end"))
                    l.addProperty("StillNumber", String.valueOf(Math.max(0, l.get("StillNumber").getAsInt() - Integer.parseInt(r.f("num", "1")))));
                return open(1, "", null);
            }
            case "face_verification": {
                JsonObject m = DoorApi.member(s, shopId, r.f("user_id"));
                JsonObject best = bestFace(s, shopId, r.f("image", ""));
                boolean same = m != null && best == m;
                s.record(s.accessRecords, "face_verification", r, "image", "<image>", "result", same ? "pass" : "deny");
                return same ? custom(1, "", m.get("card_no").getAsString()) : custom(0, "人脸不匹配", null);
            }
            default:
                if (r.f("contents") != null) {
                    JsonObject m = bestFace(s, shopId, r.f("contents"));
                    s.record(s.accessRecords, "custom_face_verify", r, "contents", "<image>", "result", m == null ? "deny" : "pass");
                    return m == null ? custom(0, "未找到会员", null) : custom(1, "", m.get("card_no").getAsString());
                }
                return json(404, obj("flag", false, "msg", "unknown api " + r.path, "data", null));
        }
    }

    private static BackendServer.Reply open(int code, String msg, Object data) {
        JsonObject o = obj("code", code, "msg", msg);
        o.add("data", BackendServer.GSON.toJsonTree(data));
        return json(o);
    }

    /** The member whose picture best matches the BASE64 picture, if it reaches the match score. */
    static JsonObject bestFace(BackendServer s, String shopId, String base64) {
        List<Map.Entry<JsonObject, Double>> found = s.faceSearch(shopId, BackendServer.decodeBase64(base64));
        return found == null || found.isEmpty() || found.get(0).getValue() < s.matchScore ? null : found.get(0).getKey();
    }

    private static JsonObject trainer(BackendServer s, String id, String cardNo) {
        for (JsonObject t : s.trainers)
            if (t.get("EmployeeID").getAsString().equals(id) || t.get("EmployeeCardNo").getAsString().equals(cardNo)) return t;
        return null;
    }

    private static JsonObject lesson(BackendServer s, String id) {
        for (JsonObject l : s.lessons) if (l.get("PTReservationID").getAsString().equals(id)) return l;
        return null;
    }

    private static JsonArray lessonsOf(BackendServer s, JsonObject trainer) {
        JsonArray list = new JsonArray();
        if (trainer == null) return list;
        for (JsonObject l : s.lessons)
            if (l.get("EmployeeID").getAsString().equals(trainer.get("EmployeeID").getAsString())) {
                JsonObject m = s.members.get(l.get("MemberCardNo").getAsString());
                JsonObject out = l.deepCopy();
                out.addProperty("EmployeeName", trainer.get("EmployeeName").getAsString());
                out.addProperty("ReservationEmployeeName", trainer.get("EmployeeName").getAsString());
                out.addProperty("MemberName", m == null ? "" : m.get("name").getAsString());
                out.addProperty("MemberMobile", m == null ? "" : m.get("mobile").getAsString());
                list.add(out);
            }
        return list;
    }
}
