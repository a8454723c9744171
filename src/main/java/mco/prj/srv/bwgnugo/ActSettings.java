/*
 * Shows the engine-strength dialog over an otherwise empty activity and reports the outcome to the
 * GnuGo service. The stored level is the spinner's zero-based position. Confirming saves it and
 * cancelling leaves it unchanged. Both paths then restart the service with a result extra, so it
 * can reapply the level and notify its clients, and close the activity.
 */
package mco.prj.srv.bwgnugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;

public class ActSettings extends Activity {
	public static final String	S_LEVEL		= "LEVEL";
	protected static final String SETTINGS_RESULT	= "R";
	protected static final String RES_OK		= "1";
	protected static final String RES_CANCEL	= "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View bsLayout=getLayoutInflater().inflate(R.layout.dlg_bot_settings, null);
		final Spinner spLev=bsLayout.findViewById(R.id.bsLevel);

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to position 9 when nothing is saved; the service sends this value plus one, so
		// 9 becomes GTP level 10.
		int lev=settings.getInt(S_LEVEL, 9);
		spLev.setSelection(lev);

		final Activity self=this;
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.bs_botset_title)
			.setView(bsLayout)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				settings.edit().putInt(S_LEVEL, spLev.getSelectedItemPosition()).commit();
				Intent i=new Intent();
				i.setClassName("mco.prj.srv.bwgnugo", BWGnuGoService.class.getName());
				i.putExtra(SETTINGS_RESULT, RES_OK);
				// The outcome reaches the service's onStartCommand, not the caller as an activity
				// result; RES_OK tells clients the level was saved.
				self.startService(i);
				self.finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Intent i=new Intent();
				i.setClassName("mco.prj.srv.bwgnugo", BWGnuGoService.class.getName());
				i.putExtra(SETTINGS_RESULT, RES_CANCEL);
				self.startService(i);
				self.finish();
			}
		})
		.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
