/*
 * Holds a floor zone as id, title and detail strings, plus the JSON array of its rooms, kept as
 * the reference passed in.
 */
package com.solvimex.android.paxi.Model;

import org.json.JSONArray;

public class UnitFloorZone {

        public String id;
        public String title;
        public String detail;
        public JSONArray rooms;

        public UnitFloorZone(String _id, String _title, String _detail, JSONArray _rooms){
                id = _id;
                title = _title;
                detail = _detail;
                rooms = _rooms;
        }
}
