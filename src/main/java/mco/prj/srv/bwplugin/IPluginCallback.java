/*
 * Defines a Binder IPC interface with one one-way call, onCmd, carrying a command code, an error
 * code and a string. The receiving side extends Stub. asInterface returns that object directly
 * when it lives in the same process, and otherwise wraps the binder in Proxy. Proxy writes the
 * arguments into a Parcel, and Stub.onTransact reads them back in the same order before calling
 * onCmd.
 */
package mco.prj.srv.bwplugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPluginCallback extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	abstract class Stub extends Binder implements
			mco.prj.srv.bwplugin.IPluginCallback {
		/**
		 * Proxy writes this as the interface token and onTransact checks it, so both sides must
		 * use the same string.
		 */
		private static final String DESCRIPTOR = "mco.prj.srv.bwplugin.IPluginCallback";

		static final int TRANSACTION_onCmd = (IBinder.FIRST_CALL_TRANSACTION + 0);

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * mco.prj.srv.bwplugin.IPluginCallback interface, generating a proxy
		 * if needed.
		 */
		public static mco.prj.srv.bwplugin.IPluginCallback asInterface(
				IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof mco.prj.srv.bwplugin.IPluginCallback))) {
				return ((mco.prj.srv.bwplugin.IPluginCallback) iin);
			}
			return new mco.prj.srv.bwplugin.IPluginCallback.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onCmd: {
				data.enforceInterface(DESCRIPTOR);

				// Reads must follow Proxy's write order exactly: cmd, err, then res.
				int cmd = data.readInt();
				int err = data.readInt();
				String res = data.readString();

				onCmd(cmd, err, res);

				// Nothing is written to reply because callers send this transaction one-way.
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				mco.prj.srv.bwplugin.IPluginCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onCmd(int cmd, int err, String res)
					throws RemoteException {
				Parcel _data = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(cmd);
					_data.writeInt(err);
					_data.writeString(res);

					// FLAG_ONEWAY makes transact return without waiting for the receiver, so no
					// reply parcel is passed.
					mRemote.transact(Stub.TRANSACTION_onCmd, _data, null,
							IBinder.FLAG_ONEWAY);

				} finally {
					// Recycling in finally returns the parcel to the pool even when transact
					// throws.
					_data.recycle();
				}
			}
		}

	}

	public void onCmd(int cmd, int err, String res) throws RemoteException;
}
