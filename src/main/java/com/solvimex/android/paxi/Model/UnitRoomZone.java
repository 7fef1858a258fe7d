/*
 * Holds one room in a zone as id, title and status strings, stored as given.
 */
package com.solvimex.android.paxi.Model;

public class UnitRoomZone {

        public String id;
        public String title;
        public String status;

        public UnitRoomZone(String _id, String _title, String _status){
                id = _id;
                title = _title;
                status = _status;
        }
}
