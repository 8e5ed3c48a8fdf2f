/*
 * Groups IM messages under one time label: setTime stores the timestamp and rebuilds tag from it
 * via StringUtil.msgDateFormat, keeping both consistent.
 */
package net.melterex.tongtongtongv5.tab2;

import com.tencent.TIMMessage;

import java.util.ArrayList;

import net.melterex.tongtongtongv5.utils.StringUtil;

public class ChatModel {
    public String tag = "";
    public ArrayList<TIMMessage> msgList = new ArrayList<>();
    private long time = 0;
    public void setTime(long _time){
        time = _time;
        tag = StringUtil.msgDateFormat(time);
    }
    public long getTime(){
        return time;
    }
}
