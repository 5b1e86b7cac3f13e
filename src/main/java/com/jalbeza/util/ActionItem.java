/*
 * Holds one menu entry: a title plus either an icon or a MenuEnum tag. Each constructor fills only
 * the fields its arguments supply, so mDrawable or tag can stay null. The resource-id constructors
 * resolve text and drawable through the Context's Resources when the item is built.
 */
package com.jalbeza.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Action item, displayed as menu with icon and text.
 *
 */
public class ActionItem {
	public ActionItem(Drawable icon, CharSequence title) {
		mDrawable = icon;
		mTitle = title;
	}
	
	public ActionItem(CharSequence title, MenuEnum tag) {
		mTitle = title;
		this.tag = tag;
	}
	
	@SuppressWarnings("deprecation")
	public ActionItem(Context context, CharSequence title, int drawableId) {
		mTitle = title;
		mDrawable = context.getResources().getDrawable(drawableId);
	}
	
	@SuppressWarnings("deprecation")
	public ActionItem(Context context, int titleId, int drawableId) {
		mTitle = context.getResources().getText(titleId);
		mDrawable = context.getResources().getDrawable(drawableId);
	}
	
	public enum MenuEnum {INTERSTITIAL, FULL, FONT_COLOR_SETTING, BIBLE_SETTING, SPEAK_SETTING, GOOGLE_ENGINE, ENGINE_SETTING, EMAIL, TEST}
    
	/**
	 * Null unless the item was built with the (title, tag) constructor; likewise mDrawable stays
	 * null there.
	 */
	public MenuEnum tag;
	
	public Drawable mDrawable;
    
	public CharSequence mTitle;
}
