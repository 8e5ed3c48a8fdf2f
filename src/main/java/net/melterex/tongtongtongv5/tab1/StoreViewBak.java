/*
 * Shows one store's details in a ViewPager. loadData fetches the store JSON on a worker thread and
 * hands the raw response to the hand handler. That handler stores it in mData and builds every
 * page into mListViews: page 0 is a contact/info view, followed by one page per "content" entry
 * holding an image, text and an optional video. MyPagerAdapter serves those prebuilt views.
 * vCurrentView marks the content page being shown; the play listeners, MediaPlayer callbacks and a
 * one-second Timer feeding timeHand drive playback and the progress bar. The toolbar buttons open
 * sub-screens, share the store or send a store_rev request.
 */
package net.melterex.tongtongtongv5.tab1;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.melterex.tongtongtongv5.ActionSheet;
import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.tab2.ChatWindow;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Cache;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.Http;
import net.melterex.tongtongtongv5.utils.StringUtil;
import net.melterex.tongtongtongv5.views.HelpDialog;
import net.melterex.tongtongtongv5.views.LayButton;
import net.melterex.tongtongtongv5.views.LoadingLayout;
import net.melterex.tongtongtongv5.views.NetImageView;
import net.melterex.tongtongtongv5.views.ResizeNetImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreViewBak extends BaseActivity {
	/**
	 * Parsed from the "data_key" extra; sent back to the server as store_id and forwarded as a
	 * string key to the sub-screens.
	 */
	int mStoreId;

	/**
	 * Store record from the last successful load. It stays null until then, and the toolbar clicks
	 * and share() do nothing while it is null.
	 */
	JSONObject mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab1_store_view);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// One listener is shared by all seven toolbar buttons and dispatches on the clicked view's
		// id.
		OnClickListener btnClick = new OnClickListener() {

			@Override
			public void onClick(View view) {

				// Clicks that arrive before the first successful load are dropped, because the
				// branches depend on the store data or the built pages.
				if (StoreViewBak.this.mData != null) {
					switch (view.getId()) {

					case R.id.btn_save:
						rev();
						break;

					case R.id.btn_cuphone:
						// When NaviActivity is null, a standalone activity is started with the
						// store id as "data_key". Otherwise the class and id are handed to
						// NaviActivity.popActivity.
						if (NaviActivity == null) {
							Intent intent = new Intent(StoreViewBak.this, CuphoneList.class);
							intent.putExtra("data_key", mStoreId + "");
							startActivity(intent);
						} else {
							NaviActivity.popActivity(CuphoneList.class, mStoreId + "");
						}
						break;
					case R.id.btn_image:
						// Page 1 is the first content page, because page 0 is always the contact
						// view.
						StoreViewBak.this.vViewPaper.setCurrentItem(1, true);
						break;
					case R.id.btn_menu:
						if (NaviActivity == null) {
							Intent intent = new Intent(StoreViewBak.this, StoreMenu.class);
							intent.putExtra("data_key", mStoreId + "");
							startActivity(intent);
						} else {
							NaviActivity.popActivity(StoreMenu.class, mStoreId + "");
						}
						break;

					case R.id.btn_comment:
						if (NaviActivity == null) {
							Intent intent = new Intent(StoreViewBak.this, CommentList.class);
							intent.putExtra("data_key", mStoreId + "");
							startActivity(intent);
						} else {
							NaviActivity.popActivity(CommentList.class, mStoreId + "");
						}
						break;

					case R.id.btn_share:
						share();
						break;

					case R.id.btn_info:
						StoreViewBak.this.vViewPaper.setCurrentItem(0, true);
						break;
					default:
						break;
					}
				}
			}
		};
		findViewById(R.id.btn_cuphone).setOnClickListener(btnClick);
		findViewById(R.id.btn_image).setOnClickListener(btnClick);
		findViewById(R.id.btn_menu).setOnClickListener(btnClick);
		findViewById(R.id.btn_comment).setOnClickListener(btnClick);

		findViewById(R.id.btn_save).setOnClickListener(btnClick);
		findViewById(R.id.btn_share).setOnClickListener(btnClick);
		findViewById(R.id.btn_info).setOnClickListener(btnClick);

		String paramKey = getIntent().getStringExtra("data_key");
		// The extra must be a decimal integer string; a missing or non-numeric value makes
		// parseInt throw here.
		mStoreId = Integer.parseInt(paramKey);

		// The list starts empty and is filled only by hand after a load, so the pager shows no
		// pages until data arrives.
		mListViews = new ArrayList<View>();
		vViewPaper = (ViewPager) findViewById(R.id.view_pager);
		mPagerAdapter = new MyPagerAdapter();
		vViewPaper.setAdapter(mPagerAdapter);

		vViewPaper.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				// Selecting any page first resets the video on the previously current page and
				// cancels the progress timer, so only the page being shown can be playing.
				if (vCurrentView != null) {
					videoCompletion();
				}
				stop();

				// On the contact page the toolbar is shown and the page counter hidden, and
				// vCurrentView becomes null to mean that no video page is active.
				if (position == 0) {
					findViewById(R.id.btnlayout).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_info).setVisibility(View.GONE);
					findViewById(R.id.layout_content).setVisibility(View.GONE);
					vCurrentView = null;
				} else {
					findViewById(R.id.btnlayout).setVisibility(View.GONE);
					findViewById(R.id.btn_info).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_content).setVisibility(View.VISIBLE);

					try {
						// The counter shows position over content length. For example, position 2
						// with 5 content entries gives "2/5", which is content index 1, because
						// page 0 is not content.
						int len = mData.getJSONArray("content").length();
						String str = position + "/" + len;
						((TextView) findViewById(R.id.cnt_content)).setText(str);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The selected page's tag holds its content JSON, which the playback code
					// reads through this field.
					vCurrentView = mListViews.get(position);
				}
			}
		});

		// A retry from the loading layout reruns the whole fetch.
		setRefListner(new LoadingLayout.LoadingLayoutListner() {

			@Override
			public void onRef() {
				loadData();
			}
		});

		loadData();
	}

	ViewPager vViewPaper;
	MyPagerAdapter mPagerAdapter;
	ArrayList<View> mListViews;

	/**
	 * Builds the share payload. The image path is the file named by Http.getMD5Str of the full
	 * img_list URL inside Device.getPath("image_cache").
	 */
	private void share() {

		if (mData != null) {
			try {
				String shareUrl = "http://api.storeapp.example/client.php?action=share&type=store&store_id=" + mStoreId;
				String img = Api.GET_IMG_ROOT(mData.getString("img_list"));
				String shareImage = Device.getPath("image_cache") + Http.getMD5Str(img);
				String shareText = null;

				// On a content page, that page's entry text is used: page 3 reads content[2]. An
				// empty text falls back to the store summary below.
				if (vViewPaper.getCurrentItem() > 0) {
					JSONObject row = mData.getJSONArray("content").getJSONObject(vViewPaper.getCurrentItem() - 1);
					if (!row.getString("text").equals("")) {
						shareText = StringUtil.r2nl(row.getString("text"));
					}
				}

				// The fallback text is subtitle, then the address label and address, then the
				// first contact. For example, subtitle "A", address "B" and a contact with empty
				// name and number "1" give "A <address>B <phone>1".
				if (shareText == null) {
					shareText = mData.getString("subtitle");
					if (!mData.getJSONObject("address").getString("original").equals("")) {
						shareText += " " + getString(R.string.address);
						shareText += mData.getJSONObject("address").getString("original");
					}

					if (mData.getJSONArray("contact").length() > 0) {
						JSONObject row = mData.getJSONArray("contact").getJSONObject(0);
						if (row.getString("name").equals("")) {
							shareText += " " + getString(R.string.phone_number);
						} else {
							shareText += " " + row.getString("name") + " ";
						}
						shareText += row.getString("number");
					}
				}

				// The SDK is initialised, and later shown, with the NaviActivity host when there
				// is one, otherwise with this activity.
				ShareSDK.initSDK(NaviActivity != null ? NaviActivity : this);
				OnekeyShare oks = new OnekeyShare();
				// 关闭sso授权
				oks.disableSSOWhenAuthorize();

				oks.setTitle(mData.getString("name")); // 标题，在印象笔记、邮箱、信息、微信（包括好友、朋友圈和收藏）、人人网和QQ空间使用，否则可以不提供
				oks.setTitleUrl(shareUrl);
				oks.setText(shareText); // text是分享文本，所有平台都需要这个字段
				oks.setImagePath(shareImage);
				oks.setUrl(shareUrl);
				oks.setSite(getString(R.string.app_name)); // site是分享此内容的网站名称，仅在QQ空间使用
				oks.setSiteUrl(shareUrl); // site是分享此内容的网站地址，仅在QQ空间使用
				// 启动分享GUI
				oks.show(NaviActivity != null ? NaviActivity : StoreViewBak.this);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Guards rev() against overlapping requests. It is set before sending and cleared by the reply
	 * handler, or at once when there is no login token.
	 */
	boolean mRevRun = false;

	/**
	 * Sends a store_rev request with the login token on a worker thread; the response string is
	 * posted back to a handler made on the calling thread.
	 */
	private void rev() {
		if (!mRevRun) {
			mRevRun = true;
			final Handler hand = new Handler() {
				public void handleMessage(Message msg) {

					mRevRun = false;
					String result = (String) msg.obj;
					// The string "ERROR_NETWORK" from Http.requestGet is treated as a network
					// failure and only shows a toast.
					if (result.equals("ERROR_NETWORK")) {
						Toast.makeText(StoreViewBak.this, R.string.more_net, 2000).show();
					} else {
						try {
							JSONObject re = new JSONObject(result);
							// On code 0 the help dialog appears only while the "store_rev_help"
							// cache value is 0. The value is then set to 1, so the dialog shows on
							// the first success only.
							if (re.getInt("code") == 0) {

								if (Cache.getInt(StoreViewBak.this, "store_rev_help") == 0) {
									String img = "help_store_rev_" + getString(R.string.nation) + ".png";
									HelpDialog dialog = new HelpDialog(NaviActivity != null ? NaviActivity : StoreViewBak.this, img,
											getString(R.string.cuphone_help));
									dialog.show();
								}
								Cache.set(StoreViewBak.this, "store_rev_help", 1);
							}
							// Any non-empty server message is shown, whatever the code was.
							if (!re.getString("message").equals("")) {
								Toast.makeText(StoreViewBak.this, re.getString("message"), 2000).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};

			// With no login token nothing is sent and no message is shown; the guard is simply
			// released.
			final String token = Cache.getLoginToken(this, null);
			if (token == null) {
				mRevRun = false;
			} else {
				new Thread() {
					public void run() {
						String url = "http://api.storeapp.example/client.php?action=store_rev&token=" + token;
						url += "&store_id=" + StoreViewBak.this.mStoreId;
						String result = Http.requestGet(url, false);
						Message msg = new Message();
						msg.obj = result;
						hand.sendMessage(msg);
					}
				}.start();
			}
		}
	}

	/**
	 * Returns the current page to its poster state: image and play button visible, play icon
	 * restored, playback stopped. Pages with an empty "video" are left untouched.
	 */
	private void videoCompletion() {
		if (vCurrentView != null) {

			JSONObject tag = (JSONObject) vCurrentView.getTag();
			try {
				if (tag.getString("video").equals("")) {
					return;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			vCurrentView.findViewById(R.id.image).setVisibility(View.VISIBLE);
			vCurrentView.findViewById(R.id.btn_play).setVisibility(View.VISIBLE);
			((ImageButton) vCurrentView.findViewById(R.id.btn_play)).setImageResource(R.drawable.style_btn_play);
			VideoView vv = (VideoView) vCurrentView.findViewById(R.id.video);
			vv.stopPlayback();
		}
	}

	/**
	 * Both completion and error reset the page the same way.
	 */
	MediaPlayer.OnCompletionListener videoCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			videoCompletion();
		}
	};

	MediaPlayer.OnErrorListener videoError = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			videoCompletion();
			// Returning false reports the error to MediaPlayer as unhandled.
			return false;
		}
	};

	/**
	 * Once the video is ready, the poster image and loading spinner are hidden so the video
	 * surface shows.
	 */
	MediaPlayer.OnPreparedListener videoPrepared = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {

			if (vCurrentView != null) {
				vCurrentView.findViewById(R.id.image).setVisibility(View.GONE);
				vCurrentView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Counts the delayed hide requests for the play button. A message acts only when its what
	 * equals the latest count, so earlier pending hides are ignored: after two taps, what 1 and 2
	 * are queued and only 2 hides the button.
	 */
	int mHandLen = 0;
	Handler videoHand = new Handler() {
		public void handleMessage(Message msg) {
			if (vCurrentView != null) {
				if (msg.what == mHandLen) {
					VideoView vv = (VideoView) vCurrentView.findViewById(R.id.video);
					if (vv.isPlaying()) {
						vCurrentView.findViewById(R.id.btn_play).setVisibility(View.GONE);
					}
				}
			}
		}

	};
	/**
	 * Runs once per timer tick. It sets the progress bar width to screen width times
	 * position/duration; for example, 30000 of 120000 ms on a 1080 px screen gives 270 px.
	 */
	Handler timeHand = new Handler() {
		public void handleMessage(Message msg) {

			// If no video page is current, the timer cancels itself.
			if (vCurrentView == null) {

				stop();
			} else {

				VideoView vv = (VideoView) vCurrentView.findViewById(R.id.video);
				int currentPosition = vv.getCurrentPosition();
				int duration = vv.getDuration();
				float per = (float) currentPosition / (float) duration;
				float wWidth = Device.width(StoreViewBak.this);

				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) vCurrentView.findViewById(R.id.persent_bar).getLayoutParams();
				param.width = (int) (wWidth * per);
				vCurrentView.findViewById(R.id.persent_bar).setLayoutParams(param);

			}
		}

	};

	View vCurrentView = null;

	/**
	 * Handles both the play button and the controlLayout tap area of every content page, acting on
	 * vCurrentView rather than on the clicked page.
	 */
	OnClickListener playClickListner = new OnClickListener() {
		@Override
		public void onClick(View view) {

			int playRes = R.drawable.style_btn_play;

			if (vCurrentView != null) {

				JSONObject row = (JSONObject) vCurrentView.getTag();
				try {
					if (row.getString("video").equals("")) {
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				VideoView vv = (VideoView) vCurrentView.findViewById(R.id.video);

				System.out.println("isPressed:" + vv.isPressed() + ";");
				System.out.println("isPlaying:" + vv.isPlaying() + ";");
				System.out.println("Position:" + vv.getCurrentPosition() + ";");

				// A tap on the control area, once playback has begun, sets the button icon from
				// the play state. A visible button hides if playing; a hidden button reappears and
				// is queued to hide after 3 seconds.
				if (view.getId() == R.id.controlLayout) {
					if (vv.getCurrentPosition() != 0) {

						((ImageButton) vCurrentView.findViewById(R.id.btn_play)).setImageResource(vv.isPlaying() ? R.drawable.style_btn_pause : playRes);
						if (vCurrentView.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE) {
							if (vv.isPlaying()) {
								vCurrentView.findViewById(R.id.btn_play).setVisibility(View.GONE);
							}
						} else {
							vCurrentView.findViewById(R.id.btn_play).setVisibility(View.VISIBLE);
							mHandLen++;
							videoHand.sendEmptyMessageDelayed(mHandLen, 3000);
						}
					}
				} else {

					// Position 0 means the video has not started yet. The spinner and progress
					// bars are shown, the "video" path is resolved through Api.GET_IMG_ROOT, the
					// listeners are attached, playback and the timer start, and the tapped button
					// is hidden.
					if (vv.getCurrentPosition() == 0) {

						vCurrentView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
						vCurrentView.findViewById(R.id.persent_bar_black).setVisibility(View.VISIBLE);
						vCurrentView.findViewById(R.id.persent_bar).setVisibility(View.VISIBLE);

						try {
							vv.setVideoURI(Uri.parse(Api.GET_IMG_ROOT(row.getString("video"))));

							vv.setOnCompletionListener(videoCompletion);
							vv.setOnErrorListener(videoError);
							vv.setOnPreparedListener(videoPrepared);
							vv.requestFocus();
							vv.start();

							start();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						view.setVisibility(View.GONE);
					} else {
						// Already started: this toggles between pause and resume, and a resume
						// restarts the progress timer.
						vCurrentView.findViewById(R.id.image).setVisibility(View.GONE);

						if (vv.isPlaying()) {
							vv.pause();
							((ImageButton) vCurrentView.findViewById(R.id.btn_play)).setImageResource(R.drawable.style_btn_play);
						} else {
							vv.start();

							start();

							vCurrentView.findViewById(R.id.btn_play).setVisibility(View.GONE);
						}
					}
				}
			}
		}
	};

	/**
	 * Shared by start() and stop(); the timer posts a timeHand message once per second.
	 */
	TimerTask task = null;
	Timer timer = null;

	/**
	 * Cancels any previous timer and task before creating new ones, so these methods keep at most
	 * one running. The Timer runs as a daemon; the first tick comes after 1 s, then every 1 s.
	 */
	public void start() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (task != null) {
			task.cancel();
			task = null;
		}

		task = new TimerTask() {
			@Override
			public void run() {
				timeHand.sendEmptyMessage(0);
			}
		};

		timer = new Timer(true);
		timer.schedule(task, 1000, 1000);
	}

	/**
	 * Safe to call repeatedly; it is called on page change, when no video page is current, and in
	 * onDestroy.
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	/**
	 * The clicked row's tag is its contact JSON. Sheet index 0 copies the number and index 1 opens
	 * the dialer.
	 */
	OnClickListener contactClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			final Context context = NaviActivity != null ? NaviActivity : StoreViewBak.this;

			final JSONObject row = (JSONObject) view.getTag();
			String[] args = { getString(R.string.copy), getString(R.string.call) };
			ActionSheet alert = new ActionSheet(context, args);
			alert.setItemChangeListner(new ActionSheet.ItemChangeListner() {
				@Override
				public void onChange(int index) {
					if (index == 0) {
						try {
							// Only digits are kept; for example, "+82 (10) 123-4567" becomes
							// "82101234567".
							String str = row.getString("number").replaceAll("[^\\d]", "");
							ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							cmb.setText(str);

							Toast.makeText(context, R.string.copyd, 2000).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					if (index == 1) {
						try {
							// ACTION_DIAL only fills in the dialer; no call is placed until the
							// user confirms. NEW_TASK is set because the context may be the
							// NaviActivity host.
							Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + row.getString("number").replaceAll("[^\\d]", "")));
							callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(callIntent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			alert.show();
		}

	};

	/**
	 * Handles the address row, the link row and the message row by view id.
	 */
	OnClickListener itemClick = new OnClickListener() {

		@Override
		public void onClick(View view) {
			final Context context = NaviActivity != null ? NaviActivity : StoreViewBak.this;
			if (view.getId() == R.id.addr_layout) {

				String[] args = null;
				try {
					// The options depend on which of lat_bmap and lat_nmap are positive: both give
					// three entries, one gives two, and neither leaves only copy. For example,
					// lat_bmap 37.5 with lat_nmap 0 gives copy plus map_bmap.
					if (mData.getDouble("lat_bmap") > 0 && mData.getDouble("lat_nmap") > 0) {
						args = new String[3];
						args[0] = getString(R.string.copy_addr);
						args[1] = getString(R.string.map_bmap);
						args[2] = getString(R.string.map_dmap);
					} else if (mData.getDouble("lat_bmap") > 0) {
						args = new String[2];
						args[0] = getString(R.string.copy_addr);
						args[1] = getString(R.string.map_bmap);
					} else if (mData.getDouble("lat_nmap") > 0) {
						args = new String[2];
						args[0] = getString(R.string.copy_addr);
						args[1] = getString(R.string.map_dmap);
					} else {
						args = new String[1];
						args[0] = getString(R.string.copy_addr);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// args stays null only if reading a coordinate threw, and then no sheet is shown.
				if (args == null) {
					return;
				}

				final String[] args_final = args;
				ActionSheet alert = new ActionSheet(context, args);
				alert.setItemChangeListner(new ActionSheet.ItemChangeListner() {
					@Override
					public void onChange(int index) {

						if (index == 0) {
							try {
								// Copies the original address, with the "trans" form added on a
								// second line when it is not empty.
								String str = mData.getJSONObject("address").getString("original");
								if (!mData.getJSONObject("address").getString("trans").equals("")) {
									str += ("\n" + mData.getJSONObject("address").getString("trans"));
								}
								ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
								cmb.setText(str);

								Toast.makeText(context, R.string.copyd, 2000).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else if (index > 0 && index < args_final.length) {
							try {
								JSONObject addr = new JSONObject();
								addr.put("lat", mData.getDouble("lat"));
								addr.put("lng", mData.getDouble("lng"));
								addr.put("name", mData.getString("name"));
								addr.put("img", mData.getString("img_list"));
								addr.put("original", mData.getJSONObject("address").getString("original"));
								addr.put("trans", mData.getJSONObject("address").getString("trans"));

								MainActivity.params(StoreViewBak.this).put("map_data", addr);

								String cur = args_final[index];
								if (cur.equals(getString(R.string.map_bmap))) {
									Intent intent = new Intent(context, BMap.class);
									intent.putExtra("data_key", "map_data");
									startActivity(intent);
								} else if (cur.equals(getString(R.string.map_dmap))) {
									Intent intent = new Intent(context, DMap.class);
									intent.putExtra("data_key", "map_data");
									startActivity(intent);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				alert.show();
			}

			if (view.getId() == R.id.link_layout) {
				try {
					startLink(NaviActivity != null ? NaviActivity : StoreViewBak.this, mData.getJSONObject("link"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (view.getId() == R.id.message) {
				// 咨询留言
				JSONObject ob = (JSONObject) view.getTag();

				MainActivity.params(StoreViewBak.this).put("user_data", ob);
				Intent intent = new Intent(StoreViewBak.this, ChatWindow.class);

				intent.putExtra("data_key", "user_data");
				startActivity(intent);
			}
		}

	};

	/**
	 * Main-thread receiver for loadData. "ERROR_NETWORK" maps to the network state, "" or "{}" to
	 * no data, and anything else is parsed into pages.
	 */
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			if (result.equals("ERROR_NETWORK")) {
				setState(LoadingLayout.STATE_NETWORK);
			} else {
				if (result.equals("") || result.equals("{}")) {
					setState(LoadingLayout.STATE_NODATA);
				} else {
					setState(LoadingLayout.STATE_NORMAL);

					try {
						JSONObject row = new JSONObject(result);
						// mData is assigned before any view is built, so toolbar clicks are
						// enabled from this point on.
						mData = row;

						// The cuphone, menu and image buttons show only for positive counts; the
						// comment button keeps its visibility and only its count changes.
						findViewById(R.id.btn_cuphone).setVisibility(row.getInt("cnt_cuphone") > 0 ? View.VISIBLE : View.GONE);
						((TextView) findViewById(R.id.cnt_cuphone)).setText(row.getInt("cnt_cuphone") + "");

						findViewById(R.id.btn_menu).setVisibility(row.getInt("cnt_menu") > 0 ? View.VISIBLE : View.GONE);
						((TextView) findViewById(R.id.cnt_menu)).setText(row.getInt("cnt_menu") + "");

						findViewById(R.id.btn_image).setVisibility(row.getJSONArray("content").length() > 0 ? View.VISIBLE : View.GONE);
						((TextView) findViewById(R.id.cnt_image)).setText(row.getJSONArray("content").length() + "");
						((TextView) findViewById(R.id.cnt_comment)).setText(row.getInt("cnt_comment") + "");

						View contactView = View.inflate(StoreViewBak.this, R.layout.tab1_store_view_contact, null);

						float w = Device.width(StoreViewBak.this);
						// The header height is 0.664 of the screen width; for example, 1080 px
						// gives 717 px for both the container and the image.
						float h = w * 0.664f;

						LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) contactView.findViewById(R.id.top_layout).getLayoutParams();
						param.height = (int) h;
						contactView.findViewById(R.id.top_layout).setLayoutParams(param);

						RelativeLayout.LayoutParams imgParam = (RelativeLayout.LayoutParams) contactView.findViewById(R.id.image).getLayoutParams();
						imgParam.height = (int) h;
						contactView.findViewById(R.id.image).setLayoutParams(imgParam);

						((NetImageView) contactView.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(row.getString("img")), R.drawable.store_view_noimage);
						System.out.println(Api.GET_IMG_ROOT(row.getString("img")));
						((TextView) contactView.findViewById(R.id.store_name)).setText(row.getString("name"));

						LinearLayout iconlayout = (LinearLayout) contactView.findViewById(R.id.icon_layout);
						iconlayout.setVisibility(row.getJSONArray("icon").length() > 0 ? View.VISIBLE : View.GONE);
						// The icon slots are fixed children of icon_layout. Each is hidden, then
						// the first n are filled, where n is the "icon" array length; icons beyond
						// the slot count are not shown.
						for (int j = 0; j < iconlayout.getChildCount(); j++) {

							ResizeNetImageView icon = (ResizeNetImageView) iconlayout.getChildAt(j);
							icon.setVisibility(View.GONE);
							if (j < row.getJSONArray("icon").length()) {

								LinearLayout.LayoutParams iparam = (LinearLayout.LayoutParams) icon.getLayoutParams();
								iparam.width = 0;
								icon.setLayoutParams(iparam);

								icon.setImage(Api.GET_IMG_ROOT(row.getJSONArray("icon").getString(j)));
								icon.setVisibility(View.VISIBLE);
							}
						}

						// 咨询对象
						JSONObject manage = row.getJSONObject("manage");
						contactView.findViewById(R.id.message).setVisibility(manage.getString("id").equals("") ? View.GONE : View.VISIBLE);
						((TextView) contactView.findViewById(R.id.message_name)).setText(manage.getString("name"));
						((TextView) contactView.findViewById(R.id.message_memo)).setText(manage.getString("memo"));
						contactView.findViewById(R.id.message).setOnClickListener(itemClick);
						if (!manage.getString("id").equals(""))
							contactView.findViewById(R.id.message).setTag(manage.getJSONObject("info"));

						JSONArray contacts = row.getJSONArray("contact");
						// Each contact row is inset by the phone icon width plus 15dp, and the
						// divider lines use the same left margin so they line up with the text.
						contactView.findViewById(R.id.contact_layout).setVisibility(contacts.length() > 0 ? View.VISIBLE : View.GONE);

						LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

						LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
						LinearLayout.LayoutParams rParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lParam.weight = 1;

						LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

						int left = contactView.findViewById(R.id.ic_phone).getLayoutParams().width + Device.dip2px(StoreViewBak.this, 15);
						int padding = Device.dip2px(StoreViewBak.this, 13);

						lineParam.leftMargin = left;

						for (int i = 0; i < contacts.length(); i++) {
							JSONObject c = contacts.getJSONObject(i);

							// Dividers go only between rows, so n contacts get n-1 lines.
							if (i > 0) {
								View line = new View(StoreViewBak.this);
								line.setLayoutParams(lineParam);
								line.setBackgroundColor(0xFFE5E5E5);
								((LinearLayout) contactView.findViewById(R.id.contact_num_layout)).addView(line);
							}

							LayButton btn = new LayButton(StoreViewBak.this);
							btn.setPadding(left, padding, padding, padding);
							btn.setOrientation(LinearLayout.HORIZONTAL);
							btn.setBackgroundResource(R.drawable.cellbg_f8);
							btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
							btn.setLayoutParams(btnParam);

							TextView nameTv = new TextView(StoreViewBak.this);
							nameTv.setLayoutParams(lParam);
							nameTv.setTextSize(12);
							nameTv.setTextColor(0xFF999999);
							nameTv.setText(c.getString("name"));

							btn.addView(nameTv);

							TextView numberTv = new TextView(StoreViewBak.this);
							numberTv.setLayoutParams(rParam);
							numberTv.setTextSize(20);
							numberTv.setTextColor(0xFF4B4B4B);
							numberTv.setText(c.getString("number"));

							btn.addView(numberTv);

							btn.setTag(c);
							btn.setOnClickListener(contactClick);

							((LinearLayout) contactView.findViewById(R.id.contact_num_layout)).addView(btn);
						}

						JSONObject addr = row.getJSONObject("address");
						contactView.findViewById(R.id.addr_layout).setVisibility(addr.getString("original").equals("") ? View.GONE : View.VISIBLE);
						((TextView) contactView.findViewById(R.id.store_address)).setText(addr.getString("original"));

						contactView.findViewById(R.id.store_address_trans).setVisibility(addr.getString("trans").equals("") ? View.GONE : View.VISIBLE);
						((TextView) contactView.findViewById(R.id.store_address_trans)).setText(addr.getString("trans"));
						// Distance is shown only when the device location is known and both store
						// coordinates are positive. distanceBetween writes metres into results[0],
						// which is truncated to int before formatting.
						if (MainActivity.location() != null && row.getDouble("lat") > 0 && row.getDouble("lng") > 0) {

							float[] results = new float[1];
							Location.distanceBetween(row.getDouble("lat"), row.getDouble("lng"), MainActivity.location().getLatitude(), MainActivity.location()
									.getLongitude(), results);

							float d = results[0];
							((TextView) contactView.findViewById(R.id.store_area)).setText(StringUtil.areaFormat((int) d));
						}

						contactView.findViewById(R.id.addr_layout).setOnClickListener(itemClick);

						JSONObject link = row.getJSONObject("link");
						contactView.findViewById(R.id.link_layout).setVisibility(link.getString("title").equals("") ? View.GONE : View.VISIBLE);
						((TextView) contactView.findViewById(R.id.store_link)).setText(link.getString("title"));
						contactView.findViewById(R.id.link_layout).setOnClickListener(itemClick);

						// The contact view is always page 0; content pages follow in array order.
						mListViews.add(contactView);

						float wWidth = Device.width(StoreViewBak.this);

						for (int i = 0; i < row.getJSONArray("content").length(); i++) {
							JSONObject c = row.getJSONArray("content").getJSONObject(i);
							View v = View.inflate(StoreViewBak.this, R.layout.tab1_store_view_video, null);

							// 设置最小高度为ViewPaper的大小
							v.findViewById(R.id.layout).setMinimumHeight(vViewPaper.getHeight());

							// The image keeps its aspect ratio at full screen width. For example,
							// 800×600 on a 1080 px screen gives per 1.35 and a height of 810 px.
							float imgWidth = (float) c.getDouble("width");
							float imgHeight = (float) c.getDouble("height");

							float per = wWidth / imgWidth;
							int ih = Math.round(imgHeight * per);

							RelativeLayout.LayoutParams iParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ih);
							v.findViewById(R.id.image).setLayoutParams(iParam);

							if (!c.getString("img").equals("")) {
								((NetImageView) v.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(c.getString("img")));
							}

							// The play button appears only for entries with a video, and the text
							// view is hidden when the text is empty.
							if (!c.getString("video").equals("")) {
								v.findViewById(R.id.btn_play).setVisibility(View.VISIBLE);
							}

							if (!c.getString("text").equals("")) {
								((TextView) v.findViewById(R.id.text_content)).setText(StringUtil.r2nl(c.getString("text")));
							} else {
								v.findViewById(R.id.text_content).setVisibility(View.GONE);
							}

							v.findViewById(R.id.btn_play).setOnClickListener(playClickListner);
							v.findViewById(R.id.controlLayout).setOnClickListener(playClickListner);
							// The content JSON tag is what videoCompletion and playClickListner
							// read through vCurrentView.
							v.setTag(c);

							mListViews.add(v);
						}

						// Tells the pager that the list has grown so it creates the new pages.
						mPagerAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
	};

	/**
	 * Puts the layout into its loading state, then fetches the store on a worker thread with the
	 * cached login token appended as is, and posts the raw response string to hand.
	 */
	private void loadData() {

		setState(LoadingLayout.STATE_LOADING);

		new Thread() {
			public void run() {
				String url = "http://api.storeapp.example/client.php?action=store_view&token=" + Cache.getString(StoreViewBak.this, "login_token");
				url += "&store_id=" + mStoreId;
				String result = Http.requestGet(url, true);
				Message msg = new Message();
				msg.obj = result;
				hand.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Serves the prebuilt views from mListViews. Each page view is its own key, so
	 * isViewFromObject compares by identity, and pages are added or removed rather than recreated.
	 */
	class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

	}

	/**
	 * Stops the progress timer so no more ticks reach timeHand after the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stop();
	}
}
