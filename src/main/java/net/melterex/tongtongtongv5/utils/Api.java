/*
 * Central table of server endpoint strings, plus one helper that turns stored image paths into
 * full URLs. Every endpoint points at the same client.php script and differs only in its action
 * query value. That value mostly matches the constant name, but not always: API_PAY_WE uses
 * weixin_pay and API_ERROR_REPORT uses error. The API_ constants end in an ampersand, so callers
 * append their own key=value parameters. The URL_ constants end in token= and take a login token
 * appended directly. GET_IMG_ROOT is the only logic here and relies on the private IMG_ROOT
 * prefix.
 */
package net.melterex.tongtongtongv5.utils;

public class Api {
	/**
	 * Ends right after action= with no ampersand, so the caller must append the action name itself
	 * before any further parameters, e.g. API_ROOT + "login&".
	 */
	public static final String API_ROOT = "http://v5.chatapp.example/client.php?action=";
	public static final String API_SHARE_URL = "http://v5.chatapp.example/client.php?action=share&";
	public static final String API_LOGIN = "http://v5.chatapp.example/client.php?action=login&";
	public static final String API_LOGIN_SEND_CODE = "http://v5.chatapp.example/client.php?action=login_send_code&";
	public static final String API_SET_HEAD = "http://v5.chatapp.example/client.php?action=set_head&";
	public static final String API_USER_INFO_SET = "http://v5.chatapp.example/client.php?action=user_info_set&";
	public static final String API_GET_POINT = "http://v5.chatapp.example/client.php?action=get_point&";
	public static final String API_DEVICE = "http://v5.chatapp.example/client.php?action=device&";
	public static final String API_PAY_WE = "http://v5.chatapp.example/client.php?action=weixin_pay&";
	public static final String API_CUPHONE_LIST = "http://v5.chatapp.example/client.php?action=cuphone_list&";
    public static final String API_SAVE_CUPHONE = "http://v5.chatapp.example/client.php?action=save_cuphone&";
	public static final String API_CUPHONE_REV_LIST = "http://v5.chatapp.example/client.php?action=cuphone_rev_list&";
    public static final String API_CUPHONE_REV_DELETE = "http://v5.chatapp.example/client.php?action=cuphone_rev_delete&";
	public static final String API_ERROR_REPORT = "http://v5.chatapp.example/client.php?action=error&";
	/**
	 * The spelling sysnc is part of the action value actually sent, so changing it changes the
	 * request.
	 */
	public static final String API_MESSAGE_SYSNC = "http://v5.chatapp.example/client.php?action=message_sysnc&";
	//店铺
	public static final String API_STORE_CITY = "http://v5.chatapp.example/client.php?action=store_city&";
	public static final String API_STORE_CATEGORY = "http://v5.chatapp.example/client.php?action=store_category&";
	public static final String API_STORE_SEARCH_HINT = "http://v5.chatapp.example/client.php?action=store_search_hint&";
	public static final String API_STORE_SEARCH_MAIN = "http://v5.chatapp.example/client.php?action=store_search_main&";
    public static final String API_STORE_SEARCH_LIST = "http://v5.chatapp.example/client.php?action=store_search_list&";
	public static final String API_STORE_LIST = "http://v5.chatapp.example/client.php?action=store_list&";
	public static final String API_STORE_VIEW = "http://v5.chatapp.example/client.php?action=store_view&";
	public static final String API_STORE_REV_LIST = "http://v5.chatapp.example/client.php?action=store_rev_list&";
    public static final String API_STORE_REV_DELETE = "http://v5.chatapp.example/client.php?action=store_rev_delete&";
	public static final String API_STORE_REV = "http://v5.chatapp.example/client.php?action=store_rev&";
	public static final String API_STORE_MENU = "http://v5.chatapp.example/client.php?action=store_menu&";
	//好友
	public static final String API_FRIEND_CONFIRM_SET = "http://v5.chatapp.example/client.php?action=friend_confirm_set&";
	public static final String API_FRIEND_CONFIRM = "http://v5.chatapp.example/client.php?action=friend_confirm&";
	public static final String API_FRIEND_LIST = "http://v5.chatapp.example/client.php?action=friend_list&";
	public static final String API_FRIEND_SEARCH = "http://v5.chatapp.example/client.php?action=friend_search&";
	public static final String API_FRIEND_ADD = "http://v5.chatapp.example/client.php?action=friend_add&";
	//聊天室
	public static final String API_ROOM_LIST = "http://v5.chatapp.example/client.php?action=room_list&";
	public static final String API_ROOM_ENTER = "http://v5.chatapp.example/client.php?action=room_enter&";
	public static final String API_ROOM_EXIT = "http://v5.chatapp.example/client.php?action=room_exit&";
    public static final String API_SEND_SOUND = "http://v5.chatapp.example/client.php?action=send_sound&";
    public static final String API_SEND_IMAGE = "http://v5.chatapp.example/client.php?action=send_image&";
	public static final String API_AD_IMG_CLICK = "http://v5.chatapp.example/client.php?action=ad_img_click&";
	public static final String API_MEMBER_PROFILE = "http://v5.chatapp.example/client.php?action=member_profile&";
	public static final String API_COMMENT_LIST = "http://v5.chatapp.example/client.php?action=comment_list&";
	public static final String API_COMMENT_WRITE = "http://v5.chatapp.example/client.php?action=comment_write&";
	public static final String API_COMMENT_LIKE = "http://v5.chatapp.example/client.php?action=comment_like&";
	//同传
	public static final String API_TRANSLATOR_LIST_FREE = "http://v5.chatapp.example/client.php?action=translator_list_free&";
	public static final String API_TRANSLATOR_LIST_SAVE = "http://v5.chatapp.example/client.php?action=translator_list_save&";
    public static final String API_TRANS_PAY = "http://v5.chatapp.example/client.php?action=trans_pay&";
	public static final String API_TRANS_TEXT = "http://v5.chatapp.example/client.php?action=trans_text&";
    public static final String API_TRANS_SOUND = "http://v5.chatapp.example/client.php?action=trans_sound&";
	public static final String API_TRANS_REV_DELETE = "http://v5.chatapp.example/client.php?action=trans_rev_delete&";
    public static final String API_TRANS_REV = "http://v5.chatapp.example/client.php?action=trans_rev&";
	public static final String API_TRANS_USE = "http://v5.chatapp.example/client.php?action=trans_use&";
	//呼叫
	public static final String API_CALL_ALERT = "http://v5.chatapp.example/client.php?action=call_alert&";
    public static final String API_CALL_TRANS = "http://v5.chatapp.example/client.php?action=call_trans&";
    public static final String API_CALL_END = "http://v5.chatapp.example/client.php?action=call_end&";
    
