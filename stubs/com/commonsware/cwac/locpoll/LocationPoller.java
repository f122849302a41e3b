/* Stand-in for CommonsWare's cwac-locpoll LocationPoller: on each alarm asks the first enabled provider for one fix and broadcasts it (or, after the timeout, the last known location) to the completion intent. */
package com.commonsware.cwac.locpoll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LocationPoller extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) return;
		LocationPollerParameter p = new LocationPollerParameter(extras);
		Intent done = p.getIntentToBroadcastOnCompletion();
		String[] providers = p.getProviders();
		if (done == null || providers == null || providers.length == 0) return;
		// The poll runs here in the receiver with no wake lock held, unlike cwac-locpoll, which
		// hands the request to a service that keeps one.
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = null;
		for (String s : providers)
			if (lm.isProviderEnabled(s)) { provider = s; break; }
		if (provider == null) send(context, done, null, last(lm, providers[0]));
		else new Poll(context, done, lm, provider, goAsync()).start(p.getTimeout());
	}

	private static Location last(LocationManager lm, String provider) {
		try { return lm.getLastKnownLocation(provider); } catch (RuntimeException e) { return null; }
	}

	private static void send(Context c, Intent done, Location loc, Location last) {
		Bundle b = new Bundle();
		LocationPollerResult r = new LocationPollerResult(b);
		if (loc != null) r.setLocation(loc);
		if (last != null) r.setLastKnownLocation(last);
		c.sendBroadcast(new Intent(done).putExtras(b));
	}

	/** One poll: the listener for the fix and the runnable for the timeout; whichever comes first ends it. */
	private static class Poll implements LocationListener, Runnable {
		private final Context c;
		private final Intent done;
		private final LocationManager lm;
		private final String provider;
		private final PendingResult pr;
		private final Handler h = new Handler(Looper.getMainLooper());
		private boolean over;

		Poll(Context c, Intent done, LocationManager lm, String provider, PendingResult pr) {
			this.c = c; this.done = done; this.lm = lm; this.provider = provider; this.pr = pr;
		}

		void start(long timeout) {
			try {
				lm.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				h.postDelayed(this, timeout);
			} catch (RuntimeException e) { end(null); }
		}

		private void end(Location loc) {
			if (over) return;
			over = true;
			h.removeCallbacks(this);
			lm.removeUpdates(this);
			send(c, done, loc, loc == null ? last(lm, provider) : null);
			if (pr != null) pr.finish(); // null when onReceive was called outside a broadcast
		}

		@Override public void run() { end(null); }
		@Override public void onLocationChanged(Location loc) { end(loc); }
		// Abstract before API 30, so written out for older devices.
		@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override public void onProviderEnabled(String provider) {}
		@Override public void onProviderDisabled(String provider) {}
	}
}
