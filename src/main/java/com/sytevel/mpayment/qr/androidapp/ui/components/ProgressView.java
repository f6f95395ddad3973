/*
 * A LinearLayout that holds a text label and an indeterminate spinner, inflated from
 * progress_view, themed and tinted when built. showWithAnimation and hideWithAnimation play a
 * given animation resource and switch visibility, and isVisible reports whether the view is
 * VISIBLE.
 */
package com.sytevel.mpayment.qr.androidapp.ui.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;

public class ProgressView extends LinearLayout {

	private TextView progressText;
	private ProgressBar progressBar;

	public ProgressView(Context context) {
		super(context);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Inflating with this view as root adds the layout's views as children, so findViewById
		// below finds them.
		View view = View.inflate(context, R.layout.progress_view, this);
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

		progressText = (TextView) findViewById(R.id.progress_text);
		progressText.setTextColor(context.getResources().getColor(R.color.gray_dark));

		// Set progress bar color
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// MULTIPLY tints the spinner by multiplying its drawable's colours with a fixed opaque
		// colour.
		progressBar.getIndeterminateDrawable().setColorFilter(0xFF016359, PorterDuff.Mode.MULTIPLY);
	}

	public void setProgressText(String text) {
		progressText.setText(text);
	}

	public void showWithAnimation(Context context, int animationResource) {
		Animation anim = AnimationUtils.loadAnimation(context, animationResource);
		anim.reset();
		// Stops any running animation first, so quick show and hide calls each start their own
		// animation from the beginning.
		this.clearAnimation();
		this.startAnimation(anim);
		setVisibility(VISIBLE);
	}

	public void hideWithAnimation(Context context, int animationResource) {
		Animation anim = AnimationUtils.loadAnimation(context, animationResource);
		anim.reset();
		this.clearAnimation();
		this.startAnimation(anim);
		// INVISIBLE, not GONE, keeps the view's space in the layout. The flag changes at once
		// while the animation plays.
		setVisibility(INVISIBLE);
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
	
	public boolean isVisible() {
		return super.getVisibility() == View.VISIBLE;
	}
}
