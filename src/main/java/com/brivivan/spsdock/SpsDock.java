/*
 * Bound Android service that returns an ISpsDock binder to clients. One binder call adds two ints.
 * The other sets a URL, stores the caller's data string on the shared Sps.payCore, then starts
 * RXSPSEntry with the same string as the "data" extra.
 */
package com.brivivan.spsdock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brivivan.sps.Protocol;
import com.brivivan.sps.Sps;

public class SpsDock extends Service {
	private ISpsDock.Stub binder = new ISpsDock.Stub() {

		public int add(int a, int b) throws RemoteException {
			Log.d("SPSDock", "add");
			return a + b;
		}

		public String CallSps(String data) throws RemoteException {
			// Protocol.setUrl runs first, then the data is set on the shared payCore, both before
			// the activity starts.
			Protocol.setUrl();
			Sps.payCore.SetMerData(data);
			Log.d("SPSDock", "CallSps");
			Intent intent = new Intent();
			intent.putExtra("data", data);
			intent.setClass(SpsDock.this, RXSPSEntry.class);
			// A Service has no task of its own, so startActivity from it needs
			// FLAG_ACTIVITY_NEW_TASK or it throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent); 

			// Returns "OK" once the activity is requested, without waiting for its result.
			return "OK";
		}
	};

	public IBinder onBind(Intent intent) {

		// Every client that binds gets this same binder instance.
		return binder;
	}
}
