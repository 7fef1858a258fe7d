/*
 * Part of the stand-in for the app's real backend, which can't be had here (see PaxiBackend):
 * the tenant/ paths of the client API, answered from the signed-in tenant's leases, bills,
 * meters and complaints. Notices, the webboard and change_pwd are in PaxiBackend.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.Iterator;
import java.util.List;

import static backend.PaxiBackend.list;
import static backend.PaxiBackend.ok;

class TenantApi {
    private final PaxiBackend b;

    TenantApi(PaxiBackend b) {
        this.b = b;
    }

    JSONObject answer(String path, PaxiBackend.Req r) throws JSONException {
        switch (path) {
            case "rent/detail":
                return rentDetail(r);
            case "society/complain":
                return ok(complains(r));
            case "society/complain/create":
                return create(r);
            case "society/complain/detail":
                return complainDetail(r);
        }
        JSONObject lease = null;
        for (JSONObject l : b.leasesOf(r.user)) {
            if (l.getString("lease_id").equals(r.get("lease_id"))) {
                lease = l;
            }
        }
        if (lease == null) {
            return b.fail("404", "not_found", r.lang);
        }
        switch (path) {
            case "home":
                return home(lease, r);
            case "meter/today":
                return ok(new JSONObject().put("url_chart", b.pageUrl(r.lang, "chart", lease.getString("lease_id"))));
            case "rent":
                return ok(rents(lease, r));
            case "rent/history":
                return ok(history(lease, r));
            case "lease":
                return ok(new JSONObject().put("url_pdf", b.pageUrl(r.lang, "lease", lease.getString("lease_id"))));
            case "my_profile":
                return profile(lease, r);
        }
        return b.fail("404", "bad_path", r.lang);
    }

    /** The bill of the current month, or the latest one. */
    private JSONObject currentBill(JSONObject lease) {
        YearMonth now = YearMonth.now();
        JSONObject bill = PaxiBackend.bill(lease, now.getYear(), now.getMonthValue());
        List<JSONObject> bills = PaxiBackend.bills(lease);
        return bill != null || bills.isEmpty() ? bill : bills.get(0);
    }

    private JSONObject home(JSONObject lease, PaxiBackend.Req r) throws JSONException {
        JSONObject room = b.room(lease.getString("room_id"));
        JSONObject bill = currentBill(lease);
        JSONObject rent = new JSONObject().put("line1", "").put("line2", b.baht(0, r.lang)).put("line3", "").put("detail", new JSONArray());
        JSONObject invoice = new JSONObject().put("url_pdf", "").put("line1", "").put("line2", "");
        if (bill != null) {
            rent.put("rent_key", bill.getString("rent_key")).put("line1", PaxiBackend.monthYear(bill, r.lang))
                    .put("line2", b.baht(b.total(bill), r.lang))
                    .put("line3", b.statusLabel("bill", bill.getString("status"), r.lang))
                    .put("detail", b.items(bill, r.lang, true));
            invoice.put("url_pdf", b.pageUrl(r.lang, "invoice", bill.getString("rent_key")))
                    .put("line1", PaxiBackend.monthName(bill.getInt("month"), r.lang))
                    .put("line2", String.valueOf(PaxiBackend.year(bill.getInt("year"), r.lang)));
        }
        return ok(new JSONObject().put("title", b.place(room, r.lang)).put("client_name", b.who(lease))
                .put("rent", rent).put("invoice", invoice)
                .put("emeter", meter(room.getJSONObject("emeter"), "kwh", r)).put("wmeter", meter(room.getJSONObject("wmeter"), "m3", r)));
    }

    private JSONObject meter(JSONObject meter, String unit, PaxiBackend.Req r) throws JSONException {
        JSONArray detail = new JSONArray();
        for (JSONObject reading : PaxiBackend.readings(meter)) {
            detail.put(new JSONObject().put("date", PaxiBackend.date(reading.getString("at"), r.lang))
                    .put("time", PaxiBackend.time(reading.getString("at"))).put("meter", PaxiBackend.number(reading.getDouble("meter"))));
        }
        return new JSONObject().put("meter_no", meter.getString("meter_no"))
                .put("line1", PaxiBackend.number(PaxiBackend.latest(meter)) + " " + b.text(unit, r.lang)).put("detail", detail);
    }

    private JSONArray rents(JSONObject lease, PaxiBackend.Req r) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject bill : PaxiBackend.bills(lease)) {
            data.put(new JSONObject().put("rent_key", bill.getString("rent_key")).put("status", bill.getString("status"))
                    .put("status_label", b.statusLabel("bill", bill.getString("status"), r.lang))
                    .put("line1", PaxiBackend.monthYear(bill, r.lang)).put("line2", b.baht(b.total(bill), r.lang)));
        }
        return data;
    }

    private JSONObject rentDetail(PaxiBackend.Req r) throws JSONException {
        for (JSONObject lease : b.leasesOf(r.user)) {
            for (JSONObject bill : list(lease, "bills")) {
                if (bill.getString("rent_key").equals(r.get("rent_key"))) {
                    return ok(rentDetail(lease, bill, r));
                }
            }
        }
        return b.fail("404", "not_found", r.lang);
    }

    private JSONObject rentDetail(JSONObject lease, JSONObject bill, PaxiBackend.Req r) throws JSONException {
        // items are the rent, the electricity, the water, then the monthly fees
        JSONArray items = b.items(bill, r.lang, true);
        JSONArray fees = new JSONArray();
        for (int i = 3; i < items.length(); i++) {
            fees.put(new JSONObject().put("item", items.getJSONObject(i).getString("label")).put("fee", items.getJSONObject(i).getString("cost")));
        }
        JSONObject detail = new JSONObject().put("rent", items.getJSONObject(0).getString("cost"))
                .put("ecost", items.getJSONObject(1).getString("cost")).put("wcost", items.getJSONObject(2).getString("cost"))
                .put("monthly_fee", fees);
        // What the bank-slip screen needs: the amount, a transfer time to start from, and where the slip goes.
        LocalDateTime now = LocalDateTime.now();
        JSONObject tenant = b.user(lease.getString("user_key"));
        JSONObject s3 = b.db.getJSONObject("s3");
        JSONObject payment = new JSONObject().put("billing_key", bill.getString("rent_key"))
                .put("total", PaxiBackend.money(b.total(bill)))
                .put("date", String.format("%02d/%02d/%d", now.getDayOfMonth(), now.getMonthValue(), now.getYear()))
                .put("time", String.format("%02d:%02d", now.getHour(), now.getMinute()))
                .put("hrs", String.format("%02d", now.getHour())).put("min", String.format("%02d", now.getMinute()))
                .put("s3_path", b.slipPath(lease)).put("s3_filename", b.slipFile(bill))
                .put("s3_bucket", s3.getString("bucket")).put("s3_key", tenant.getString("s3_key"))
                .put("s3_secret", tenant.getString("s3_secret")).put("s3_poolid", s3.getString("poolid"));
        return new JSONObject().put("rent_key", bill.getString("rent_key")).put("status", bill.getString("status"))
                .put("status_label", b.statusLabel("bill", bill.getString("status"), r.lang))
                .put("line1", PaxiBackend.monthYear(bill, r.lang)).put("line2", b.baht(b.total(bill), r.lang))
                .put("detail", detail).put("payment", payment);
    }

    /** The bills of the months before this one, newest first. */
    private JSONArray history(JSONObject lease, PaxiBackend.Req r) throws JSONException {
        YearMonth now = YearMonth.now();
        JSONArray data = new JSONArray();
        for (JSONObject bill : PaxiBackend.bills(lease)) {
            if (PaxiBackend.month(bill) < now.getYear() * 12 + now.getMonthValue() - 1) {
                data.put(new JSONObject().put("no", String.valueOf(data.length() + 1)).put("rent_key", bill.getString("rent_key"))
                        .put("month", String.valueOf(bill.getInt("month"))).put("year", String.valueOf(bill.getInt("year")))
                        .put("label", PaxiBackend.monthYear(bill, r.lang)).put("cost", PaxiBackend.money(b.total(bill)))
                        .put("status", bill.getString("status")).put("detail", b.items(bill, r.lang, false)));
            }
        }
        return data;
    }

    private JSONObject profile(JSONObject lease, PaxiBackend.Req r) throws JSONException {
        JSONObject user = r.user;
        return ok(new JSONObject().put("fullname", user.getString("fullname")).put("key", user.getString("key"))
                .put("email", user.getString("email")).put("phone_no", user.getString("phone_no"))
                .put("room", b.place(b.room(lease.getString("room_id")), r.lang))
                .put("active_at", PaxiBackend.date(lease.getString("at"), r.lang)).put("address", user.getString("address"))
                .put("province", user.getString("province")).put("postcode", user.getString("postcode")));
    }

    /** data[0]: the tenant's complaints and the complaint types, as the create dialog lists them. */
    private JSONArray complains(PaxiBackend.Req r) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject c : b.complains(r.user)) {
            rows.put(b.complainRow(c, r));
        }
        JSONArray types = new JSONArray();
        for (JSONObject type : list(b.db, "complain_types")) {
            types.put(PaxiBackend.tr(type, r.lang));
        }
        return new JSONArray().put(new JSONObject().put("complains", rows).put("type_all", types));
    }

    /** A new complaint: a known type (by its label in either language) and a detail; its first log is the detail. */
    private JSONObject create(PaxiBackend.Req r) throws JSONException {
        String type = null;
        for (JSONObject t : list(b.db, "complain_types")) {
            if (r.get("type").equals(t.getString("en")) || r.get("type").equals(t.getString("th")) || r.get("type").equals(t.getString("type"))) {
                type = t.getString("type");
            }
        }
        if (type == null) {
            return b.fail("400", "bad_type", r.lang);
        }
        if (r.get("detail").trim().isEmpty()) {
            return b.fail("400", "empty_detail", r.lang);
        }
        List<JSONObject> leases = b.leasesOf(r.user);
        if (leases.isEmpty()) {
            return b.fail("404", "not_found", r.lang);
        }
        Iterator<String> flow = b.db.getJSONObject("complain_flow").keys();
        String status = flow.next();
        String at = PaxiBackend.now();
        JSONObject log = new JSONObject().put("status", status).put("user_key", r.key()).put("comment", r.get("detail")).put("at", at);
        b.db.getJSONArray("complains").put(new JSONObject().put("complain_id", String.valueOf(b.nextId()))
                .put("room_id", leases.get(0).getString("room_id")).put("user_key", r.key()).put("type", type)
                .put("status", status).put("detail", r.get("detail")).put("at", at).put("logs", new JSONArray().put(log)));
        return ok(complains(r));
    }

    private JSONObject complainDetail(PaxiBackend.Req r) throws JSONException {
        JSONObject c = b.complain(r);
        if (c == null) {
            return b.fail("404", "not_found", r.lang);
        }
        return ok(new JSONObject().put("complain_id", c.getString("complain_id")).put("type", b.typeLabel(c.getString("type"), r.lang))
                .put("status", c.getString("status")).put("status_label", b.statusLabel("complain", c.getString("status"), r.lang))
                .put("detail", c.getString("detail")).put("logs", b.logs(c, r.lang)));
    }
}
