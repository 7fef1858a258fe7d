/*
 * Holds one webboard comment as strings stored as given: an id, the author name, the message, the
 * date and the is_edited and can_edit values. WebboardCommentAdapter shows only name, msg and
 * date.
 */
package com.solvimex.android.paxi.Model;

public class Comment {

        public String comment_id;
        public String name;
        public String msg;
        public String date;
        public String is_edited;
        public String can_edit;

        public Comment(String _comment_id, String _name, String _msg, String _date, String _is_edited, String _can_edit){
                comment_id = _comment_id;
                name = _name;
                msg = _msg;
                date = _date;
                is_edited = _is_edited;
                can_edit = _can_edit;
        }
}
