package com.valvodex.generic;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the library's screens: the custom action bar, the wait dialog, up navigation to the
 * declared parent and the 'Now Solving' shortcut. It also tells the application which activity is
 * in front.
 */
public class GenericActivity extends FragmentActivity
{
	private ProgressDialog waitDialog;

	/**
	 * Replaces the framework action bar's content with the given layout, so only the custom view
	 * shows (no title, no icon, no home button).
	 */
	public void setCustomActionBar(int layoutRes)
	{
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(layoutRes);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	/**
	 * Shows a modal, not cancelable spinner with the message. While it shows,
	 * isShowingWaitDialog() is true; callers use that as their busy flag.
	 */
	public void showWaitDialog(int stringRes)
	{
		if (waitDialog == null)
		{
			waitDialog = new ProgressDialog(this);
			waitDialog.setIndeterminate(true);
			waitDialog.setCancelable(false);
		}
		waitDialog.setMessage(getString(stringRes));
		waitDialog.show();
	}

	/**
	 * Safe to call when no dialog is showing.
	 */
	public void hideWaitDialog()
	{
		if (waitDialog != null)
		{
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	public boolean isShowingWaitDialog()
	{
		return (waitDialog != null) && waitDialog.isShowing();
	}

	/**
	 * Goes up to the parent declared in the manifest: an instance of it already in the task is
	 * brought back (the ones above it are closed), otherwise a new one is started. Without a
	 * declared parent the activity just finishes.
	 */
	protected void navigateUpActivity()
	{
		Intent upIntent = getParentActivityIntent();
		if (upIntent == null)
		{
			finish();
			return;
		}

		upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(upIntent);
		finish();
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
	}

	/**
	 * Opens the puzzle being played: it becomes the current one and the puzzle screen starts.
	 */
	protected void onNowSolving()
	{
		GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
		volumesManager.setCurrentVolumeId(volumesManager.getPlayingVolumeId());
		volumesManager.setCurrentPuzzleId(volumesManager.getPlayingPuzzleId());

		Intent intent = new Intent(this, GenericApplication.getConcreteClass(GenPuzzleActivity.class));
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * android:onClick of the Back buttons in the action bar layouts.
	 */
	public void onUpPressed(View view)
	{
		navigateUpActivity();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		((GenericApplication)getApplication()).setCurrentActivity(this);
	}

	/**
	 * Cleared on stop rather than on pause: the next activity is created while this one is paused
	 * but still current (GenSettingsActivity reads its caller then), and it replaces this one when
	 * it resumes, before this stop.
	 */
	@Override
	protected void onStop()
	{
		if (GenericApplication.getCurrentActivity() == this)
		{
			((GenericApplication)getApplication()).setCurrentActivity(null);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		hideWaitDialog();
		super.onDestroy();
	}
}
