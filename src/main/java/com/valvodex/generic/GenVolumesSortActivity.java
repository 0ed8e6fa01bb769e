package com.valvodex.generic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Lists the volume sort orders with the current one checked. A choice returns RESULT_OK with the
 * sort key in extra "key" ("index", "name", "isPurchased"; a leading "-" for descending); Back
 * returns RESULT_CANCELED. Like its opening, its closing has no transition.
 */
public class GenVolumesSortActivity extends GenericActivity
{
	// Button ids, sort keys and icons, in the same order. The icons match the ones the volumes
	// list shows on its sort button for each key.
	private final static int[] SORT_BUTTON_IDS = {
		R.id.sortOldestButton, R.id.sortNewestButton,
		R.id.sortNameAscendingButton, R.id.sortNameDescendingButton,
		R.id.sortNotPurchasedButton, R.id.sortPurchasedButton
	};
	private final static String[] SORT_KEYS = {
		"index", "-index",
		"name", "-name",
		"isPurchased", "-isPurchased"
	};
	private final static int[] SORT_ICONS = {
		R.drawable.sorticon_oldest, R.drawable.sorticon_newest,
		R.drawable.sorticon_az, R.drawable.sorticon_za,
		R.drawable.sorticon_buy, R.drawable.sorticon_mine
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_volumes_sort);
		setCustomActionBar(R.layout.activity_volumes_sort_action_bar);

		String currentKey = GenVolumesManager.getSharedManager().getFamily().getSortKey();

		for (int i = 0; i < SORT_KEYS.length; i++)
		{
			final String key = SORT_KEYS[i];
			Button button = findViewById(SORT_BUTTON_IDS[i]);
			button.setCompoundDrawablesWithIntrinsicBounds(SORT_ICONS[i], 0, key.equals(currentKey) ? R.drawable.ic_checkmark : 0, 0);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent();
					intent.putExtra("key", key);
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(0, 0);
				}
			});
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void navigateUpActivity()
	{
		finish();
		overridePendingTransition(0, 0);
	}
}
