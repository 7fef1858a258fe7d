/*
 * Holds one entry for the society lists, shared by several list adapters that each read a
 * different subset of fields. Each of the five constructors fills its own subset and leaves every
 * other field null. A reader must therefore know which constructor built an entry before using a
 * field.
 */
package com.solvimex.android.paxi.Model;

import org.json.JSONArray;

public class Society {

        public String line1;
        public String line2;
        public String line3;
        public String title;
        public String detail;
        public String status;
        public String status_label;
        public JSONArray logs;
        public JSONArray comments;

        public String webboard_id;
        public String creator_name;
        public String creator_type;
        public String count_comment;
        public String complain_id;

        /**
         * Used for entries with a status and a log array. With eight arguments, a literal null as
         * the last one would match both this and the all-string webboard constructor, so it needs
         * a cast.
         */
        public Society(String _line1, String _line2, String _line3, String _title, String _detail, String _status, String _status_label, JSONArray _logs){
                line1 = _line1;
                line2 = _line2;
                line3 = _line3;
                title = _title;
                detail = _detail;
                status = _status;
                status_label = _status_label;
                logs = _logs;
        }

        /**
         * Fills only the three lines, the title and the detail. Status, the arrays and the ids
         * stay null.
         */
        public Society(String _line1, String _line2, String _line3, String _title, String _detail){
                line1 = _line1;
                line2 = _line2;
                line3 = _line3;
                title = _title;
                detail = _detail;
        }

        public Society(String _line1, String _line2, String _line3, String _title, String _detail, JSONArray _comments){
                line1 = _line1;
                line2 = _line2;
                line3 = _line3;
                title = _title;
                detail = _detail;
                comments = _comments;
        }

        public Society(String _webboard_id, String _line1, String _line2, String _line3, String _title, String _creator_name, String _creator_type, String _count_comment){
                webboard_id = _webboard_id;
                line1 = _line1;
                line2 = _line2;
                line3 = _line3;
                title = _title;
                creator_name = _creator_name;
                creator_type = _creator_type;
                count_comment = _count_comment;
        }

        /**
         * Leaves title null, and SocietyComplainAdapter shows detail in the title view instead.
         */
        public Society(String _complain_id, String _line1, String _line2, String _line3, String _detail, String _status, String _status_label){
                complain_id = _complain_id;
                line1 = _line1;
                line2 = _line2;
                line3 = _line3;
                detail = _detail;
                status = _status;
                status_label = _status_label;
        }
}
