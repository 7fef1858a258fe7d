/*
 * Holds one rent history entry: number, month, year, label and cost as strings, plus the detail
 * JSON array, which is kept as the object passed in and not parsed.
 */
package com.solvimex.android.paxi.Model;

import org.json.JSONArray;

public class RentHistory {

        public String no;
        public String month;
        public String year;
        public String label;
        public String cost;
        public JSONArray detail;

        public RentHistory (String _no, String _month, String _year, String _label, String _cost, JSONArray _detail){
                no = _no;
                month = _month;
                year = _year;
                label = _label;
                cost = _cost;
                detail = _detail;
        }
}
