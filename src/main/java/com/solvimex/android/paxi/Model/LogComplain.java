/*
 * Holds one complaint log entry as six strings: a status and its label, a name and user type, a
 * comment and a date, each stored exactly as passed to the constructor.
 */
package com.solvimex.android.paxi.Model;

public class LogComplain {

        public String status;
        public String status_label;
        public String name;
        public String user_type;
        public String comment;
        public String date;

        public LogComplain(String _status, String _status_label, String _name, String _user_type, String _comment, String _date){
                status = _status;
                status_label = _status_label;
                name = _name;
                user_type = _user_type;
                comment = _comment;
                date = _date;
        }
}
