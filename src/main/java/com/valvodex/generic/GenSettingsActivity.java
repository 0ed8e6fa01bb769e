/*
 * Shows a list of on/off settings and, where backup and restore is supported, backup and restore
 * entries, all kept in one SharedPreferences file. loadSettings builds SettingsObject rows from
 * stored values, and SettingsArrayAdapter indexes them by position and by id and binds each one to
 * a switch row or a tappable action row. Toggling a switch only edits the in-memory objects; the
 * Done menu item writes them through saveSettings and returns them in the result intent. The
 * static getters read the same keys with their own defaults, and when backup is unsupported a
 * footer button starts a catalog sync and waits for one of two notifications.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class GenSettingsActivity extends GenericDialog 
{
    /*
     * Static definitions
     */
    public final static String FILE_ID = "Cocos2dxPrefsFile";
    
    /**
     * Set in onCreate only when a current activity exists, and reset to null in onDestroy.
     */
    public static Class<?> classCaller;
    /*
     * Static names for settings key.
     */
    public static final String SHOW_PRECISION_CURSOR = "Settings-PrecisionCursor";
    public static final String SHOW_TABLET_VOLUMES = "Settings-ShowTabletOnlyVolumes";
    public static final String SHOW_ERRORS = "Settings-ShowErrors";
    public static final String SHOW_TIME = "Settings-ShowTime";
    /**
     * The backup and restore ids mark action rows rather than switches; getView picks the layout
     * and the click handler by comparing against them.
     */
    public static final String PUZZLE_BACKUP = "Settings-Backup";
    public static final String PUZZLE_RESTORE = "Settings-Restore";

    
    /*
     * User defined classes and interfaces
     */
	public class SettingsObject implements Serializable
    {
        /**
         * One row of the settings list; id is also the preference key. The custom readObject and
         * writeObject store exactly four fields in a fixed order, so both methods must change
         * together.
         */
        private static final long serialVersionUID = 2710464036548460172L;

    	public String id;
        public String name;
        public String description;
        public boolean value;
        
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
        {
        	// Fields must be read in the same order writeObject wrote them: id, name, description,
        	// value.
        	id = in.readUTF();
            name = in.readUTF();
            description = in.readUTF();
            value = in.readBoolean();
        }

        private void writeObject(ObjectOutputStream out) throws IOException 
        {
        	// writeUTF throws NullPointerException on a null string, so id, name and description
        	// must all be set before the object is serialized.
        	out.writeUTF(id);
        	out.writeUTF(name);
        	out.writeUTF(description);
        	out.writeBoolean(value);
        }
   
    }
    
    protected class SettingsArrayAdapter extends BaseAdapter
    {

        //
        // Members
        //
    	private ArrayList<SettingsObject> data;
        /**
         * Same objects as data, keyed by id, so getItem(String) finds a row without scanning the
         * list.
         */
        private HashMap<String, SettingsObject> dataMap;
        private LayoutInflater inflater;

        //
        // Construction
        //
        public SettingsArrayAdapter(Context context)
        {
        	data = new ArrayList<SettingsObject>();
            // loadSettings fills the list first and the map is built from it; if two rows shared
            // an id, the later one would replace the earlier in the map while the list keeps both.
            loadSettings(data);
            dataMap = new HashMap<String, SettingsObject>();
            for(SettingsObject obj : data)
            	dataMap.put(obj.id.intern(), obj);
            
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        

        //
        // Interface implementation (BaseAdapter)
        //
        public int getCount()
        {
            return data.size();
        }

        public Object getItem(int position)
        {
            return data.get(position);
        }
        
        /**
         * Returns null for an id that loadSettings did not add.
         */
        public Object getItem(String id) 
        {
        	return dataMap.get(id);
        }

        public long getItemId(int position)
        {
            // The row id is the hash of the setting id, which does not depend on position,
            // matching hasStableIds returning true.
            return ((SettingsObject)getItem(position)).id.hashCode();
        }

        public boolean hasStableIds()
        {
            return true;
        }

        public View getView(int position, View convertView, final ViewGroup parent)
        {
            final SettingsObject item = (SettingsObject)getItem(position);
            View view = null;

            // Backup and restore rows use their own layout without a switch; every other row uses
            // the switch layout. A new view is inflated on each call rather than reusing
            // convertView.
            if (PUZZLE_BACKUP.equals(item.id) || PUZZLE_RESTORE.equals(item.id)) {
            	view = inflater.inflate(R.layout.activity_settings_list_item_backup_and_restore, parent, false);
            }
            else {
            	view = inflater.inflate(R.layout.activity_settings_list_item, parent, false);
            }
            
            TextView textView = view.findViewById(R.id.headerLabel);
            textView.setText(item.name);

            textView = view.findViewById(R.id.descriptionLabel);
            textView.setText(item.description);

            // Action rows respond to the whole row being tapped; switch rows clear the row
            // listener so only the switch reacts.
            if (PUZZLE_BACKUP.equals(item.id)) {
            	view.setOnClickListener(onPuzzleBackup);
            }
            else if (PUZZLE_RESTORE.equals(item.id)) {
            	view.setOnClickListener(onPuzzleRestore);
            }
            else {
                view.setOnClickListener(null);
            	
            	CompoundButton checkBoxView = view.findViewById(R.id.enabledSwitch);
                checkBoxView.setEnabled(true);
                // The tag suppresses change events while the initial state is applied.
                checkBoxView.setTag(false);
                checkBoxView.setChecked(item.value);
                checkBoxView.setTag(true);
                checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	    				{
	    					// The tag is true only after the initial state is applied, so only
	    					// user toggles reach here; they update item.value and call the
	    					// subclass hook, but nothing is persisted until Done.
	    					if ((Boolean) buttonView.getTag()) {
	    						item.value = isChecked;
	    						onSettingsObjectChanged(item);
	    					}
	    				}
	    				
    	        });
            }
            

            return view;
        }

    }
    
	/**
	 * If a puzzle activity is recorded as current, an info alert with an empty OK handler is shown
	 * instead; otherwise the backup screen opens, sliding in from the left.
	 */
	View.OnClickListener onPuzzleBackup = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			if (GenPuzzleActivity.currentPuzzleActivity != null) {
				 AlertDialog.Builder builder = new AlertDialog.Builder(GenSettingsActivity.this);
		         builder.setTitle(R.string.GenInfoAlertTitle).
		         setMessage(R.string.GenBackupRestoreDisabledMessage).
		         setCancelable(false).
		         setPositiveButton(R.string.GenButtonTitleOk, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {}
		         });
		         
		         AlertDialog alert = builder.create();
		         alert.show();
			}
			else {
				Intent intent = new Intent(getApplicationContext(), GenSettingsBackupActivity.class);
				startActivity(intent);		
				
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);			
			}
		}
		 
	};
	
	/**
	 * Same check as the backup handler, but opens the restore screen.
	 */
	View.OnClickListener onPuzzleRestore = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			if (GenPuzzleActivity.currentPuzzleActivity != null) {
				 AlertDialog.Builder builder = new AlertDialog.Builder(GenSettingsActivity.this);
		         builder.setTitle(R.string.GenInfoAlertTitle).
		         setMessage(R.string.GenBackupRestoreDisabledMessage).
		         setCancelable(false).
		         setPositiveButton(R.string.GenButtonTitleOk, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {}
		         });
		         
		         AlertDialog alert = builder.create();
		         alert.show();
			}
			else {
				Intent intent = new Intent(getApplicationContext(), GenSettingsRestoreActivity.class);
				startActivity(intent);			
				
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);			
			}
		}
		 
	};
    

    protected SettingsArrayAdapter settingsAdapter;

    /*
     * User defined methods.
     */
    public static boolean getShowTime() 
    {
        // Reads the show-time key, true when it was never saved.
        SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, 0);
        return prefs.getBoolean(SHOW_TIME, true);
    }
    

    /**
     * Rows appear in this order: show errors, show time, tablet volumes on phones only, then the
     * backup and restore pair when supported. Stored values use the same defaults as the static
     * getters: errors false, time true, tablet volumes true.
     */
    protected void loadSettings(ArrayList<SettingsObject> data)
    {
		SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, 0);
		SettingsObject obj;

		obj = new SettingsObject();
		obj.id = SHOW_ERRORS;
		obj.name = getString(R.string.AllSettingsNameShowErrors);
		obj.description = getString(R.string.AllSettingsDescriptionShowErrors);
		obj.value = prefs.getBoolean(obj.id, false);
		data.add(obj);
		
		obj = new SettingsObject();
		obj.id = SHOW_TIME;
		obj.name = getString(R.string.AllSettingsNameShowTime);
		obj.description = getString(R.string.AllSettingsDescriptionShowTime);
		obj.value = GenSettingsActivity.getShowTime();
		data.add(obj);

		if( GenAppUtils.isDevicePhone() )
		{
			obj = new SettingsObject();
			obj.id = SHOW_TABLET_VOLUMES;
			obj.name = getString(R.string.AllSettingsNameShowTabletVolumes);
			obj.description = getString(R.string.AllSettingsDescriptionShowTabletVolumes);
			obj.value = getShowTabletVolumes();
			data.add(obj);
		}
		
	    addSupportedBackupAndRestoreItems(data);
    }
    
    /**
     * The backup and restore rows leave value false; saveSettings still writes it under their ids
     * because it stores every row it is given.
     */
    protected void addSupportedBackupAndRestoreItems(ArrayList<SettingsObject> data) 
    {
    	if (GenericApplication.getIsBackupAndRestoreSupported()) {
			SettingsObject obj = new SettingsObject();
			obj.id = PUZZLE_BACKUP;
			obj.name = getString(R.string.AllSettingsNameBackup);
			obj.description = getString(R.string.AllSettingsDescriptionBackup);
			data.add(obj);
			
			obj = new SettingsObject();
			obj.id = PUZZLE_RESTORE;
			obj.name = getString(R.string.AllSettingsNameRestore);
			obj.description = getString(R.string.AllSettingsDescriptionRestore);
			data.add(obj);
    	}
    }

    protected void onSettingsObjectChanged(SettingsObject obj)
    {
    	/*
    	 * Hook for subclasses; does nothing by default.
    	 */
    }


    /**
     * Each row's value is written as a boolean under its id. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    protected void saveSettings(ArrayList<SettingsObject> data)
    {
        SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, 0);
        SharedPreferences.Editor editor = prefs.edit();

        for (SettingsObject item : data) {
        	editor.putBoolean(item.id.intern(), item.value);
        }
        
        editor.apply();
    }
    
   /**
    * Each observer removes both, so whichever notification arrives first ends the wait, and the
    * other is no longer received.
    */
   private GenNotificationCenter.Observer onUpdateSuccess = new GenNotificationCenter.Observer() {
       
        public void onNotification(GenNotificationCenter.Notification notification) 
        {
             GenNotificationCenter.getSharedCenter().removeObserver(onUpdateSuccess);
             GenNotificationCenter.getSharedCenter().removeObserver(onUpdateFailure);
             GenSettingsActivity.this.hideWaitDialog();
           }
    };
   	
   	private GenNotificationCenter.Observer onUpdateFailure = new GenNotificationCenter.Observer() {
	         
         public void onNotification(GenNotificationCenter.Notification notification) {
           GenNotificationCenter.getSharedCenter().removeObserver(onUpdateSuccess);
           GenNotificationCenter.getSharedCenter().removeObserver(onUpdateFailure);
           GenSettingsActivity.this.hideWaitDialog();
           // A failure whose user info has a "cancelled" entry just closes the wait dialog; any
           // other failure shows the "error" string in an alert.
           if (notification.getUserInfo().get("cancelled") == null) {

                   AlertDialog.Builder builder = new AlertDialog.Builder(
                           GenSettingsActivity.this);
                   builder.setTitle(R.string.GenErrorAlertTitle)
                           .setMessage(
                                   (String) notification.getUserInfo().get(
                                           "error")).setCancelable(false).setPositiveButton(
                                   R.string.GenButtonTitleOk, null);
                   AlertDialog alert = builder.create();
                           alert.show();
                 
               }
         
         }
   };

    /**
     * After confirmation, the wait dialog is shown and both observers are registered before
     * synchronizeCatalog runs, so a result posted during the call is still received.
     */
    View.OnClickListener onSyncPurchases = new View.OnClickListener() {
       
       public void onClick(View view) {
         AlertDialog.Builder builder = new AlertDialog.Builder(GenSettingsActivity.this);
         builder.setTitle(R.string.GenSyncMyPurchasesAlertTitle).setMessage(R.string.GenSyncMyPurchasesAlertMessage).setCancelable(false).setNegativeButton(R.string.GenButtonTitleCancel, null).setPositiveButton(R.string.GenButtonTitleOk, new DialogInterface.OnClickListener() {
           
           public void onClick(DialogInterface dialog, int which) {
             GenSettingsActivity.this.showWaitDialog(R.string.GenActivityMessagePleaseWait);
             GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, GenSettingsActivity.this.onUpdateSuccess);
             GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, GenSettingsActivity.this.onUpdateFailure);
             GenInAppPurchaseManager.getSharedManager().synchronizeCatalog(true);
           }
         });
         builder.create().show();
       }
     };

    /*
	 * Public interfaces
	 */
    public GenSettingsActivity() {}
    
    public static boolean getShowTabletVolumes() 
    {
        SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, 0);
        // Defaults to true when never saved.
        return prefs.getBoolean(SHOW_TABLET_VOLUMES, true);
    }
    
    public static boolean getShowErrors() 
    {
        SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, 0);
        // Defaults to false, matching the value loadSettings uses for the show-errors row.
        return prefs.getBoolean(SHOW_ERRORS, false);
    }
    
	public static boolean getShowPrecisionCursor() 
	{
		SharedPreferences prefs = GenericApplication.getAppContext()
				.getSharedPreferences(FILE_ID, 0);
		// Defaults to true; loadSettings builds no row for this key.
		return prefs.getBoolean(SHOW_PRECISION_CURSOR, true);
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Records the class of whatever activity was current before this screen's setup continues.
        Activity currentActivity = GenericApplication.getCurrentActivity();
        if (currentActivity != null) {
            classCaller = currentActivity.getClass();
        }
                
        setContentView(R.layout.activity_settings_list);

        // Set custom title.
        setCustomTitleDrawable(R.drawable.title_settings);

        // Created after setContentView; the constructor calls loadSettings, which reads string
        // resources through this activity.
        settingsAdapter = new SettingsArrayAdapter(this);

        ListView listView = findViewById(R.id.listview);
        // The footer holds the sync button. It is shown only when backup and restore is
        // unsupported. On older Android versions addFooterView must come before setAdapter.
        View footerView = getLayoutInflater().inflate(R.layout.activity_settings_list_footer, null);
        if (!GenericApplication.getIsBackupAndRestoreSupported()) {
        	listView.addFooterView(footerView);
        }
        listView.setAdapter(settingsAdapter);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        
        // The sync listener is attached only in the same case that added the footer.
        if (!GenericApplication.getIsBackupAndRestoreSupported()) {
          footerView.findViewById(R.id.syncButton).setOnClickListener(onSyncPurchases);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.dlg_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() 
    {
        classCaller = null;
    	super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.button_done) {
            // Save settings
            ArrayList<SettingsObject> data = new ArrayList<SettingsObject>();
            for (int pos = 0; pos < settingsAdapter.getCount(); pos++) {
            	data.add((SettingsObject)settingsAdapter.getItem(pos));
            }
            saveSettings(data);

            // Create intent to notify changes
            Intent intent = new Intent("com.conecptispuzzles.RESULT_SETTINGS", Uri.parse("content://result_uri"));
            // ArrayList and SettingsObject are both Serializable, so the list is sent as one
            // serializable extra under "settings".
            intent.putExtra("settings", data);
            setResult(RESULT_OK, intent);
            
            // Finish
    	    finish();
            overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);        
        }
        // Returns true for every menu item, whether or not it was handled.
        return true;
    }
    
    @Override
    protected void onPause()
    {
      // Leaving the screen drops both sync observers and hides the wait dialog, so a result
      // arriving later no longer reaches this activity.
      GenNotificationCenter.getSharedCenter().removeObserver(onUpdateSuccess);
      GenNotificationCenter.getSharedCenter().removeObserver(onUpdateFailure);
      hideWaitDialog();
      super.onPause();
    }
}
