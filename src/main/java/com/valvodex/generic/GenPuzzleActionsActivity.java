package com.valvodex.generic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * The puzzle's actions, started for a result from the puzzle screen's Actions button. Extras:
 * "solved" (boolean) and "time" (play time in seconds, present only while the timer is shown and
 * the puzzle is unsolved). The chosen action returns as the "key" extra: solve, restart, check,
 * assistant, info, settings or help. Close or Back returns no result.
 */
public class GenPuzzleActionsActivity extends GenericActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puzzle_actions);
		setTitle(R.string.GenLayoutActions);

		Intent intent = getIntent();

		// A solved puzzle has nothing left to solve; restart, check and the assistant still apply.
		findViewById(R.id.actionSolve).setEnabled(!intent.getBooleanExtra("solved", false));

		// Shown as hours, minutes and seconds, e.g. 3725 gives 1:02:05.
		TextView timeLabel = findViewById(R.id.timeLabel);
		if (intent.hasExtra("time")) {
			long time = intent.getLongExtra("time", 0);
			timeLabel.setText(String.format(Locale.ROOT, "%d:%02d:%02d", time / 3600, (time % 3600) / 60, time % 60));
		}
		else {
			timeLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * android:onClick of the action buttons: each button's tag is its key.
	 */
	public void onActionPressed(View view) {
		Intent data = new Intent();
		data.putExtra("key", (String)view.getTag());
		setResult(Activity.RESULT_OK, data);
		finish();
		overridePendingTransition(0, 0);
	}
}
