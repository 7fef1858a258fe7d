/*
 * Holds a meter status for WMeterStatusAdapter, which colours the row by status and shows
 * status_label and detail as text.
 */
package com.solvimex.android.paxi.Model;

public class MeterStatus {

        public String status;
        public String status_label;
        public String detail;

        public MeterStatus(String _status, String _status_label, String _detail){
                status = _status;
                status_label = _status_label;
                detail = _detail;
        }
}
