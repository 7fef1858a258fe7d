/*
 * Holds one rented room as five strings, room id, title, name, cost and a PDF URL, stored as given
 * with no checks or parsing.
 */
package com.solvimex.android.paxi.Model;

public class RoomRent {

        public String room_id;
        public String title;
        public String name;
        public String cost;
        public String pdf_url;

        public RoomRent(String _room_id, String _title, String _name, String _cost, String _pdf_url){
                room_id = _room_id;
                title = _title;
                name = _name;
                cost = _cost;
                pdf_url = _pdf_url;
        }
}
