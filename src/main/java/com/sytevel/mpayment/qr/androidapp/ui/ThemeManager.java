package com.sytevel.mpayment.qr.androidapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevel.mpayment.qr.androidapp.R;

/**
 * ThemeManager manages skin for apps.
 */
public class ThemeManager {

    /** Defines refined categories for theming purpose. */
    public enum Category {
        /**
         * Currently the only category; applyTransition does nothing for any other.
         */
        OFFER_DETAILS,
    }

    /** Default theming style. */
    public static final int THEME_STYLE_DEFAULT = 0;

    /** Regular font default theming style. */
    public static final int THEME_STYLE_REGULAR_FONT = 1;

    /** Thin font theming style. */
    public static final int THEME_STYLE_THIN_FONT = 2;

    /** The single instance of ThemeManager. */
    private static ThemeManager instance = null;

    /** Application context. */
    private Context context;
    
    /** Is theming enabled. */
	private boolean enabled = true;
	
	/**
	 * Both typefaces are loaded from assets once, in the constructor; a missing asset fails
	 * construction.
	 */
	private Typeface regularFont, thinFont;


    /**
     * Construct theme manager instance.
     * @param context context to use.
     */
    private ThemeManager(Context context) {
        this.context = context;
        this.regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/HermesFB-Regular.otf"); 
        this.thinFont = Typeface.createFromAsset(context.getAssets(), "fonts/HermesThin.otf"); 
    }

    /**
     * Apply defaults to a view.
     * @param view the view to skin.
     * @param defaultStyle the default style to apply.
     */
    public void applyDefaults(View view, int defaultStyle) {
        // Recurses into every ViewGroup, so a whole layout can be styled from its root.
        if (!enabled) return;
        try {
            //Loop through all children of a View.
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    applyDefaults(child, defaultStyle);
                }
            } else if (view instanceof EditText) {
                apply((EditText)view, defaultStyle);
            } else if (view instanceof Button) {
                apply((Button)view, defaultStyle);
            } else if (view instanceof TextView) {
                apply((TextView)view, defaultStyle);
            } else {
                // do nothing
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Apply defaults on Edittext.
     * @param editText edittext to skin.
     * @param defaultStyle the default style to apply.
     */
    public void apply(EditText editText, int defaultStyle) {
        if (!enabled) return;
        switch (defaultStyle) {
            case THEME_STYLE_REGULAR_FONT:
                editText.setTypeface(regularFont, Typeface.NORMAL);
                break;
            case THEME_STYLE_THIN_FONT:
                editText.setTypeface(thinFont, Typeface.NORMAL);
                break;
            case THEME_STYLE_DEFAULT:
            // Unknown style values fall back to the regular font.
            default:
            	editText.setTypeface(regularFont, Typeface.NORMAL);
        }
    }

    /**
     * Apply defaults on Button.
     * @param button button to skin.
     * @param defaultStyle the default style to apply.
     */
    public void apply(Button button, int defaultStyle) {
        if (!enabled) return;
        switch (defaultStyle) {
            case THEME_STYLE_REGULAR_FONT:
            	button.setTypeface(regularFont, Typeface.NORMAL);
                break;
            case THEME_STYLE_THIN_FONT:
            	button.setTypeface(thinFont, Typeface.NORMAL);
                break;
            case THEME_STYLE_DEFAULT:
            default:
            	button.setTypeface(regularFont, Typeface.NORMAL);
        }
    }

    /**
     * Apply defaults on TextView.
     * @param textView textView to skin.
     * @param defaultStyle the default style to apply.
     */
    public void apply(TextView textView, int defaultStyle) {
        if (!enabled) return;
        switch (defaultStyle) {
            case THEME_STYLE_REGULAR_FONT:
            	textView.setTypeface(regularFont, Typeface.NORMAL);
                break;
            case THEME_STYLE_THIN_FONT:
            	textView.setTypeface(thinFont, Typeface.NORMAL);
                break;
            case THEME_STYLE_DEFAULT:
            default:
            	textView.setTypeface(regularFont, Typeface.NORMAL);
        }
    }

    /**
     * Apply defaults on a dialog.
     * @param dialog to skin.
     */
    public void apply(Dialog dialog) {
        // Has no effect besides the enabled check.
        if (!enabled) return;
    }

    /**
     * Apply transition to a fragment.
     * @param fragmentTransaction a fragmentTransaction.
     */
	public void applyTransition(FragmentTransaction fragmentTransaction, Category category) {
		switch (category) {
		case OFFER_DETAILS:
			applyCurtain(fragmentTransaction);
			break;
		default:
		}
	}
	
	private void applyCurtain(FragmentTransaction fragmentTransaction) {
		// The same push up and push down pair is used for enter/exit and for pop enter/pop exit.
		fragmentTransaction
		.setCustomAnimations(R.anim.push_up, R.anim.push_down, 
							 R.anim.push_up, R.anim.push_down);
	}
    
    @SuppressWarnings("unused")
	private void applyFade(FragmentTransaction fragmentTransaction) {
    	fragmentTransaction
        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 
                             android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Initializes instance.
     * @param context the context to use.
     */
    public static void initialize(Context context) {
        // Later calls are ignored, so the first context passed is kept for the life of the
        // process.
        if (hasInstance()) return;

        instance = new ThemeManager(context);
    }

    /**
     * @return true if we have theme manager instance.
     */
    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * @return theme manager instance.
     */
    public static ThemeManager getInstance() {
        return instance;
    }
}
