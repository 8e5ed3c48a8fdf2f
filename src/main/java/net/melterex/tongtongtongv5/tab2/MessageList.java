/*
 * Shows one-to-one conversations from TIMManager as a list. Each row holds the peer id, the unread
 * count, the formatted time of the last message and a preview of it. Name, image, sex and age are
 * filled from a JSON profile array cached under "local_profile", refreshed from a server request
 * for the listed ids. The list rebuilds when constructed, on every new message through the
 * listener, and on onResume. The owner must call onDestory to remove the listener. A tap opens
 * ChatWindow for the row, and a long press offers deletion.
 */
package net.melterex.tongtongtongv5.tab2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;

import java.util.ArrayList;
import java.util.List;

import net.melterex.tongtongtongv5.ActionSheet;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.StringUtil;
import net.melterex.tongtongtongv5.views.NetImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageList extends LinearLayout{
	
	ListView vListView;
	List<ChatListModel> mData;
	Adapter mAdapter;
	/**
	 * The background request sets this to true after a reply other than "ERROR_NETWORK". From then
	 * on, loadList skips the network whenever the cached profiles cover every row.
	 */
	boolean mFirstLoad=false;
	
	TIMMessageListener mMessageListner=new TIMMessageListener() {
		@Override
		public boolean onNewMessages(List<TIMMessage> arg0) {
			loadList();
			return false;
		}
	};
	public MessageList(Context context){
		super(context);
		init();
	}
	public MessageList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		View.inflate(getContext(), R.layout.tab2_message_list, this);
		vListView=(ListView)findViewById(R.id.listview);
		
		mData=new ArrayList<ChatListModel>();
		mAdapter=new Adapter();
		vListView.setAdapter(mAdapter);
		
		vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				// Positions index mData directly because the list has no header rows.
				final ChatListModel row=mData.get(position);
				JSONObject obj=new JSONObject();
				try{
					obj.put("name", row.name);
					obj.put("img", row.img);
					obj.put("phone", row.phone);
					obj.put("sex", row.sex);
					obj.put("age", row.age);
					// The profile travels through the shared MainActivity.params map under
					// "user_data". The intent carries only that key.
					MainActivity.params(getContext()).put("user_data", obj);
					Intent intent=new Intent(getContext(), ChatWindow.class);
					intent.putExtra("data_key", "user_data");
					getContext().startActivity(intent);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		});
		
		vListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				final ChatListModel row=mData.get(position);
				ActionSheet ac=new ActionSheet(getContext(), new String[]{getContext().getString(R.string.delete)});
				ac.setItemChangeListner(new ActionSheet.ItemChangeListner() {
					@Override
					public void onChange(int index) {
						if(index==0){
							// The row is removed from the list only if the conversation and its
							// local messages were deleted.
							boolean re=TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, row.phone);
							if(re){
								mData.remove(row);
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				});
				ac.show();
				return true;
			}
		});
		loadList();
		
		TIMManager.getInstance().addMessageListener(mMessageListner);
	}
	
	/**
	 * For each entry of the array, the first row with the same phone gets img, name, sex and age,
	 * and the search stops there. Entries with unknown phones are ignored, and rows without an
	 * entry keep their values. A malformed result throws before the cache write, so only a fully
	 * parsed array is stored.
	 */
	private void setProfile(String result){
		try {
			JSONArray arr=new JSONArray(result);
			for(int i=0;i<arr.length();i++){
				JSONObject r=arr.getJSONObject(i);
				for(ChatListModel m:mData){
					if(m.phone.equals(r.getString("phone"))){
						m.img=r.getString("img");
						m.name=r.getString("name");
						m.sex=r.getString("sex");
						m.age=r.getString("age");
						break;
					}
				}
			}
			mAdapter.notifyDataSetChanged();
			Cache.set(getContext(), "local_profile", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds mData from scratch each time, so repeated calls never duplicate rows.
	 */
	private void loadList(){
		mData.clear();
		
		String ids="";
		for(int i=0;i<TIMManager.getInstance().getConversationCount();i++){
			TIMConversation row=TIMManager.getInstance().getConversationByIndex(i);
			// Skipped conversations are those with an empty peer, no last message, or the two
			// service peers. They are also left out of the ids sent to the server.
			if(row.getPeer().equals("")){
				continue;
			}
			if(row.getLastMsgs(1).size()==0){
				continue;
			}
			if(row.getPeer().equals("rest_admin")){
				continue;
			}
			if(row.getPeer().equals("t5_translator")){
				continue;
			}
			// peer ids joined with an URL-encoded comma
			ids+=ids.equals("")?"":"%2C";
			ids+=row.getPeer();
			
			ChatListModel obj=new ChatListModel();
			obj.phone=row.getPeer();
			// Example: the three peers "a", "b" and "c" produce ids "a%2Cb%2Cc".
			obj.count=(int)row.getUnreadMessageNum();
			TIMMessage msg=row.getLastMsgs(1).get(0);
			// The message timestamp is in seconds and is multiplied by 1000 to get milliseconds
			// for formatting.
			obj.date=StringUtil.msgDateFormat(msg.timestamp()*1000);
			TIMElem m=msg.getElement(0);
			String str;
			
			// Only the first element of the last message is read. Custom data is parsed as JSON: a
			// "text" type shows its text, while sound, image and call show localized labels. Any
			// other type, unparseable data or non-custom element shows msg_type_no.
			if(m.getType()==TIMElemType.Custom){
				TIMCustomElem el=(TIMCustomElem)m;
				try {
					JSONObject mobj=new JSONObject(new String(el.getData()));
					if(mobj.getString("type").equals("text")){
						str=mobj.getString("text");
					}else if(mobj.getString("type").equals("sound")){
						str=getContext().getString(R.string.msg_type_sound);
					}else if(mobj.getString("type").equals("image")){
						str=getContext().getString(R.string.msg_type_image);
					}else if(mobj.getString("type").equals("call")){
						str=getContext().getString(R.string.msg_type_call);
					}else{
						str=getContext().getString(R.string.msg_type_no);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					str=getContext().getString(R.string.msg_type_no);
				}
			}else{
				str=getContext().getString(R.string.msg_type_no);
			}
			obj.content=str;
			mData.add(obj);
		}
		final String idsp=ids;
		// Created on the calling thread so setProfile and the toast run there when the reply
		// arrives.
		Handler hand=new Handler(){
			@Override
			public void handleMessage(final Message msg) {
				String result=(String)msg.obj;
				if(result.equals("ERROR_NETWORK")){
					Toast.makeText(getContext(), R.string.more_net, 2000).show();
				}else{
					setProfile(result);
				}
			}
		};
		
		// Cached profiles are applied at once so names appear before any network reply. A row
		// missing a name or image counts as new. After one successful load with no new rows, the
		// method returns without a request.
		String result=Cache.getString(getContext(), "local_profile");
		if(!result.equals("")){
			setProfile(result);
			boolean haveNew=false;
			for(ChatListModel m:mData){
				if(m.name.equals("")||m.img.equals("")){
					System.out.println(m.phone+":name:"+m.name+":"+m.img);
					haveNew=true;
					break;
				}
			}
			if(mFirstLoad&&!haveNew){
				return;
			}
		}
        
        new Thread(){
            public void run(){
                String url="http://api.chat-service.example/client.php?action=member_profile&token="+Cache.getString(getContext(), "login_token");
                url+="&ids="+idsp;
                String result=Http.requestGet(url,false);
                Message msg=new Message();
                msg.obj=result;
                hand.sendMessage(msg);
                if(!result.equals("ERROR_NETWORK")){
                	// Set from the worker thread after the reply has been posted to the Handler.
                	mFirstLoad=true;
                }
            }
        }.start();
	}
	
	/**
	 * Must be called when the view is discarded. Main does this in onDestroy.
	 */
	public void onDestory(){
		TIMManager.getInstance().removeMessageListener(mMessageListner);
	}
	
	class Adapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mData.size();
		}
		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		@Override
		public View getView(final int position, View v, ViewGroup container) {
			if(v==null){
				v=View.inflate(getContext(), R.layout.cell_message_list, null);
			}
			final ChatListModel row=mData.get(position);
			((TextView)v.findViewById(R.id.title_text)).setText(row.name);
			// The unread badge is hidden for a count of 0 and shown with the number otherwise.
			v.findViewById(R.id.count).setVisibility(row.count>0?VISIBLE:GONE);
			((TextView)v.findViewById(R.id.count)).setText(row.count+"");
			((TextView)v.findViewById(R.id.date)).setText(row.date);
			((TextView)v.findViewById(R.id.content_text)).setText(row.content);
			((NetImageView)v.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.img), R.drawable.noimage);
			return v;
		}
	}

	public void onResume() {
		// Reloads so unread counts and previews reflect messages read elsewhere.
		loadList();
	}
}
