/*
 * Keeps a stack of child activities inside one container, placing each child's window decor view
 * in a FrameLayout on top of the previous one. Four parallel lists (ids, intents, views, modal
 * flags) share indices and are always pushed and removed together, so one index addresses the same
 * page in all of them. show pushes a page and hides the one beneath, either at once or after a
 * slide-in for modal pages; remove pops a page, brings back the one below when it was the top,
 * destroys the child and takes its view out, animating modal top pages away.
 */
package net.melterex.tongtongtongv5;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航：用LocalActivityManager在navactivity_content_layout里按栈显示子Activity。
 * startActivity压入，popActivity以模态（从下方滑入）压入，onBackPressed弹出最上面一个。
 */
public class BaseNavigationActivity extends ActivityGroup {
	//子Activity在LocalActivityManager里的id，按栈顺序
	public List<String> mActivityList = new ArrayList<String>();
	List<Intent> mIntents = new ArrayList<Intent>();
	List<View> mViews = new ArrayList<View>();
	List<Boolean> mModals = new ArrayList<Boolean>();
	FrameLayout vContent;
	/**
	 * Static so ids stay unique across all navigation instances; appended to the class name so the
	 * same class can be stacked twice, e.g. "...Detail#3" and "...Detail#4".
	 */
	static int mCount = 0;
	//宿主（MainActivity设置）；在根页面按返回时把它移到后台
	Activity mHost = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation);
		vContent = (FrameLayout) findViewById(R.id.navactivity_content_layout);
	}

	public void startActivity(Class<?> cls, String dataKey) {
		show(cls, dataKey, false);
	}

	public void popActivity(Class<?> cls, String dataKey) {
		show(cls, dataKey, true);
	}

	private void show(Class<?> cls, String dataKey, boolean modal) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("data_key", dataKey);
		String id = cls.getName() + "#" + (mCount++);
		// Captured before the new page starts, because the lists change as soon as the child is
		// added.
		final View below = mViews.isEmpty() ? null : mViews.get(mViews.size() - 1);
		mActivityList.add(id);
		mIntents.add(intent);
		mModals.add(modal);
		// Placeholder keeps all four lists the same length while the child starts; it is replaced
		// below once the window exists.
		mViews.add(null);
		Window w = getLocalActivityManager().startActivity(id, intent);
		// Looked up again instead of using the last index because the child's onCreate may already
		// have removed itself through removeActivity, giving -1.
		int index = mActivityList.indexOf(id);
		if (index < 0 || w == null) return; // 在onCreate里就关闭了
		View v = w.getDecorView();
		mViews.set(index, v);
		v.setClickable(true); // 不让点击穿透到下面的页面
		if (v.getParent() == null) {
			vContent.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		v.setVisibility(View.VISIBLE);
		if (below == null) return;
		if (modal) {
			Animation in = AnimationUtils.loadAnimation(this, R.anim.bottom);
			in.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation a) {}
				public void onAnimationRepeat(Animation a) {}
				public void onAnimationEnd(Animation a) {
					// Hides the lower page only if something else is still on top when the
					// animation ends; if the modal was popped in the meantime, the lower page is
					// the top again and stays visible.
					if (!mViews.isEmpty() && mViews.get(mViews.size() - 1) != below) below.setVisibility(View.GONE);
				}
			});
			below.startAnimation(AnimationUtils.loadAnimation(this, R.anim.normal));
			v.startAnimation(in);
		} else {
			below.setVisibility(View.GONE);
		}
	}

	/**
	 * 关闭指定的子Activity（BaseActivity.onBackPressed调用）；是根页面时交给上层
	 */
	public void removeActivity(Activity a) {
		for (int i = mActivityList.size() - 1; i >= 0; i--) {
			if (getLocalActivityManager().getActivity(mActivityList.get(i)) == a) {
				// The root page is never removed from the stack; backAtRoot hands the key to the
				// host instead.
				if (i == 0) {
					backAtRoot();
				} else {
					remove(i);
				}
				return;
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (mActivityList.size() > 1) {
			remove(mActivityList.size() - 1);
		} else {
			backAtRoot();
		}
	}

	//根页面按返回：交给MainActivity（移到后台），单独运行时结束自己
	void backAtRoot() {
		if (mHost != null) {
			mHost.moveTaskToBack(true);
		} else if (!isChild()) {
			finish();
		}
	}

	private void remove(int i) {
		boolean top = i == mActivityList.size() - 1;
		String id = mActivityList.remove(i);
		mIntents.remove(i);
		final View v = mViews.remove(i);
		boolean modal = mModals.remove(i);
		if (top && !mActivityList.isEmpty()) {
			// 让下面的页面回到前台（单Activity模式下重新start同一个intent即resume）
			int last = mActivityList.size() - 1;
			// May still be null if that page's window was never obtained in show.
			View below = mViews.get(last);
			if (below != null) {
				below.clearAnimation();
				below.setVisibility(View.VISIBLE);
			}
			getLocalActivityManager().startActivity(mActivityList.get(last), mIntents.get(last));
		}
		getLocalActivityManager().destroyActivity(id, true);
		if (v != null && v.getParent() == vContent) {
			v.clearAnimation();
			if (top && modal) {
				// startViewTransition keeps the view drawn after removeView below, until the post
				// from onAnimationEnd ends the transition, so the slide-out stays visible.
				vContent.startViewTransition(v);
				Animation out = AnimationUtils.loadAnimation(this, R.anim.top);
				out.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation a) {}
					public void onAnimationRepeat(Animation a) {}
					public void onAnimationEnd(Animation a) {
						vContent.post(new Runnable() {
							public void run() {
								vContent.endViewTransition(v);
							}
						});
					}
				});
				v.startAnimation(out);
			}
			vContent.removeView(v);
		}
	}
}
