package com.valvodex.generic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.AppChecker;

/**
 * The launcher. It shows the splash until appInitialize (posted by GenericApplication 500 ms after
 * the first resumed activity) has built the volumes and chosen a current volume, which the volumes
 * list needs, then opens the volumes list and closes.
 */
public class GenSplashActivity extends GenericActivity
{
	private final static long POLL_INTERVAL_MS = 100;

	private final Handler pollHandler = new Handler(Looper.getMainLooper());

	private final Runnable pollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (GenVolumesManager.getSharedManager().getCurrentVolume() == null)
			{
				pollHandler.postDelayed(this, POLL_INTERVAL_MS);
				return;
			}

			Log.d("Splash: volumes ready, opening the library");
			Intent intent = new Intent(GenSplashActivity.this, GenericApplication.getConcreteClass(GenVolumesListActivity.class));
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		getActionBar().hide();

		AppChecker.verify(this);

		// The first check runs after this activity has resumed, which is what schedules
		// appInitialize.
		pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
	}

	@Override
	protected void onDestroy()
	{
		pollHandler.removeCallbacks(pollRunnable);
		super.onDestroy();
	}
}