    /**
     * Unlike the API_ constants, these end with token=, so a value appended directly becomes the
     * token parameter. For example, URL_MY_INFO + t ends in action=url_my_info&token=t. Any
     * further parameter needs its own leading ampersand.
     */
    public static final String URL_MY_INFO ="http://v5.chatapp.example/client.php?action=url_my_info&token=";
    public static final String URL_TELEPHONE ="http://v5.chatapp.example/client.php?action=url_telephone&token=";
    public static final String URL_TRANS_PRICE ="http://v5.chatapp.example/client.php?action=url_trans_price&token=";
    public static final String URL_TRANS_FILE ="http://v5.chatapp.example/client.php?action=url_trans_file&token=";
    public static final String URL_TRANS_HELP ="http://v5.chatapp.example/client.php?action=url_trans_help&token=";
    public static final String URL_TRANS_PAY ="http://v5.chatapp.example/client.php?action=url_trans_pay&token=";
    public static final String URL_MY_FUWU ="http://v5.chatapp.example/client.php?action=url_my_fuwu&token=";
    public static final String URL_MY_TIAOKUAN ="http://v5.chatapp.example/client.php?action=url_my_tiaokuan&token=";
    
	/**
	 * Private prefix for relative image paths. It ends in a slash, so GET_IMG_ROOT expects paths
	 * without a leading slash; a path that starts with one yields a double slash.
	 */
	private static final String IMG_ROOT = "http://v5.chatapp.example/imgs/";
	public static final int PAGE_LIMIT  =15;
	
	public static String GET_IMG_ROOT(String imgUrl){
		if (imgUrl == null) return "";
		// Trimming before the checks makes whitespace-only input count as empty, and lets padded
		// absolute URLs still be recognised.
		imgUrl = imgUrl.trim();
		if (imgUrl.equals("")) return "";
		
		if ((imgUrl.length()>7) && imgUrl.substring(0, 7).equals("http://")) {
			return imgUrl;
		}
		if ((imgUrl.length()>8) && imgUrl.substring(0, 8).equals("https://")) {
			return imgUrl;
		}
		
		imgUrl = IMG_ROOT+imgUrl;
		return imgUrl;
	}
}
