/*
 * Holds one meter entry as three strings, date, time and meter, stored as given.
 */
package com.solvimex.android.paxi.Model;

public class MeterHomeTenant {

        public String date;
        public String time;
        public String meter;

        public MeterHomeTenant(String _date, String _time, String _meter){
                date = _date;
                time = _time;
                meter = _meter;
        }
}
