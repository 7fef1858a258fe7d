/*
 * Parses a JSON message of the form {"data":[{...}]} and keeps, for each of its fixed keys, the
 * nested JSON object under that key in a public field of the same name. The constructor does all
 * the work, and callers then read the fields directly. Parsing stops at the first failure, which
 * is only logged, so any field may be null afterwards and callers have to check before use.
 */
package com.solvimex.android.paxi.Model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LangAdmin {

	/**
	 * Tag for the debug log lines the constructor writes.
	 */
	private String TAG = LangAdmin.class.getSimpleName();
	/**
	 * Each field is set only by the constructor. It stays null if its key was never reached, was
	 * missing, or did not hold an object.
	 */
	public JSONObject album;
	public JSONObject back;
	public JSONObject billing_id;
	public JSONObject billing_history;
	public JSONObject building;
	public JSONObject camera;
	public JSONObject card_id;
	public JSONObject change_lang;
	public JSONObject change_pwd;
	public JSONObject complain;
	public JSONObject confirm;
	public JSONObject current_wmeter;
	public JSONObject current_emeter;
	public JSONObject datetime;
	public JSONObject ecost;
	public JSONObject email;
	public JSONObject email_reset_pwd;
	public JSONObject emeter;
	public JSONObject enter_passcode;
	public JSONObject epu;
	public JSONObject floorzone;
	public JSONObject forgot_pwd;
	public JSONObject home;
	public JSONObject lang;
	public JSONObject lease;
	public JSONObject lease_image;
	public JSONObject my_profile;
	public JSONObject meter;
	public JSONObject name;
	public JSONObject notice;
	public JSONObject paid;
	public JSONObject password;
	public JSONObject payment;
	public JSONObject payment_pending;
	public JSONObject pay_with_slip;
	public JSONObject pay_with_credit;
	public JSONObject other;
	public JSONObject owner;
	public JSONObject rent;
	public JSONObject rent_month;
	public JSONObject rent_total;
	public JSONObject room;
	public JSONObject room_all;
	public JSONObject room_rented;
	public JSONObject room_size;
	public JSONObject search;
	public JSONObject select_building;
	public JSONObject select_floor;
	public JSONObject select_floorzone;
	public JSONObject select_room;
	public JSONObject select_zone;
	public JSONObject send;
	public JSONObject set_passcode;
	public JSONObject sign_in;
	public JSONObject sign_out;
	public JSONObject slip_upload;
	public JSONObject society;
	public JSONObject status;
	public JSONObject tenant;
	public JSONObject tenant_all;
	public JSONObject unit;
	public JSONObject upload;
	public JSONObject webboard;
	public JSONObject wcost;
	public JSONObject wmeter;
	public JSONObject wpu;

	/**
	 * The message must be the JSON text itself. The constructor never passes a JSONException on to
	 * its caller.
	 */
	public LangAdmin(String message){

		try {
			// Logs the whole raw message at debug level before parsing, so any text passed in
			// shows up in the debug log.
			Log.d(TAG, "LangAdmin:message " + message);

			// Throws JSONException if the text is not a JSON object, which leaves every field
			// null.
			JSONObject jmsg = new JSONObject(message);

			// Only the first element of the data array is read. A missing data key, an empty array
			// or a first element that is not an object throws here and leaves all fields null.
			JSONObject jdata = jmsg.getJSONArray("data").getJSONObject(0);

			// Keys are read one at a time in this order, and getJSONObject throws on a missing key
			// or a non-object value. For example, if epu is absent, album through enter_passcode
			// are filled, while epu and every later field stay null.
			album = jdata.getJSONObject("album");
			back = jdata.getJSONObject("back");
			billing_id = jdata.getJSONObject("billing_id");
			billing_history = jdata.getJSONObject("billing_history");
			building = jdata.getJSONObject("building");
			camera = jdata.getJSONObject("camera");
			card_id = jdata.getJSONObject("card_id");
			change_lang = jdata.getJSONObject("change_lang");
			change_pwd = jdata.getJSONObject("change_pwd");
			complain = jdata.getJSONObject("complain");
			confirm = jdata.getJSONObject("confirm");
			current_wmeter = jdata.getJSONObject("current_wmeter");
			current_emeter = jdata.getJSONObject("current_emeter");
			datetime = jdata.getJSONObject("datetime");
			ecost = jdata.getJSONObject("ecost");
			email = jdata.getJSONObject("email");
			email_reset_pwd = jdata.getJSONObject("email_reset_pwd");
			emeter = jdata.getJSONObject("emeter");
			enter_passcode = jdata.getJSONObject("enter_passcode");
			epu = jdata.getJSONObject("epu");
			floorzone = jdata.getJSONObject("floorzone");
			forgot_pwd = jdata.getJSONObject("forgot_pwd");
			home = jdata.getJSONObject("home");
			lang = jdata.getJSONObject("lang");
			lease = jdata.getJSONObject("lease");
			lease_image = jdata.getJSONObject("lease_image");
			my_profile = jdata.getJSONObject("my_profile");
			meter = jdata.getJSONObject("meter");
			name = jdata.getJSONObject("name");
			notice = jdata.getJSONObject("notice");
			paid = jdata.getJSONObject("paid");
			password = jdata.getJSONObject("password");
			payment = jdata.getJSONObject("payment");
			payment_pending = jdata.getJSONObject("payment_pending");
			pay_with_slip = jdata.getJSONObject("pay_with_slip");
			pay_with_credit = jdata.getJSONObject("pay_with_credit");
			other = jdata.getJSONObject("other");
			owner = jdata.getJSONObject("owner");
			rent = jdata.getJSONObject("rent");
			rent_month = jdata.getJSONObject("rent_month");
			rent_total = jdata.getJSONObject("rent_total");
			room = jdata.getJSONObject("room");
			room_all = jdata.getJSONObject("room_all");
			room_rented = jdata.getJSONObject("room_rented");
			room_size = jdata.getJSONObject("room_size");
			search = jdata.getJSONObject("search");
			select_building = jdata.getJSONObject("select_building");
			select_floor = jdata.getJSONObject("select_floor");
			select_floorzone = jdata.getJSONObject("select_floorzone");
			select_room = jdata.getJSONObject("select_room");
			select_zone = jdata.getJSONObject("select_zone");
			send = jdata.getJSONObject("send");
			set_passcode = jdata.getJSONObject("set_passcode");
			sign_in = jdata.getJSONObject("sign_in");
			sign_out = jdata.getJSONObject("sign_out");
			slip_upload = jdata.getJSONObject("slip_upload");
			society = jdata.getJSONObject("society");
			status = jdata.getJSONObject("status");
			tenant = jdata.getJSONObject("tenant");
			tenant_all = jdata.getJSONObject("tenant_all");
			unit = jdata.getJSONObject("unit");
			upload = jdata.getJSONObject("upload");
			webboard = jdata.getJSONObject("webboard");
			wcost = jdata.getJSONObject("wcost");
			wmeter = jdata.getJSONObject("wmeter");
			wpu = jdata.getJSONObject("wpu");

		} catch (JSONException e) {
			// The failure is only logged. The constructor still returns normally, leaving the
			// object partly filled.
			Log.d(TAG, "LangAdmin: " + e.getMessage());

		}
	}
}
