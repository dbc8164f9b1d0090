/*
 * Shows the prefetching layout in a full dialog using the platform no-title-bar theme, with no
 * behaviour beyond displaying that content.
 */
package com.bridavik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.bridavik.R;

public class PrefetchingDialog extends Dialog {
	
	public PrefetchingDialog(Context context, final Handler handler) {
		super(context, android.R.style.Theme_NoTitleBar);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.dialog_prefetching);
	}
	
}
