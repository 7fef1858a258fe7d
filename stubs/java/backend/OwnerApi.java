/*
 * Part of the stand-in for the app's real backend, which can't be had here (see PaxiBackend):
 * the owner/ paths of the client API, answered from the owner's buildings, rooms, leases, bills,
 * meters and complaints. Notices, the webboard and change_pwd are in PaxiBackend.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static backend.PaxiBackend.list;
import static backend.PaxiBackend.ok;

class OwnerApi {
    private final PaxiBackend b;

    OwnerApi(PaxiBackend b) {
        this.b = b;
    }

    JSONObject answer(String path, PaxiBackend.Req r) throws JSONException {
        switch (path) {
            case "home":
                return home(r);
            case "option_buildings":
                JSONArray buildings = new JSONArray();
                for (JSONObject building : b.buildingsOf(r.user)) {
                    buildings.put(new JSONObject().put("building_id", building.getString("building_id"))
                            .put("title", PaxiBackend.tr(building.get("title"), r.lang)));
                }
                return ok(buildings);
            case "floorzone":
                return floorzone(r);
            case "room/detail":
                return roomDetail(r);
            case "billing":
                return billing(r);
            case "billing/detail":
                return billingDetail(r);
            case "society/complain":
                JSONArray rows = new JSONArray();
                for (JSONObject c : b.complains(r.user)) {
                    rows.put(b.complainRow(c, r));
                }
                return ok(new JSONObject().put("complains", rows));
            case "society/complain/detail":
                JSONObject c = b.complain(r);
                return c == null ? b.fail("404", "not_found", r.lang) : complainDetail(c, r);
            case "society/complain/update":
                return update(r);
        }
        return b.fail("404", "bad_path", r.lang);
    }

    /** Occupancy of all rooms, this month's bills paid, and the meters of every room. */
    private JSONObject home(PaxiBackend.Req r) throws JSONException {
        int rooms = 0;
        int rented = 0;
        for (JSONObject building : b.buildingsOf(r.user)) {
            for (JSONObject room : PaxiBackend.rooms(building)) {
                rooms++;
                rented += b.leaseOfRoom(room.getString("room_id")) != null ? 1 : 0;
            }
        }
        YearMonth now = YearMonth.now();
        int bills = 0;
        int paid = 0;
        for (JSONObject lease : b.leasesOf(r.user)) {
            JSONObject bill = PaxiBackend.bill(lease, now.getYear(), now.getMonthValue());
            if (bill != null) {
                bills++;
                paid += bill.getString("status").equals("paid") ? 1 : 0;
            }
        }
        return ok(new JSONObject()
                .put("room", new JSONObject().put("percent", PaxiBackend.percent(rented, rooms))
                        .put("rented", String.valueOf(rented)).put("total", String.valueOf(rooms)))
                .put("rent", new JSONObject().put("month_label", PaxiBackend.monthYear(now.getYear(), now.getMonthValue(), r.lang))
                        .put("current", String.valueOf(paid)).put("total", String.valueOf(bills))
                        .put("percent", PaxiBackend.percent(paid, bills)))
                .put("emeter", meters("emeter", "kwh", r)).put("wmeter", meters("wmeter", "m3", r)));
    }

    /** Every room's meter of one kind; the overall status is the worst, by the order of the statuses in the seed. */
    private JSONObject meters(String kind, String unit, PaxiBackend.Req r) throws JSONException {
        List<String> order = new ArrayList<>();
        for (Iterator<String> it = b.db.getJSONObject("statuses").getJSONObject(kind).keys(); it.hasNext(); ) {
            order.add(it.next());
        }
        String worst = order.get(0);
        JSONArray details = new JSONArray();
        for (JSONObject building : b.buildingsOf(r.user)) {
            for (JSONObject room : PaxiBackend.rooms(building)) {
                JSONObject meter = room.getJSONObject(kind);
                String status = meter.getString("status");
                if (order.indexOf(status) > order.indexOf(worst)) {
                    worst = status;
                }
                details.put(new JSONObject().put("status", status).put("label", b.statusLabel(kind, status, r.lang))
                        .put("detail", b.place(room, r.lang) + " · " + meter.getString("meter_no") + " · "
                                + PaxiBackend.number(PaxiBackend.latest(meter)) + " " + b.text(unit, r.lang)));
            }
        }
        return new JSONObject().put("status", worst).put("status_label", b.statusLabel(kind, worst, r.lang)).put("details", details);
    }

    private JSONObject ownBuilding(PaxiBackend.Req r) {
        for (JSONObject building : b.buildingsOf(r.user)) {
            if (building.optString("building_id").equals(r.get("building_id"))) {
                return building;
            }
        }
        return null;
    }

    private JSONObject floorzone(PaxiBackend.Req r) throws JSONException {
        JSONObject building = ownBuilding(r);
        if (building == null) {
            return b.fail("404", "not_found", r.lang);
        }
        JSONArray zones = new JSONArray();
        for (JSONObject zone : list(building, "floorzones")) {
            JSONArray rooms = new JSONArray();
            int rented = 0;
            for (JSONObject room : list(zone, "rooms")) {
                boolean leased = b.leaseOfRoom(room.getString("room_id")) != null;
                rented += leased ? 1 : 0;
                rooms.put(new JSONObject().put("room_id", room.getString("room_id")).put("room_title", room.getString("title"))
                        .put("room_status", leased ? "rented" : "available"));
            }
            zones.put(new JSONObject().put("floorzone_id", zone.getString("floorzone_id"))
                    .put("floorzone_title", PaxiBackend.tr(zone.get("title"), r.lang))
                    .put("floorzone_detail", String.format(b.text("rented_of", r.lang), rented, rooms.length()))
                    .put("rooms", rooms));
        }
        return ok(new JSONObject().put("building_id", building.getString("building_id"))
                .put("title", PaxiBackend.tr(building.get("title"), r.lang)).put("floorzones", zones));
    }

    private JSONObject roomDetail(PaxiBackend.Req r) throws JSONException {
        JSONObject room = b.room(r.get("room_id"));
        if (!b.buildingIds(r.user).contains(room.optString("building_id"))) {
            return b.fail("404", "not_found", r.lang);
        }
        JSONObject lease = b.leaseOfRoom(room.getString("room_id"));
        JSONObject leaseInfo = new JSONObject().put("room", room.getString("title")).put("tenant", "-").put("card_id", "-")
                .put("detail", b.text("no_lease", r.lang));
        if (lease != null) {
            leaseInfo.put("lease_id", lease.getString("lease_id")).put("tenant", b.who(lease)).put("card_id", b.cardId(lease))
                    .put("detail", b.leaseDetail(lease, r.lang));
        }
        JSONObject emeter = room.getJSONObject("emeter");
        JSONObject wmeter = room.getJSONObject("wmeter");
        return ok(new JSONObject().put("room_id", room.getString("room_id")).put("title", room.getString("title"))
                .put("building_label", PaxiBackend.tr(b.building(room.getString("building_id")).get("title"), r.lang) + " · "
                        + PaxiBackend.tr(b.zone(room).opt("title"), r.lang))
                .put("size", room.getInt("size") + " " + b.text("sqm", r.lang))
                .put("tenant_label", lease != null ? b.who(lease) : b.text("available", r.lang))
                .put("emeter", emeter.getString("meter_no") + " · " + PaxiBackend.number(PaxiBackend.latest(emeter)) + " " + b.text("kwh", r.lang))
                .put("wmeter", wmeter.getString("meter_no") + " · " + PaxiBackend.number(PaxiBackend.latest(wmeter)) + " " + b.text("m3", r.lang))
                .put("lease", leaseInfo));
    }

    /** The month asked, 1 to 12, and its year, or null. */
    private int[] monthYear(PaxiBackend.Req r) {
        try {
            int month = Integer.parseInt(r.get("month").trim());
            int year = Integer.parseInt(r.get("year").trim());
            return month >= 1 && month <= 12 ? new int[]{month, year} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject billing(PaxiBackend.Req r) throws JSONException {
        int[] asked = monthYear(r);
        if (asked == null) {
            return b.fail("400", "bad_month", r.lang);
        }
        int all = 0;
        int paid = 0;
        for (JSONObject lease : b.leasesOf(r.user)) {
            JSONObject bill = PaxiBackend.bill(lease, asked[1], asked[0]);
            if (bill != null) {
                all++;
                paid += bill.getString("status").equals("paid") ? 1 : 0;
            }
        }
        List<JSONObject> buildings = b.buildingsOf(r.user);
        return ok(new JSONObject().put("month", String.valueOf(asked[0])).put("year", String.valueOf(asked[1]))
                .put("first_building_id", buildings.isEmpty() ? "" : buildings.get(0).getString("building_id"))
                .put("mount_year_label", PaxiBackend.monthYear(asked[1], asked[0], r.lang))
                .put("paid_percent", PaxiBackend.percent(paid, all)).put("count_all", String.valueOf(all))
                .put("count_paid", String.valueOf(paid)).put("count_pending", String.valueOf(all - paid)));
    }

    /** Per floor zone of the building, the rooms whose bill of the month is paid (type paid) or not yet (type pending). */
    private JSONObject billingDetail(PaxiBackend.Req r) throws JSONException {
        int[] asked = monthYear(r);
        if (asked == null) {
            return b.fail("400", "bad_month", r.lang);
        }
        String type = r.get("type");
        if (!type.equals("paid") && !type.equals("pending")) {
            return b.fail("400", "bad_billing_type", r.lang);
        }
        JSONObject building = ownBuilding(r);
        if (building == null) {
            return b.fail("404", "not_found", r.lang);
        }
        JSONArray zones = new JSONArray();
        for (JSONObject zone : list(building, "floorzones")) {
            JSONArray rooms = new JSONArray();
            for (JSONObject room : list(zone, "rooms")) {
                JSONObject lease = b.leaseOfRoom(room.getString("room_id"));
                JSONObject bill = lease == null ? null : PaxiBackend.bill(lease, asked[1], asked[0]);
                if (bill != null && bill.getString("status").equals("paid") == type.equals("paid")) {
                    rooms.put(new JSONObject().put("room_id", room.getString("room_id")).put("room", room.getString("title"))
                            .put("rent_key", bill.getString("rent_key")).put("status", bill.getString("status"))
                            .put("status_label", b.statusLabel("bill", bill.getString("status"), r.lang))
                            .put("name", b.who(lease)).put("total", b.baht(b.total(bill), r.lang))
                            .put("pdf_url", b.pageUrl(r.lang, "invoice", bill.getString("rent_key"))));
                }
            }
            zones.put(new JSONObject().put("floorzone_id", zone.getString("floorzone_id"))
                    .put("label", PaxiBackend.tr(zone.get("title"), r.lang)).put("rooms", rooms));
        }
        return ok(new JSONObject().put("month", String.valueOf(asked[0])).put("year", String.valueOf(asked[1]))
                .put("building_id", building.getString("building_id")).put("type", type).put("floorzones", zones));
    }

    private JSONObject complainDetail(JSONObject c, PaxiBackend.Req r) throws JSONException {
        JSONArray next = new JSONArray();
        JSONArray flow = b.db.getJSONObject("complain_flow").optJSONArray(c.getString("status"));
        for (int i = 0; flow != null && i < flow.length(); i++) {
            next.put(new JSONObject().put("status", flow.getString(i)).put("label", b.statusLabel("complain", flow.getString(i), r.lang)));
        }
        String detail = "<p><b>" + PaxiBackend.esc(b.typeLabel(c.getString("type"), r.lang)) + "</b> · "
                + PaxiBackend.esc(b.place(b.room(c.getString("room_id")), r.lang)) + "</p><p>" + PaxiBackend.esc(c.getString("detail"))
                + "</p><p><i>" + PaxiBackend.esc(b.who(c)) + " · " + PaxiBackend.date(c.getString("at"), r.lang) + " "
                + PaxiBackend.time(c.getString("at")) + "</i></p>";
        return ok(new JSONObject().put("complain_id", c.getString("complain_id")).put("status", c.getString("status"))
                .put("status_label", b.statusLabel("complain", c.getString("status"), r.lang))
                .put("next_statuses", next).put("detail", detail).put("logs", b.logs(c, r.lang)));
    }

    /** Moves the complaint to one of its next statuses and logs the comment. */
    private JSONObject update(PaxiBackend.Req r) throws JSONException {
        JSONObject c = b.complain(r);
        if (c == null) {
            return b.fail("404", "not_found", r.lang);
        }
        JSONArray flow = b.db.getJSONObject("complain_flow").optJSONArray(c.getString("status"));
        boolean allowed = false;
        for (int i = 0; flow != null && i < flow.length(); i++) {
            allowed |= flow.getString(i).equals(r.get("new_status"));
        }
        if (!allowed) {
            return b.fail("400", "bad_status", r.lang);
        }
        if (r.get("comment").trim().isEmpty()) {
            return b.fail("400", "empty_comment", r.lang);
        }
        c.put("status", r.get("new_status"));
        c.getJSONArray("logs").put(new JSONObject().put("status", r.get("new_status")).put("user_key", r.key())
                .put("comment", r.get("comment")).put("at", PaxiBackend.now()));
        return complainDetail(c, r);
    }
}
