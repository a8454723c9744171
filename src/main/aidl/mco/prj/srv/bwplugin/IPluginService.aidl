package mco.prj.srv.bwplugin;

import android.graphics.Bitmap;
import mco.prj.srv.bwplugin.IPluginCallback;

/**
 * What a host app calls on the plugin's binder; replies to startCmd come back through
 * IPluginCallback.onCmd.
 */
interface IPluginService {
	void registerCallback(IPluginCallback cb);
	void unregisterCallback(IPluginCallback cb);
	int ver();
	Bitmap getBmp(int id);
	String get(int id);
	void startCmd(int cmd, String param);
	void stop();
}
