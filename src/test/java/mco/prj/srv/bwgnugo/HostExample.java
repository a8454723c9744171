package mco.prj.srv.bwgnugo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mco.prj.srv.bwplugin.IPluginCallback;
import mco.prj.srv.bwplugin.IPluginService;

/**
 * Example host client, standing in for the Go board app: binds BWGnuGoService, registers a
 * callback, prints the plugin's identity, then sends the "cmd param" pairs of the system property
 * "cmds" (e.g. "2 x9K6.5:BeeWcc 4 gg") one at a time and prints each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	/** The host's callback: keeps each reply as "cmd err res". */
	static class Replies extends IPluginCallback.Stub {
		final List<String> got = new ArrayList<String>();
		private int seen;

		public void onCmd(int cmd, int err, String res) {
			got.add(cmd + " " + err + " " + res);
		}
		/** Runs the main looper, where replies are posted, until the next reply comes. */
		String next() throws InterruptedException {
			for (long end = System.currentTimeMillis() + 60000; got.size() <= seen; Thread.sleep(5)) {
				if (System.currentTimeMillis() > end) throw new AssertionError("no reply");
				shadowOf(Looper.getMainLooper()).idle();
			}
			return got.get(seen++);
		}
	}

	@Test
	public void run() throws Exception {
		BWGnuGoService srv = Robolectric.buildService(BWGnuGoService.class).create().get();
		IPluginService plugin = IPluginService.Stub.asInterface(srv.onBind(null));
		Replies replies = new Replies();
		plugin.registerCallback(replies);
		Bitmap logo = plugin.getBmp(0);
		System.out.println("ver() = " + plugin.ver() + ", plugin " + plugin.get(-1) + " " + plugin.get(-2)
				+ ", bot " + plugin.get(0) + ", logo " + logo.getWidth() + "x" + logo.getHeight());
		String[] cmds = System.getProperty("cmds", "").trim().split("\\s+");
		for (int k = 0; k + 1 < cmds.length; k += 2) {
			System.out.println("startCmd(" + cmds[k] + ", " + cmds[k + 1] + ")");
			plugin.startCmd(Integer.parseInt(cmds[k]), cmds[k + 1]);
			System.out.println("onCmd(" + replies.next().replaceFirst(" (\\S+) ", ", $1, ") + ")");
		}
	}
}
