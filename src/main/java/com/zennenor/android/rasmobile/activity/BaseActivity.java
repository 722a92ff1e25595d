/*
 * Gives subclasses a fixed screen frame: onCreate calls initLayout, and any setContentView call
 * then wraps the given view under a title view from createTitleView, painted with the subclass's
 * background. onResume and the title's right button both call refresh, so a screen reloads each
 * time it comes to the front; the left button finishes it.
 */
package com.zennenor.android.rasmobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The app's base screen: its own title view on top, the content below it.
 */
public abstract class BaseActivity extends Activity {

	public abstract void refresh();

	public abstract void onStateChanged(int debugState, Bundle err);

	public abstract boolean useTitleMenu();

	protected abstract int getTitleBackgroundResource();

	protected abstract void initLayout();

	protected abstract ViewGroup createTitleView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initLayout runs after super.onCreate, so the window exists when it sets content.
		initLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	protected void onTitleLeftButtonClicked() {
		finish();
	}

	protected void onTitleRightButtonClicked() {
		refresh();
	}

	/**
	 * Puts the title view, on the title background, above the content.
	 */
	@Override
	public void setContentView(View view) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ViewGroup title = createTitleView();
		title.setBackgroundResource(getTitleBackgroundResource());
		root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives the content all the height left under the title, however
		// tall the title is.
		root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		super.setContentView(root);
	}
}
