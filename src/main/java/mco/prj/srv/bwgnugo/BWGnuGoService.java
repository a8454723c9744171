/*
 * Runs the GnuGo engine in-process through native GTP calls and offers it to bound clients through
 * the plugin binder. A settings request opens ActSettings at once, and its answer comes back
 * through onStartCommand. Every other command joins a FIFO queue and runs only on reaching the
 * head, so queued commands run one after another. Each command ends by broadcasting (cmd, err,
 * result) to registered callbacks on the main thread, then calls _nextAsyncCmd to start the next
 * one. Moves travel as two lowercase letters, 'a' being the left column and top row, and are
 * converted to and from GTP vertices using the current board size.
 */
package mco.prj.srv.bwgnugo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.LinkedList;
import java.util.Locale;

import mco.prj.srv.bwplugin.IPluginCallback;
import mco.prj.srv.bwplugin.IPluginService;

public class BWGnuGoService extends Service {
	public native String playGtp(String gtpCmd);
	private native void initGtp();
	
	private static final int PLUGIN_CLT_VER	=0;
	private static final int STR_PLUGIN_NAME=-1;
	private static final int STR_PLUGIN_VER	=-2;

	private static final int LOGO		=0;
	
	private static final int BOT_NAME=0;

    private static final int CMD_SETTINGS = 1;
    private static final int CMD_INIT     = 2;
    private static final int CMD_GEN_B    = 3;
    private static final int CMD_GEN_W    = 4;

    private class _aSyncCmd {
    	public int cmd;
    	public String param;
    	_aSyncCmd(int p_cmd, String p_param){
    		cmd=p_cmd; param=p_param;
    	}
    }
    /**
     * Guarded by its own monitor; the running command stays at the head and only _nextAsyncCmd
     * removes it.
     */
    LinkedList<_aSyncCmd> _q=new LinkedList<_aSyncCmd>();

