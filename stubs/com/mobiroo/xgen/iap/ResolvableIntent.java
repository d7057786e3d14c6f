/* Stand-in for the Mobiroo IAP SDK (not available here): an intent offered in a dialog. */
package com.mobiroo.xgen.iap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class ResolvableIntent {
	private final Intent mIntent;

	public ResolvableIntent(Intent intent) {
		mIntent = intent;
	}

	public boolean isResolvable() {
		return mIntent != null;
	}

	public Dialog getDialog(final Context context) {
		return new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(mIntent);
			}
		}).create();
	}
}
