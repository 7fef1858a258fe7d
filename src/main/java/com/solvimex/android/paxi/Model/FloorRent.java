/*
 * Pairs a floor label with the JSON array of its rooms, both stored as given.
 */
package com.solvimex.android.paxi.Model;

import org.json.JSONArray;

public class FloorRent {

        public String floor_label;
        public JSONArray rooms;

        public FloorRent (String _floor_label, JSONArray _rooms){
                floor_label = _floor_label;
                rooms = _rooms;
        }
}