    /**
     * Set by CMD_INIT and used by both coordinate conversions, so a move's row depends on the last
     * accepted board size.
     */
    private int    _gobanSz=19;
    private String _appVer="";
	static {
		  System.loadLibrary("bwgnugo");
		}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			_appVer=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			_appVer="-";
		}
		initGtp();
	}
	
	final RemoteCallbackList<IPluginCallback> _callbacks = new RemoteCallbackList<IPluginCallback>();
	private final IPluginService.Stub mBinder = new IPluginService.Stub() {
		public void registerCallback(IPluginCallback cb) {
			if (cb != null) _callbacks.register(cb);
		}
		public void unregisterCallback(IPluginCallback cb) {
			if (cb != null) _callbacks.unregister(cb);
		}
		public int ver() throws RemoteException{
			return PLUGIN_CLT_VER;
		}
		public Bitmap getBmp(int id){
			Bitmap bmp=null;
			switch(id) {
			case LOGO: bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo_gnu); break;
			}
			return bmp;
		}
		// Unknown ids give null; STR_PLUGIN_VER reports the version name read in onCreate, or "-".
		public String get(int id) {
			String s=null;
			switch(id) {
			case STR_PLUGIN_NAME: s="BW-GnuGo"; break;
			case STR_PLUGIN_VER:  s=_appVer; break;
			case BOT_NAME: s="GnuGo 3.8"; break;
			}
			return s;
		}
		// Settings skip the queue because they only open the dialog; the level change arrives
		// later through onStartCommand.
		public void startCmd(int cmd, String param) {
			Log.i("GNU_START_CMD", String.format("%d [%s]", cmd, (param==null ? "" : param)));
			switch (cmd) {
			case CMD_SETTINGS: _startDlgSettings(); break;
			default: _startAsyncCmd(cmd, param);
			}
		}
		public void stop() throws RemoteException {
			stopSelf();
		}
	};
	public IBinder onBind(Intent intent) { return mBinder; }
	public void onDestroy() {
		_callbacks.kill();
		super.onDestroy();
	}

	void _startAsyncCmd(int cmd, String param) {
		Log.i("START_CMD", String.format("%d_%s", cmd, param));
		_aSyncCmd uc=new _aSyncCmd(cmd, param);
		synchronized(_q) {
			_q.add(uc);
			// only run now if nothing else is queued
			if (_q.size()!=1) uc=null;
		}
		// If the queue already held a request, this one waits and the running command's
		// _nextAsyncCmd starts it; execution happens outside the lock, on the caller's thread.
		if (uc!=null) _execAsyncCmd(uc);
	}
	void _nextAsyncCmd() {
		_aSyncCmd uc=null;
		synchronized(_q) {
			// Drops the command that just finished; each executed command must reach this exactly
			// once or the queue stops advancing.
			_q.remove(0);
			if (_q.size()>0) uc=_q.get(0);
		}
		if (uc!=null) _execAsyncCmd(uc);
	}
	private void _execAsyncCmd(_aSyncCmd uc) {
	   	try {
			switch (uc.cmd) {
			case CMD_INIT: _doInit(uc.param); break;
			// The parameter is the opponent's last move, played as black before the engine is
			// asked for a white reply; a parameter shorter than two characters skips that step.
			case CMD_GEN_W:
				if (uc.param!=null && uc.param.length()>1) {
					String gtp="play black " + _getCoords(uc.param.charAt(0), uc.param.charAt(1));
					_playGtp(gtp);
				}
				// Move generation runs on its own thread, which advances the queue when done, so
				// the binder call returns at once.
				new Thread(new GenMoveTask(CMD_GEN_W)).start();
				break;
			case CMD_GEN_B:
				if (uc.param!=null && uc.param.length()>1) {
					String gtp="play white " + _getCoords(uc.param.charAt(0), uc.param.charAt(1));
					_playGtp(gtp);
				}
				new Thread(new GenMoveTask(CMD_GEN_B)).start();
				break;
			default:
			}
		} 
		catch (GtpResultException e) {
			// Reached only when the opponent move was rejected, before any worker starts, so the
			// queue is advanced here.
			_broadcast(uc.cmd, 1, String.format(getString(R.string.err_gtp_fmt), e.getMessage()));
			_nextAsyncCmd();
		}
	}
	
	private void _broadcast(final int cmd, final int err, final String res) {
		// Posting to the main thread keeps every beginBroadcast/finishBroadcast pair on one
		// thread, although results come from binder and worker threads. A client that throws is
		// skipped, so the others still get the result.
		Handler h=new Handler(getMainLooper());
		h.post(new Runnable(){
			@Override public void run() {
				int i = _callbacks.beginBroadcast();
	            while (--i >= 0) {
	                try {
	                    _callbacks.getBroadcastItem(i).onCmd(cmd, err, res);
	                } catch (RemoteException e) {}
	            }
	            _callbacks.finishBroadcast();
	        }
		});
	}
	
	private String _getCoords(char x, char y) {
		char c; String s;
		if (x<'a') s="PASS";
		else {
			c=(char)(x+'A'-'a');
			// GTP column letters skip 'I'
			if (c>='I') c++;
			
			y=(char)(y-'a');
			y=(char)(_gobanSz-y);
			s=String.format(Locale.US, "%c%d", c, (int)y);
		}
		return s;
	}

	protected void _doInit(String miniSgf) {
		try {
			// After a skipped first character, miniSgf holds the size up to 'K', the komi up to
			// ':', then colour-column-row triples; a tail of "19K6.5:BddWpp" sets size 19 and komi
			// 6.5, then plays black D16 and white Q4.
			if (miniSgf==null) throw new GtpResultException("");
			// size
			int pK=miniSgf.indexOf('K');
			if (pK<1) throw new GtpResultException(miniSgf);
			String sSz=miniSgf.substring(1,pK);
			try { _gobanSz=Integer.parseInt(sSz); }
			catch (NumberFormatException e) { throw new GtpResultException(miniSgf); }
			// The board is resized and cleared before the komi is parsed, so a later failure
			// leaves an empty board of the new size.
			_playGtp("boardsize "+String.valueOf(_gobanSz));
			_playGtp("clear_board");
	
			// komi
			int pM=miniSgf.indexOf(':', pK+1);
			if (pM<0) throw new GtpResultException(miniSgf);
			// Komi must be one token with no spaces or control characters, so the line stays a
			// single GTP command.
			_playGtp("komi "+_gtpArg(miniSgf.substring(pK+1,pM)));
	
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			int lev=settings.getInt(ActSettings.S_LEVEL, 9);
			_playGtp("level "+String.valueOf(lev+1));

			// moves
			pM++;
			// A trailing fragment shorter than three characters is ignored; any colour letter
			// other than 'B' plays white.
			while (pM+2<miniSgf.length()) {
				String s="play ";
				if (miniSgf.charAt(pM)=='B') s+="black ";else s+="white ";
				_playGtp(s+_getCoords(miniSgf.charAt(pM+1), miniSgf.charAt(pM+2)));
				pM+=3;
			}
			_broadcast(CMD_INIT, 0, null);
		}
		catch (GtpResultException e) {
			_broadcast(CMD_INIT, 1, String.format(getString(R.string.err_gtp_fmt), e.getMessage()));
		}
		// Runs after success and failure alike, so the queue always advances.
		_nextAsyncCmd();
	}
	
	private class GenMoveTask implements Runnable {
		private int _cmd;
		public GenMoveTask(int cmd) {
			_cmd=cmd;
		}
		public void run() {
			try {
				String res=_playGtp(_cmd==CMD_GEN_B ? "genmove black" : "genmove white");
				if (res!=null && res.length()>=4 && res.charAt(0)=='=') {
					if      (res.contains("resign")) res="@r";
					else if (res.contains("PASS"))   res="@p";
					else {
						char cx=res.charAt(2);
						if (cx>'I') cx--;
						cx+=('a'-'A');
						char cy=(char)('a'+_gobanSz-Integer.parseInt(res.trim().substring(3)));
						res=String.format("%c%c",cx,cy);
					}
					_broadcast(_cmd, 0, res);
				}
				else _broadcast(_cmd, 1, getString(R.string.err_genmv));
			}
			catch (GtpResultException e) {
				_broadcast(_cmd, 1, String.format(getString(R.string.err_gtp_fmt), e.getMessage()));
			}
			_nextAsyncCmd();
		}
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String res=intent.getStringExtra(ActSettings.SETTINGS_RESULT);
			// Only intents from ActSettings carry this extra; the level is reapplied after OK or
			// cancel, and the result string tells clients which one it was.
			if (res!=null) {
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				int lev=settings.getInt(ActSettings.S_LEVEL, 9);
				try {
					_playGtp("level "+String.valueOf(lev+1));
					_broadcast(CMD_SETTINGS, 0, res);
				} catch (GtpResultException e) {
					_broadcast(CMD_SETTINGS, 1, e.getMessage());
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	protected void _startDlgSettings() {
		Intent i = new Intent(this, ActSettings.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(i);
		
	}
	private String _gtpArg(String arg) throws GtpResultException {
		for (int k=0; k<arg.length(); k++) {
			char ch=arg.charAt(k);
			if (Character.isWhitespace(ch) || Character.isISOControl(ch)) throw new GtpResultException(arg);
		}
		return arg;
	}
	private String _playGtp(String gtp) throws GtpResultException {
		Log.i("GTP_CMD", gtp);
		String res=playGtp(gtp);
		Log.i("GTP_RES", res);
		// GTP success replies start with '='; any other reply becomes an exception carrying the
		// engine's text.
		if (res.charAt(0)!='=') throw new GtpResultException(res);
		return res;
	}
}
