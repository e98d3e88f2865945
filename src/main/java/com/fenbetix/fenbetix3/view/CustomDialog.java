/*
 * A dialog that sets its content from a caller-given layout resource; the two-argument constructor
 * passes theme 0, which gives the platform's default dialog theme.
 */
package com.fenbetix.fenbetix3.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class CustomDialog extends Dialog {
	private int resId;
	private Context context;
	public CustomDialog(Context context,int resId) {
		this(context,0,resId);
	}

	public CustomDialog(Context context, int theme,int resId) {
		super(context, theme);
		this.context=context;
		this.resId=resId;
	}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs when the dialog is first shown, so views in the layout can be found only after
		// show().
		setContentView(resId);
	}
}
