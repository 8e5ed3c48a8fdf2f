/*
 * Holds one chat-list row; its strings start empty instead of null, and count starts at zero.
 */
package net.melterex.tongtongtongv5.tab2;

public class ChatListModel {
    public String img = "";
    public String name = "";
    public String content = "";
    public String date = "";
    public String phone = "";
    public String sex = "";
    public String age = "";
    public int count;
}
