/*
 * Lets the user choose the automatic cloud backup interval: off, daily, weekly or monthly.
 * onCreate reads the current interval from GenCloudBackupManager and checkmarks the matching
 * button. Each button action clears all marks, marks itself and stores the new interval at once,
 * so there is no separate save step. When started for a result it shows a custom action bar,
 * blanks and disables the done item and returns through onUpPressed with a result intent;
 * otherwise the done item simply closes it.
 */
package com.valvodex.generic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class GenSettingsAutoBackupActivity extends GenericDialog
{

    /**
     * A zero resource id in every slot removes the checkmark; callers then mark one button,
     * keeping a single visible selection.
     */
    private void clearAllChecks()
    {
        ((Button)findViewById(R.id.intervalOffButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        ((Button)findViewById(R.id.intervalDailyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        ((Button)findViewById(R.id.intervalWeeklyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        ((Button)findViewById(R.id.intervalMonthlyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // After the layout is set, the stored interval in seconds is compared with one day, week
        // and month; any other value, Long.MAX_VALUE included, falls to the last branch and marks
        // Off.
        setContentView(R.layout.activity_settings_auto_backup_view);

        // Set a custom action bar.
    	if (getCallingActivity() != null) {
    		// Only when started for a result does the screen get the backup action bar, whose up
    		// action leads to onUpPressed.
    		setCustomActionBar(R.layout.activity_settings_backup_action_bar);
    	}
    		
    	// Clear all check marks
        clearAllChecks();
        
        // Mark the current interval (in seconds)
        if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == GenAppUtils.SECONDS_PER_DAY)
        {
            ((Button)findViewById(R.id.intervalDailyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
        }
        else if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == GenAppUtils.SECONDS_PER_WEEK) 
        {
        	((Button)findViewById(R.id.intervalWeeklyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
        }
        else if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == GenAppUtils.SECONDS_PER_MONTH) 
        {
        	((Button)findViewById(R.id.intervalMonthlyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
        }
        else
        {
            ((Button)findViewById(R.id.intervalOffButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);        
        }
    }
    
    public void intervalDailyButtonAction(View view)
    {
        clearAllChecks();
        ((Button)findViewById(R.id.intervalDailyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
        // Stores one day in seconds immediately, with no confirmation step.
        GenCloudBackupManager.getSharedManager().setAutoBackupInterval(GenAppUtils.SECONDS_PER_DAY);
    }
    
    public void intervalWeeklyButtonAction(View view)
    {
        clearAllChecks();
    	((Button)findViewById(R.id.intervalWeeklyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
        GenCloudBackupManager.getSharedManager().setAutoBackupInterval(GenAppUtils.SECONDS_PER_WEEK);
    }
    
    public void intervalMonthlyButtonAction(View view)
    {
    	clearAllChecks();
    	((Button)findViewById(R.id.intervalMonthlyButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
    	GenCloudBackupManager.getSharedManager().setAutoBackupInterval(GenAppUtils.SECONDS_PER_MONTH);
    }
    
    public void intervalOffButtonAction(View view)
    {
        clearAllChecks();
        ((Button)findViewById(R.id.intervalOffButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);        
        // Off is stored as Long.MAX_VALUE; onCreate shows it as Off because it equals none of the
        // day, week or month values.
        GenCloudBackupManager.getSharedManager().setAutoBackupInterval(Long.MAX_VALUE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.dlg_menu, menu);
        
        if (getCallingActivity() != null) {
        	// Hide the done button when started for a result.
        	menu.findItem(R.id.button_done).setTitle("");
        	// With a caller waiting for a result, the done item is blanked and disabled, so
        	// onUpPressed is the exit that sets a result.
        	menu.findItem(R.id.button_done).setEnabled(false);
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.button_done) {
            // Closes without setting a result, sliding out downward.
            finish();
            overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
        }
        return true;
    }
    
	@Override
	public void onUpPressed(View view) 
	{
		// Create intent to notify changes
        Intent intent = new Intent("com.conecptispuzzles.RESULT_AUTO_BACKUP_ACTION", Uri.parse("content://result_uri"));
        // Sets an OK result with the auto-backup action so the calling screen can tell this one
        // finished.
        setResult(RESULT_OK, intent);
	            
        // Finish
		finish();
        // Slides out to the right, matching the back-button animation.
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);        
	}

}
