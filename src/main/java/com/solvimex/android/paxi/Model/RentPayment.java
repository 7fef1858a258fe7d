/*
 * Holds one rent payment entry as five strings: a rent key, a status with its display label and
 * two text lines, each stored as passed.
 */
package com.solvimex.android.paxi.Model;

public class RentPayment {

        public String rent_key;
        public String status;
        public String status_label;
        public String line1;
        public String line2;

        public RentPayment(String _rent_key, String _status, String _status_label, String _line1, String _line2){
                rent_key = _rent_key;
                status = _status;
                status_label = _status_label;
                line1 = _line1;
                line2 = _line2;
        }
}
