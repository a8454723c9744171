/*
 * Robolectric tests that drive BWGnuGoService through the binder a host gets, with one shared
 * Replies callback that records each reply as "cmd err res". Command 2 starts a game from a string
 * such as "x19K6.5:BddWpp" (board size, komi, then moves), commands 3 and 4 ask the engine for a
 * move, and command 1 opens the settings screen. Board state is read back with srv.playGtp, and
 * the GTP commands the service sent are read from the "GTP_CMD" log tag. Replies are posted to the
 * main looper, so every startCmd must be matched by an r.next() before the next reply can be read.
 */
package mco.prj.srv.bwgnugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import mco.prj.srv.bwplugin.IPluginService;

/** The plugin as a host reaches it: bound, asInterface, startCmd, replies through onCmd. */
@RunWith(RobolectricTestRunner.class)
public class BWGnuGoServiceTest {
	private BWGnuGoService srv;
	private IPluginService plugin;
	/**
	 * The reader index in Replies advances once per next(), so a skipped next() shifts every later
	 * assertion onto an older reply.
	 */
	private final HostExample.Replies r = new HostExample.Replies();

	@Before
	public void bind() throws Exception {
		srv = Robolectric.buildService(BWGnuGoService.class).create().get();
		plugin = IPluginService.Stub.asInterface(srv.onBind(null));
		plugin.registerCallback(r);
	}

	/**
	 * The GTP reply is "= " followed by space-separated points, so an empty colour gives just "=
	 * ".
	 */
	private String stones(String colour) {
		return srv.playGtp("list_stones " + colour);
	}

	private List<String> gtpLog() {
		List<String> cmds = new ArrayList<String>();
		for (ShadowLog.LogItem it : ShadowLog.getLogsForTag("GTP_CMD")) cmds.add(it.msg);
		return cmds;
	}

	@Test
	public void identity() throws Exception {
		// get(0) names the only bot, so get(1) and getBmp(1) are null.
		assertEquals(0, plugin.ver());
		assertEquals("BW-GnuGo", plugin.get(-1));
		assertEquals("1.0", plugin.get(-2));
		assertEquals("GnuGo 3.8", plugin.get(0));
		assertNull(plugin.get(1));
		assertEquals(64, plugin.getBmp(0).getWidth());
		assertNull(plugin.getBmp(1));
	}

	@Test
	public void everyRegisteredCallbackGetsEachReply() throws Exception {
		HostExample.Replies other = new HostExample.Replies();
		plugin.registerCallback(other);
		// "x9K0:" is a 9x9 board with komi 0 and no moves; a success carries err 0 and a null
		// result.
		plugin.startCmd(2, "x9K0:");
		assertEquals("2 0 null", r.next());
		assertEquals("2 0 null", other.next());
		plugin.unregisterCallback(other);
		plugin.startCmd(2, "x9K0:");
		r.next();
		assertEquals(1, other.got.size());
	}

	@Test
	public void newGameSetsUpTheBoardAndSkipsATrailingPartialMove() throws Exception {
		// dd gives D16: column d skips nothing, and row d, the 4th from the top, is 19-4+1=16. pp
		// gives Q4, because GTP columns skip I. The one-letter "Bi" is dropped.
		plugin.startCmd(2, "x19K6.5:BddWppBi");
		assertEquals("2 0 null", r.next());
		assertEquals("= D16", stones("black"));
		assertEquals("= Q4", stones("white"));
		assertEquals("=  6.5", srv.playGtp("get_komi"));
		assertTrue(gtpLog().containsAll(List.of("boardsize 19", "clear_board", "level 10")));
	}

	@Test
	public void newGameMistakesReplyAnErrorAndTheQueueGoesOn() throws Exception {
		// Each pair is the parameter and the text expected after "GnuGo error: "; the duplicated
		// Bee is refused by GnuGo itself.
		String[][] bad = { { null, "" }, { "x19", "x19" }, { "x19K6.5", "x19K6.5" }, { "x19K6 .5:", "6 .5" },
				{ "xabK6.5:", "xabK6.5:" }, { "x9K0:BeeBee", "? illegal move" } };
		for (String[] b : bad) {
			plugin.startCmd(2, b[0]);
			assertEquals("2 1 GnuGo error: " + b[1], r.next());
		}
		// A valid game after six failures still succeeds, so an error does not stall later
		// commands.
		plugin.startCmd(2, "x9K0:Bee");
		assertEquals("2 0 null", r.next());
	}

	@Test
	public void coordinatesSkipIAndCountRowsFromTheBottom() throws Exception {
		// ia gives J19 (i maps past the missing I, row a is the top) and hs gives H1; W@a leaves
		// no white stone.
		plugin.startCmd(2, "x19K0:BiaBhsW@a");
		r.next();
		assertEquals("= J19 H1", stones("black"));
		assertEquals("= ", stones("white"));
	}

	@Test
	public void engineMovePlaysTheLastMoveThenAnswersInLetters() throws Exception {
		plugin.startCmd(2, "x19K0:");
		r.next();
		// Command 4 plays "dd" for black, then white's move comes back as two letters; command 3
		// does the same with colours swapped.
		plugin.startCmd(4, "dd");
		String white = r.next();
		assertTrue(white, white.matches("4 0 [a-s]{2}"));
		plugin.startCmd(3, null);
		String black = r.next();
		assertTrue(black, black.matches("3 0 [a-s]{2}"));
		String board = stones("black") + stones("white");
		assertTrue(board, stones("black").contains(" D16"));
		// the letters name the points GnuGo played: a new game that plays them gives the same board
		plugin.startCmd(2, "x19K0:BddW" + white.substring(4) + "B" + black.substring(4));
		r.next();
		assertEquals(board, stones("black") + stones("white"));
	}

	@Test
	public void engineMovePassResignAndError() throws Exception {
		// On a 1x1 board, command 3 plays the "@@" move as a white pass and the engine answers
		// with a pass, "@p".
		plugin.startCmd(2, "x1K0:");
		r.next();
		plugin.startCmd(3, "@@");
		assertEquals("3 0 @p", r.next());
		assertTrue(gtpLog().contains("play white PASS"));
		plugin.startCmd(2, "x3K0:Wac");
		r.next();
		// White resigns here, "@r"; the next bb then lands on an occupied point.
		plugin.startCmd(4, "bb");
		assertEquals("4 0 @r", r.next());
		plugin.startCmd(3, "bb");
		assertEquals("3 1 GnuGo error: ? illegal move", r.next());
		plugin.startCmd(2, "x9K0:");
		assertEquals("2 0 null", r.next());
	}

	@Test
	public void aCommandSentWhileAnotherRunsWaits() throws Exception {
		plugin.startCmd(2, "x19K0:BddWpp");
		r.next();
		// The new game is held until the engine move finishes, so "boardsize 9" is absent until
		// the "3" reply arrives.
		plugin.startCmd(3, "x");
		plugin.startCmd(2, "x9K0:");
		assertFalse(gtpLog().contains("boardsize 9"));
		assertTrue(r.next().startsWith("3 0 "));
		assertEquals("2 0 null", r.next());
		assertTrue(gtpLog().contains("boardsize 9"));
	}

	@Test
	public void settingsDialogStoresTheLevelOnOkOnly() throws Exception {
		plugin.startCmd(1, null);
		Intent dlg = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActSettings.class.getName(), dlg.getComponent().getClassName());
		assertTrue((dlg.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Pass "1" presses OK with the default level 10 shown; pass "0" cancels, now showing the
		// stored "3".
		for (String res : new String[] { "1", "0" }) {
			Robolectric.buildActivity(ActSettings.class, dlg).setup();
			AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("GnuGo settings", shadowOf(ad).getTitle());
			Spinner sp = ad.findViewById(R.id.bsLevel);
			assertEquals(res.equals("1") ? "10" : "3", sp.getSelectedItem());
			sp.setSelection(2);
			if (res.equals("1")) ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			else ad.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			// The activity reports back by starting the service, and the test delivers that intent
			// itself.
			Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			srv.onStartCommand(back, 0, 1);
			assertEquals("1 0 " + res, r.next());
			assertEquals("level 3", gtpLog().get(gtpLog().size() - 1));
		}
	}

	@Test
	public void stopStopsTheService() throws Exception {
		plugin.stop();
		assertTrue(shadowOf(srv).isStoppedBySelf());
	}

	@Test
	public void playGtpReturnsGnuGosReply() {
		assertEquals("= ", srv.playGtp("play black C3"));
		assertEquals("= C3", stones("black"));
		assertEquals("? illegal move", srv.playGtp("play white C3"));
	}
}
