/*
 * Runs the native puzzle game inside a Cocos2d-x activity and connects it to the Android UI.
 * Public static callbacks such as onNativePuzzleChanged read puzzle state through the native
 * getters and post it to the UI thread through the static currentPuzzleActivity, which onCreate
 * sets and onDestroy clears. User actions go the other way: menu items, the actions screen result
 * and dialog buttons queue native calls on the GL thread, and some of them return to the UI thread
 * to show alerts. An optional sliding alternate bar, placed under the action bar or at the bottom
 * of the screen, passes its height to native code as a bottom inset. Touch dispatch is filtered by
 * the solved state, by that bar and by a pending hint computation.
 */
package com.valvodex.generic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Subclasses extend it through the empty hooks loadPreferences, onNativePuzzleChangedExt and
 * onPrepareAlternateBar. They add a bar with setAlternateActionBar and choose its position with
 * isAlternateBarBottom.
 */
public class GenPuzzleActivity extends Cocos2dxActivity {
	static {
		// The static block runs once, when the class is initialized, so the library is loaded
		// before any native method of this class is called.
		System.loadLibrary("game");
	}

	/**
	 * Change codes passed to onNativePuzzleChanged. Only USER, together with a solved puzzle,
	 * leads to the congratulations dialog, and only NONE fades out the load overlay. Every code is
	 * passed unchanged to onNativePuzzleChangedExt.
	 */
	protected static final int NATIVE_CHANGE_NONE = 0;
	protected static final int NATIVE_CHANGE_USER = 1;
	protected static final int NATIVE_CHANGE_SOLVE = 2;
	protected static final int NATIVE_CHANGE_CLEAR = 3;
	protected static final int NATIVE_CHANGE_EXTRA = 4;
	protected static final int NATIVE_CHANGE_LOADED = 5;

	/**
	 * The puzzle activity used by the static callbacks. onDestroy resets it only if it still
	 * points to the activity being destroyed, so a newer instance created before an older one is
	 * destroyed stays registered.
	 */
	protected static GenPuzzleActivity currentPuzzleActivity;

	/**
	 * Request codes that tell onActivityResult whether the actions screen or the settings screen
	 * is returning.
	 */
	protected static final int ACTION_RESULT_CODE = 1;
	protected static final int SETTINGS_RESULT_CODE = 2;

	private GenVolumesManager.Puzzle playingPuzzle;

	/**
	 * Copies of native state, refreshed on the UI thread by onNativePuzzleChanged.
	 * onPrepareOptionsMenu and dispatchTouchEvent read these copies instead of calling native
	 * code.
	 */
	protected boolean isPuzzleSolved = false;
	protected boolean isPuzzleCleared = false;
	protected boolean isPuzzleWithUndo = false;
	protected boolean isPuzzleWithRedo = false;
	/**
	 * Bar height in pixels that is sent to native code through nativeSetBottomInset. It is the bar
	 * height only while a bottom bar is open, and zero for a top bar or a hidden bar.
	 */
	protected int puzzleBottomInset = 0;

	/**
	 * Dispatch decision recorded at ACTION_DOWN. The rest of the gesture reuses it, so a gesture
	 * that started on the puzzle keeps reaching it even if the solved state changes partway
	 * through.
	 */
	private boolean touchDownDispatched = false;

	/**
	 * Bar state. Pinned keeps the bar open while the puzzle area is touched. Touched is set
	 * between down and up on the bar's wrap. Bottom places the bar in the content view instead of
	 * the action bar container. Hidden starts true because setAlternateActionBar creates the bar
	 * invisible.
	 */
	private View alternateBar = null;
	protected boolean isAlternateBarPinned = false;
	protected boolean isAlternateBarTouched = false;
	protected boolean isAlternateBarBottom = false;
	protected boolean isAlternateBarHidden = true;

	/**
	 * Background view added over the game in init. It covers the board until the first
	 * NATIVE_CHANGE_NONE callback fades it out.
	 */
	private View loadOverlayView = null;

	/**
	 * Set once the enter transition has finished. Until then, showing or hiding the bar uses
	 * slide_none, so the bar appears or disappears without sliding.
	 */
	protected boolean isReady = false;

	/**
	 * True from the assistant's hint request until a hint dialog is shown. While it is true and
	 * the progress dialog is not showing, the next touch opens the progress dialog instead of
	 * reaching the game.
	 */
	protected boolean isGettingNextMoveHint = false;
	protected Dialog nextMoveHintProgress = null;

	protected static native boolean nativeIsSolved();
	protected static native boolean nativeIsCleared();
	protected static native boolean nativeHasUndo();
	protected static native boolean nativeHasRedo();
	protected static native long nativeGetPlayTime();
	protected static native int nativeGetErrorsCount();
	protected static native void nativeShowErrors();
	protected static native void nativeFixErrors();
	protected static native void nativeShowAssistant();
	protected static native int nativeGetNextMoveHintCategory();
	protected static native void nativeSetPuzzle(String puzzleId);
	protected static native void nativeSetBottomInset(int bottomInset);
	protected static native int nativeGetBottomInset();
	protected static native void nativeRestart();
	protected static native void nativeUndo();
	protected static native void nativeRedo();
	protected static native void nativeSolve();
	protected static native void nativeActionsShowed();
	protected static native void nativeSettingsChanged();

	/**
	 * Returns the rotation of the current activity's default display. It returns -1 when there is
	 * no registered activity or no display, a value outside the Surface rotation constants 0 to 3.
	 */
	public static final int getNativeDeviceOrientation() {
		if (GenPuzzleActivity.currentPuzzleActivity != null) {
			Display display = GenPuzzleActivity.currentPuzzleActivity.getWindowManager().getDefaultDisplay();
			if (display != null)
				return display.getRotation();

		}
		return -1;
	}

	/**
	 * All native state is read on the calling thread first, and final copies are handed to the UI
	 * thread. The play time is fetched only for a user move that leaves the puzzle solved. For a
	 * solve by nativeSolve, a load or a clear it stays 0, and so does a reported time of 0, so
	 * none of these show congratulations.
	 */
	public static void onNativePuzzleChanged(int changes) {
		final boolean isSolved = GenPuzzleActivity.nativeIsSolved();
		final boolean isCleared = GenPuzzleActivity.nativeIsCleared();
		final boolean hasUndo = GenPuzzleActivity.nativeHasUndo();
		final boolean hasRedo = GenPuzzleActivity.nativeHasRedo();
		final long playTime = (changes == NATIVE_CHANGE_USER && isSolved) ? GenPuzzleActivity.nativeGetPlayTime() : 0;

		if (GenPuzzleActivity.currentPuzzleActivity != null) {
			// The hook runs before the UI update is posted, so an override sees the change before
			// the cached flags are refreshed.
			GenPuzzleActivity.currentPuzzleActivity.onNativePuzzleChangedExt(changes);

			GenPuzzleActivity.currentPuzzleActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Checked again because the activity may be destroyed between posting the
					// runnable and running it.
					if (GenPuzzleActivity.currentPuzzleActivity != null) {
						GenPuzzleActivity.currentPuzzleActivity.isPuzzleSolved = isSolved;
						GenPuzzleActivity.currentPuzzleActivity.isPuzzleCleared = isCleared;
						GenPuzzleActivity.currentPuzzleActivity.isPuzzleWithUndo = hasUndo;
						GenPuzzleActivity.currentPuzzleActivity.isPuzzleWithRedo = hasRedo;

						if (playTime > 0) {
							GenPuzzleActivity.currentPuzzleActivity.showCongratulations(playTime);
						}

						// Rebuilding the menu makes onPrepareOptionsMenu apply the new undo, redo
						// and solved flags.
						GenPuzzleActivity.currentPuzzleActivity.invalidateOptionsMenu();

						// A solved puzzle closes the bar. hideAlternateBar does nothing when the
						// bar is already hidden, so repeated solved callbacks are harmless.
						if (GenPuzzleActivity.currentPuzzleActivity.isPuzzleSolved) {
							GenPuzzleActivity.currentPuzzleActivity.hideAlternateBar();
						}

						if (GenPuzzleActivity.currentPuzzleActivity.loadOverlayView != null &&
								GenPuzzleActivity.currentPuzzleActivity.loadOverlayView.getVisibility() == View.VISIBLE) {
							// Cancelling first stops any fade already in progress before this 400
							// ms fade starts from the current alpha. Its listener then sets the
							// overlay to GONE so it no longer takes part in layout or drawing.
							if (changes == NATIVE_CHANGE_NONE) {
								GenPuzzleActivity.currentPuzzleActivity.loadOverlayView.animate().cancel();
								GenPuzzleActivity.currentPuzzleActivity.loadOverlayView.animate().setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										if (GenPuzzleActivity.currentPuzzleActivity != null) {
											GenPuzzleActivity.currentPuzzleActivity.loadOverlayView.setVisibility(View.GONE);
										}
									}
								}).alpha(0).setDuration(400).start();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Posts a cursor tip to the UI thread. Because it is not cancelable, back or an outside touch
	 * does not close it; only the OK button does.
	 */
	public static void onNativeAlertCursorTip() {
		if (GenPuzzleActivity.currentPuzzleActivity != null) {
			GenPuzzleActivity.currentPuzzleActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (GenPuzzleActivity.currentPuzzleActivity == null) return;
					AlertDialog.Builder b = new AlertDialog.Builder(currentPuzzleActivity);
					b.setTitle(R.string.GenTipAlertTitle)
							.setMessage(R.string.GenCursorTipAlertMessage)
							.setCancelable(false)
							.setPositiveButton(R.string.GenButtonTitleOk, null);

					AlertDialog tip = b.create();
					tip.show();
				}
			});
		}
	}

	/**
	 * When the time setting is on, the play time is treated as seconds and split into hours,
	 * minutes and seconds. For example, 3725 gives 3725 / 3600 = 1 hour, (3725 % 3600) / 60 = 2
	 * minutes and 3725 % 60 = 5 seconds.
	 */
	private void showCongratulations(long playTime) {
		GenVolumesManager.Puzzle puzzle = GenVolumesManager.getSharedManager().getCurrentPuzzle();
		Resources res = getResources();
		String message;
		if (GenSettingsActivity.getShowTime()) {
			message = String.format(res.getString(R.string.AllCongratulationsAlertMessageWithTimer),
					playTime / 3600, (playTime % 3600) / 60, playTime % 60);
		}
		else {
			message = res.getString(R.string.AllCongratulationsAlertMessage);
		}

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(puzzle.getName())
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.GenButtonTitleOk, null);
		AlertDialog congratulations = b.create();
		congratulations.show();
	}

	/**
	 * Opened with SETTINGS_RESULT_CODE, so that a RESULT_OK return reloads the preferences and
	 * notifies native code in onActivityResult.
	 */
	private void showSettings() {
		final Class<?> activityClass = GenericApplication.getConcreteClass(GenSettingsActivity.class);
		Intent intent = new Intent(this, activityClass);
		startActivityForResult(intent, SETTINGS_RESULT_CODE);
		// The new screen slides in with slide_in_down while this one stays in place with
		// slide_none.
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
	}

	/**
	 * Help is started without a request code because nothing is read back from it.
	 */
	private void showHelp() {
		final Class<?> activityClass = GenericApplication.getConcreteClass(GenHelpActivity.class);
		Intent intent = new Intent(this, activityClass);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
	}

	/**
	 * The positive button opens help and Close only dismisses the dialog. The activity is a
	 * parameter so the delayed call in onCreate can pass this.
	 */
	protected void firstTimeRules(Activity activity) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(R.string.GenTipAlertTitle)
		.setMessage(R.string.GenWelcomeAlertMessage)
		.setCancelable(false)
		.setNegativeButton(R.string.GenButtonTitleClose, null)
		.setPositiveButton(R.string.GenButtonTitleSeeRules, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showHelp();
			}
		});
		AlertDialog tip = b.create();
		tip.show();
	}

	/**
	 * Builds a text description of the current puzzle and offers to copy it to the clipboard. Two
	 * resource flags override the default name and size lines. Multi-sudoku takes the size from
	 * the first dot-separated part of the model. Dot_a_Pix picks a multi-line or single-line name
	 * and shows the dot count when that count is positive.
	 */
	private void showInfo() {
		GenVolumesManager.Puzzle puzzle = GenVolumesManager.getSharedManager().getCurrentPuzzle();
		String nameLine = getString(R.string.GenPuzzleInfoNameFmt, GenAppUtils.getLocalizedVariantName(puzzle.getVariant()),
				GenAppUtils.getLocalizedFamilyName());
		String sizeLine = getString(R.string.GenPuzzleInfoSizeFmt, puzzle.getSize());
		String idLine = getString(R.string.GenPuzzleInfoIdFmt, puzzle.getPuzzleId());
		String difficultyLine = getString(R.string.GenPuzzleInfoDifficultyFmt, puzzle.getDifficulty());
		// Stays empty for an unnamed puzzle, so the text then ends with the difficulty line. The
		// final format joins this line to the difficulty line with no separator of its own.
		String titleLine = "";

		if (!puzzle.getName().isEmpty()) {
			titleLine = getString(R.string.GenPuzzleInfoTitleFmt, puzzle.getName());
		}

		if(GenericApplication.getAppContext().getResources().getBoolean(R.bool.isMultiSudoku)) {
			nameLine = GenAppUtils.getLocalizedFamilyName();
			String model = puzzle.getModel();
			if (model.length()>0) {
				// split takes a regular expression, so the dot is escaped. For a model "a.b" the
				// size shown is "a".
				String[] modelParts = model.split("\\.");
				if (modelParts.length>0) {
					String size = modelParts[0];
					sizeLine = getString(R.string.SudPuzzleInfoSizeFmt, size);
				}
			}
		}

		if(GenericApplication.getAppContext().getResources().getBoolean(R.bool.isDot_a_Pix)) {
			boolean isMultiLine = false;
			// A variant of "3", or otherwise any model part equal to "3", marks the puzzle as
			// multi-line. Any other value gives the single-line name.
			if (puzzle.getVariant() != null && puzzle.getVariant().equals("3")) {
				isMultiLine = true;
			}
			else {
				String model = puzzle.getModel();
				if (model.length()>0) {
					String[] modelParts = model.split("\\.");
					if (modelParts.length>0) {
						for (int inx = 0; inx < modelParts.length; inx++) {
							if (modelParts[inx].equals("3")) {
								isMultiLine = true;
								break;
							}
						}
					}
				}
			}

			if (isMultiLine)
				nameLine = getString(R.string.DapPuzzleMultiLine);
			else
				nameLine = getString(R.string.DapPuzzleSingleLine);

			int dots = puzzle.getDots();
			if (dots > 0 ) {
				// Locale.ROOT formats the count the same way whatever the device locale.
				sizeLine = getString(R.string.DapPuzzleInfoSizeFmt, String.format(Locale.ROOT, "%d",dots));
			}
		}

		final String text = String.format("%s\n%s\n%s\n%s%s", nameLine, sizeLine,
				idLine, difficultyLine, titleLine);

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.GenPuzzleInfoAlertTitle)
				.setMessage(text)
				.setCancelable(false)
				.setNegativeButton(R.string.GenButtonTitleClose, null)
				.setPositiveButton(R.string.GenButtonTitleCopy, new DialogInterface.OnClickListener() {
					// Copies the same text the dialog shows, labelled with the dialog title.
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(getString(R.string.GenPuzzleInfoAlertTitle), text);
						clipboard.setPrimaryClip(clip);
					}
				});
		AlertDialog info = b.create();
		info.show();
	}

	/**
	 * The actions screen returns the button that was pressed in the "key" extra. Native calls are
	 * always queued on the GL thread, while dialogs are built on the UI thread.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SETTINGS_RESULT_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				invalidateOptionsMenu();
				// loadPreferences reads the same Cocos2dxPrefsFile as onCreate, and it runs before
				// nativeSettingsChanged is queued.
				SharedPreferences prefs = getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
				loadPreferences(prefs);
				runOnGLThread(new Runnable() {
					public void run() {
						GenPuzzleActivity.nativeSettingsChanged();
					}
				});
			}
		} else if (requestCode == ACTION_RESULT_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				String srcbutton = data.getStringExtra("key");
				// Solve and restart ask for confirmation first. The native call is queued only
				// from the positive button, and Cancel changes nothing.
				if (srcbutton.equals("solve")) {
					AlertDialog.Builder b = new AlertDialog.Builder(this);
					b.setTitle(R.string.GenWarningAlertTitle)
					.setMessage(R.string.GenSolvePuzzleWarningAlertMessage)
					.setCancelable(false)
					.setNegativeButton(R.string.GenButtonTitleCancel, null)
					.setPositiveButton(R.string.GenButtonTitleSolve, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							runOnGLThread(new Runnable() {
								public void run() {
									GenPuzzleActivity.nativeSolve();
								}
							});
						}
					});
					AlertDialog warning = b.create();
					warning.show();
				}
				else if (srcbutton.equals("restart")) {
					AlertDialog.Builder b = new AlertDialog.Builder(this);
					b.setTitle(R.string.GenWarningAlertTitle)
					.setMessage(R.string.GenRestartPuzzleWarningAlertMessage)
					.setCancelable(false)
					.setNegativeButton(R.string.GenButtonTitleCancel, null)
					.setPositiveButton(R.string.GenButtonTitleRestart, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							runOnGLThread(new Runnable() {
								public void run() {
									GenPuzzleActivity.nativeRestart();
								}
							});
						}
					});
					AlertDialog warning = b.create();
					warning.show();
				} else if (srcbutton.equals("check")) {
					// Counts the errors on the GL thread, then shows the result on the UI thread.
					// A negative count shows nothing.
					runOnGLThread(new Runnable() {
						public void run() {
							final int nErrors = GenPuzzleActivity.nativeGetErrorsCount();
							if (nErrors >= 0) {
								runOnUiThread(new Runnable() {
									public void run() {
										showErrorsAlert(nErrors);
									}
								});
							}
						}
					});
				} else if (srcbutton.equals("assistant")) {
					// This takes three thread hops. The errors are counted on the GL thread and
					// the decision is made on the UI thread. For a count of zero or less, the hint
					// category is then computed on the GL thread and shown on the UI thread.
					// isGettingNextMoveHint is set before the hint request is queued, so touches
					// during the computation open the progress dialog.
					runOnGLThread(new Runnable() {
						public void run() {
							final int nErrors = GenPuzzleActivity.nativeGetErrorsCount();
							runOnUiThread(new Runnable() {
								public void run() {
									if (nErrors > 0) {
										showAssistantErrorsAlert(nErrors);
									} else {
										isGettingNextMoveHint = true;
										GenPuzzleActivity.this.runOnGLThread(new Runnable() {
											public void run() {
												final int  hint =  GenPuzzleActivity.nativeGetNextMoveHintCategory();
												runOnUiThread(new Runnable() {
													public void run() {
														showAssistantAlert(hint);
													}
												});
											}
										});
									}
								}
							});
						}
					});
				} else if (srcbutton.equals("info")) {
					// Info, settings and help act at once, without confirmation.
					showInfo();
				} else if (srcbutton.equals("settings")) {
					showSettings();
				} else if (srcbutton.equals("help")) {
					showHelp();
				}
			}
		}
	}

	/**
	 * Close is always present. Show errors is added only for a positive count, so a result with no
	 * errors has a single button.
	 */
	protected void showErrorsAlert(final int nErrors) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.AllCheckPuzzleAlertTitle)
			.setMessage(String.format(getString(R.string.AllCheckPuzzleAlertMessage), nErrors))
			.setCancelable(false)
			.setNegativeButton(R.string.GenButtonTitleClose, null);

		if (nErrors > 0) {
			b.setPositiveButton(R.string.AllButtonTitleShowErrors, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					runOnGLThread(new Runnable() {
						public void run() {
							GenPuzzleActivity.nativeShowErrors();
						}
					});
				}
			});
		}

		AlertDialog errors = b.create();
		errors.show();
	}

	/**
	 * The buttons are looked up after show because the dialog creates its content view only when
	 * it is shown. In this errors case Show hint stays disabled; the hint dialog does the reverse
	 * and disables the two error buttons.
	 */
	protected void showAssistantErrorsAlert(final int nErrors) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		b.setView(this.getLayoutInflater().inflate(R.layout.gen_alertdialog_four_buttons, null))
			.setTitle(R.string.GenAssistantAlertTitle)
		 	.setMessage(String.format(getString(R.string.AllCheckPuzzleAlertMessage), nErrors))
		 	.setCancelable(false);

		AlertDialog errors = b.create();
		errors.show();

		Button button = errors.findViewById(R.id.verticalButton1);
		button.setText(R.string.GenButtonTitleShowErrors);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				runOnGLThread(new Runnable() {
					public void run() {
						GenPuzzleActivity.nativeShowErrors();
					}
				});
				// These are plain views, not dialog buttons, so each click handler has to dismiss
				// the dialog itself.
				errors.dismiss();
			}
		});

		button = errors.findViewById(R.id.verticalButton2);
		button.setText(R.string.GenButtonTitleFixErrors);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				runOnGLThread(new Runnable() {
					public void run() {
						GenPuzzleActivity.nativeFixErrors();
					}
				});
				errors.dismiss();
			}
		});

		button = errors.findViewById(R.id.verticalButton3);
		button.setText(R.string.GenButtonTitleShowHint);
		button.setEnabled(false);

		button = errors.findViewById(R.id.verticalButton4);
		button.setText(R.string.GenButtonTitleClose);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errors.dismiss();
			}
		});
	}

	/**
	 * A negative category means no move is available and gets a plain dialog. Any other category
	 * gets the four-button dialog with only Show hint and Close enabled. In both cases the show
	 * listener ends the hint request and dismisses the progress dialog if a touch opened it.
	 */
	protected void showAssistantAlert(final int category) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		if (category < 0) {
			b.setTitle(R.string.GenAssistantAlertTitle)
					.setMessage(R.string.GenAssistantAlertNoMoveMessage)
					.setCancelable(false)
					.setPositiveButton(R.string.GenButtonTitleClose, null);

			AlertDialog assistant = b.create();
			assistant.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					isGettingNextMoveHint = false;
					if (nextMoveHintProgress != null && nextMoveHintProgress.isShowing()) {
						nextMoveHintProgress.dismiss();
					}
				}
			});
			assistant.show();
		}
		else {
			// The message reports zero errors, matching the assistant path, which asks for a hint
			// only when the error count was not positive.
			b.setView(this.getLayoutInflater().inflate(R.layout.gen_alertdialog_four_buttons, null))
				.setTitle(R.string.GenAssistantAlertTitle)
				.setMessage(String.format(getString(R.string.AllCheckPuzzleAlertMessage), 0))
				.setCancelable(false);

			AlertDialog assistant = b.create();
			assistant.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					isGettingNextMoveHint = false;
					if (nextMoveHintProgress != null && nextMoveHintProgress.isShowing()) {
						nextMoveHintProgress.dismiss();
					}
				}
			});
			assistant.show();

			Button button = assistant.findViewById(R.id.verticalButton1);
			button.setText(R.string.GenButtonTitleShowErrors);
			button.setEnabled(false);

			button = assistant.findViewById(R.id.verticalButton2);
			button.setText(R.string.GenButtonTitleFixErrors);
			button.setEnabled(false);

			button = assistant.findViewById(R.id.verticalButton3);
			button.setText(R.string.GenButtonTitleShowHint);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					runOnGLThread(new Runnable() {
						public void run() {
							GenPuzzleActivity.nativeShowAssistant();
						}
					});
					assistant.dismiss();
				}
			});

			button = assistant.findViewById(R.id.verticalButton4);
			button.setText(R.string.GenButtonTitleClose);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					assistant.dismiss();
				}
			});
		}
	}

	/**
	 * Hides the Cocos2d-x text input view and adds the load overlay only once. Added last to
	 * mFrameLayout, the overlay draws on top of the views already there.
	 */
	@Override
	public void init() {
		super.init();

		Cocos2dxGLSurfaceView.getInstance().getCocos2dxEditText().setVisibility(View.GONE);

		if (loadOverlayView == null) {
			loadOverlayView = new View(this);
			loadOverlayView.setBackgroundResource(R.drawable.background);
			mFrameLayout.addView(loadOverlayView);
		}
	}

	/**
	 * Decides whether a gesture reaches the game. A new gesture passes when touch is enabled and
	 * it lands in the action-bar band or the puzzle is unsolved. On a solved puzzle, releasing a
	 * touch below the band navigates up. An open, unpinned bar then swallows touches below the
	 * band and closes when they are released.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Moves and the up of an accepted gesture skip the checks below. The open-bar check that
		// follows can still refuse them.
		boolean dispatch = touchDownDispatched;

		if (dispatch == false) {
			if (isTouchEnabled()) {
				// The band is the strip at the top of the window that is as tall as the action
				// bar. The touch's y is compared against that height.
				boolean isTopBandTouch = getActionBar().getHeight() > ev.getY();
				boolean touchable = true;

				if (!isTopBandTouch && isPuzzleSolved) {
					touchable = false;
					if (ev.getAction() == MotionEvent.ACTION_UP) {
						navigateUpActivity();
					}
				}

				dispatch = touchable;
			}
		}

		if (alternateBar != null && !isAlternateBarPinned && !isAlternateBarHidden) {
			boolean isTopBandTouch = getActionBar().getHeight() > ev.getY();
			if (!isTopBandTouch) {
				dispatch = false;
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					hideAlternateBar();
				}
			}
			else {
				View alternateWrap = findViewById(R.id.alternateWrap);
				int[] location = new int[2];
				alternateWrap.getLocationOnScreen(location);
				Rect alternateBarRect = new Rect(location[0], location[1], location[0] + alternateWrap.getWidth(), location[1] + alternateWrap.getHeight());

				// A release inside the wrap closes the bar unless the wrap's listener recorded the
				// down. That flag is still set at this point because the listener clears it only
				// when the up reaches the wrap, which happens after this method passes the event
				// on.
				if (!isAlternateBarTouched && ev.getAction() == MotionEvent.ACTION_UP && alternateBarRect.contains((int)ev.getX(), (int)ev.getY())) {
					hideAlternateBar();
				}
			}
		}

		// Only ACTION_DOWN records the decision; move events reuse it and ACTION_UP or
		// ACTION_CANCEL clears it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownDispatched = dispatch;
		}
		else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			touchDownDispatched = false;
		}

		// While a hint is being computed the touch only brings up the progress dialog
		if (isGettingNextMoveHint &&  nextMoveHintProgress != null && !nextMoveHintProgress.isShowing()) {
			nextMoveHintProgress.show();
			return true;
		}

		// Refused events are still reported as consumed, so no other handler acts on them.
		return dispatch ? super.dispatchTouchEvent(ev) : true;
	}

	/**
	 * Records whether a gesture on the wrap is in progress. Returning true makes the wrap consume
	 * the touches that reach it, so they don't pass through to views behind it.
	 */
	private View.OnTouchListener alternateBarTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				isAlternateBarTouched = true;
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				isAlternateBarTouched = false;
			}

			return true;
		}
	};

	@Override
	public void onEnterAnimationComplete() {
		super.onEnterAnimationComplete();
		isReady = true;
	}

	/**
	 * Unpinning also closes the bar and pinning opens it. Opening does nothing if the bar is
	 * already open.
	 */
	private View.OnClickListener onPinButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ImageButton pinButton = (ImageButton) view;
			isAlternateBarPinned = !isAlternateBarPinned;
			pinButton.setImageResource(isAlternateBarPinned ? R.drawable.barbutton_pinned : R.drawable.barbutton_unpinned);

			if (!isAlternateBarPinned) {
				hideAlternateBar();
			}
			else {
				showAlternateBar();
			}
		}
	};

	/**
	 * Refreshes the bar's controls each time it is shown. A bottom bar has its pin button hidden
	 * and disconnected, because showAlternateBar pins it while it is open. The back badge shows
	 * the count of more volumes only when that count is positive, and subclasses update the wrap
	 * through onPrepareAlternateBar.
	 */
	private void prepareAlternateBar() {
		if (alternateBar != null) {
			ImageButton pinButton = alternateBar.findViewById(R.id.barbutton_pin);
			if (pinButton != null) {
				if (isAlternateBarBottom) {
					pinButton.setOnClickListener(null);
					pinButton.setVisibility(View.INVISIBLE);
				} else {
					pinButton.setOnClickListener(onPinButtonClickListener);
					pinButton.setImageResource(isAlternateBarPinned ? R.drawable.barbutton_pinned : R.drawable.barbutton_unpinned);
					pinButton.setVisibility(View.VISIBLE);
				}
			}

			TextView badgeView = alternateBar.findViewById(R.id.backBadge);
			if (badgeView != null) {
				int badge = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
				badgeView.setText(String.format("%d",badge));
				badgeView.setVisibility(badge > 0 ? View.VISIBLE : View.INVISIBLE);
			}

			View alternateWrap = alternateBar.findViewById(R.id.alternateWrap);
			if (alternateWrap != null) {
				onPrepareAlternateBar(alternateWrap);
			}
		}
	}

	/**
	 * Places the bar in the platform content view for a bottom bar, or in the action bar container
	 * for a top bar, looking both up by their android identifiers. It moves the bar only when the
	 * container differs, so later shows keep the view where it is. The bar takes the theme's
	 * action bar height, or 144 pixels if that attribute does not resolve, and sits at the bottom
	 * of the container.
	 */
	private void layoutAlternateBar() {
		ViewGroup container;
		if (isAlternateBarBottom) {
			container = findViewById(getResources().getIdentifier("content" , "id", "android"));
		}
		else {
			container = findViewById(getResources().getIdentifier("action_bar_container" , "id", "android"));
		}

		ViewGroup parent = (ViewGroup)alternateBar.getParent();
		if (parent != container) {
			if (parent != null) {
				parent.removeView(alternateBar);
			}

			int actionBarHeight = 144;
			final TypedValue tv = new TypedValue();
			if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight);
			layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

			container.addView(alternateBar, layoutParams);
		}
	}

	/**
	 * Lets subclasses refresh the bar after their own state changes. It has no effect before
	 * setAlternateActionBar.
	 */
	protected void invalidateAlternateBar() {
		if (alternateBar != null) {
			prepareAlternateBar();
		}
	}

	protected void setAlternateActionBar(int barLayoutResID) {
		// Only barLayoutResID fills the wrap; the outer layout is fixed. The bar starts invisible,
		// matching isAlternateBarHidden being true.
		alternateBar = getLayoutInflater().inflate(R.layout.activity_puzzle_view_alternate_bar, null);
		if (alternateBar != null) {
			layoutAlternateBar();

			// The subclass layout is inflated into the wrap. This wrap is also the view
			// dispatchTouchEvent measures when it checks for closing taps.
			ViewGroup wrap = alternateBar.findViewById(R.id.alternateWrap);
			getLayoutInflater().inflate(barLayoutResID, wrap);

			wrap.setOnTouchListener(alternateBarTouchListener);
			alternateBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Does nothing when there is no bar or it is already open. A bottom bar is pinned while open,
	 * so touches on the puzzle keep reaching the game. The bar becomes visible when the slide
	 * starts, and the inset goes to native code only when the slide ends.
	 */
	protected void showAlternateBar() {
		if (alternateBar != null && isAlternateBarHidden) {
			isAlternateBarHidden = false;

			if (isAlternateBarBottom) {
				isAlternateBarPinned = true;
			}
			invalidateOptionsMenu();

			layoutAlternateBar();

			prepareAlternateBar();

			Animation anim = null;

			if (isAlternateBarBottom) {
				if (isReady) {
					anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
				}
				else {
					anim = AnimationUtils.loadAnimation(this, R.anim.slide_none);
				}
				// The inset is the bar's current laid-out height. A top bar never reserves space.
				puzzleBottomInset = alternateBar.getHeight();
			}
			else {
				if (isReady) {
					anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
				}
				else {
					anim = AnimationUtils.loadAnimation(this, R.anim.slide_none);
				}
				puzzleBottomInset = 0;
			}

			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					alternateBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The lambda reads puzzleBottomInset when it runs on the GL thread, not when
					// it is queued, so a hide that happens first makes it send 0.
					runOnGLThread(() -> GenPuzzleActivity.nativeSetBottomInset(puzzleBottomInset));
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			// Clearing first stops a show or hide slide that is still running before the new slide
			// starts.
			alternateBar.clearAnimation();
			alternateBar.startAnimation(anim);
		}
	}

	/**
	 * Works in reverse of showAlternateBar. The inset is reset and sent as soon as the slide
	 * starts, so the board gets its space back while the bar slides away. The bar turns INVISIBLE
	 * when the slide ends. Hiding always unpins, so a top bar has to be pinned again after each
	 * open.
	 */
	protected void hideAlternateBar() {
		if (alternateBar != null && !isAlternateBarHidden) {
			isAlternateBarHidden = true;

			isAlternateBarPinned = false;

			invalidateOptionsMenu();

			Animation anim = null;

			if (isAlternateBarBottom) {
				if (isReady) {
					anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
				}
				else {
					anim = AnimationUtils.loadAnimation(this, R.anim.slide_none);
				}
			} else {
				if (isReady) {
					anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_up);
				}
				else {
					anim = AnimationUtils.loadAnimation(this, R.anim.slide_none);
				}
			}
			puzzleBottomInset = 0;

			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					runOnGLThread(() -> GenPuzzleActivity.nativeSetBottomInset(puzzleBottomInset));
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					alternateBar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			alternateBar.clearAnimation();
			alternateBar.startAnimation(anim);
		}
	}

	/**
	 * Hook that receives the Cocos2dxPrefsFile preferences in onCreate and after settings return
	 * RESULT_OK. It is empty here.
	 */
	protected void loadPreferences(SharedPreferences sharedPreferences) {
	}

	protected void onNativePuzzleChangedExt(int changes) {
	}

	/**
	 * Hook that receives the wrap holding the subclass bar layout each time the bar is prepared.
	 * It is empty here.
	 */
	protected void onPrepareAlternateBar(View alternateWrap) {
	}

	/**
	 * Registers this activity for the static callbacks, fills the back badge and loads
	 * preferences. It then promotes the volume manager's current volume and puzzle ids to the
	 * playing ones and hands the puzzle id to native code. If no playing puzzle results, it logs
	 * the ids involved and finishes. It also schedules the one-time rules tip and builds the hint
	 * progress dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCustomActionBar(R.layout.activity_puzzle_view_action_bar);

		// Registered before nativeSetPuzzle is called, so the static callbacks already point to
		// this activity by then.
		GenPuzzleActivity.currentPuzzleActivity = this;

		// The badge on the custom action bar shows the count of more volumes and is hidden when
		// that count is zero or less.
		int badge = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
		TextView badgeView = getActionBar().getCustomView().findViewById(R.id.backBadge);
		badgeView.setText(String.format("%d",badge));
		badgeView.setVisibility(badge > 0 ? View.VISIBLE : View.INVISIBLE);

		SharedPreferences prefs = getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		loadPreferences(prefs);

		GenVolumesManager sManager = GenVolumesManager.getSharedManager();

		String currentVolumeId = "";
		String playingVolumeId = "";
		String currentPuzzleId = "";

		GenVolumesManager.Volume currentVolume = sManager.getCurrentVolume();
		if (currentVolume != null) {
			currentVolumeId = currentVolume.getVolumeId();
		}

		GenVolumesManager.Volume playingVolume = sManager.getPlayingVolume();
		if (playingVolume != null) {
			playingVolumeId = playingVolume.getVolumeId();
		}

		GenVolumesManager.Puzzle currentPuzzle = sManager.getCurrentPuzzle();
		if (currentPuzzle != null) {
			currentPuzzleId = currentPuzzle.getPuzzleId();
		}
		
		// The previous playing ids are captured before they are overwritten so that the error log
		// can report them.
		String previousPlayingVolumeId = sManager.getPlayingVolumeId();
		sManager.setPlayingVolumeId(sManager.getCurrentVolumeId());

		String playingPuzzleId = sManager.getPlayingPuzzleId();
		sManager.setPlayingPuzzleId(sManager.getCurrentPuzzleId());

		playingPuzzle = sManager.getPlayingPuzzle();
		if (playingPuzzle != null) {
			// The bar height is sent before the puzzle id, so native code already has the inset
			// when the puzzle is set.
			if (alternateBar != null) {
				nativeSetBottomInset(alternateBar.getHeight());
			}

			nativeSetPuzzle(playingPuzzle.getPuzzleId());
		}
		else {
			Log.e("Error! playing puzzle object is null");
			if (currentVolume == null)
				Log.e("Volume info: current volume is null");
			else
				Log.e("Volume Id: current volumeId from object: %s", currentVolumeId);

			if (playingVolume == null)
				Log.e("Volume info: playing volume is null");
			else
				Log.e("Volume Id: playing volumeId from object: %s", playingVolumeId);

			if (currentPuzzle == null)
				Log.e("Puzzle info: current puzzle is null");
			else
				Log.e("Puzzle Id: current puzzleId from object: %s", currentPuzzleId);

			Log.e("VolumeId info: current %s, playing %s", sManager.getCurrentVolumeId(), previousPlayingVolumeId);
			Log.e("PuzzleId info: current %s, playing %s", sManager.getCurrentPuzzleId(), playingPuzzleId);

			// finish only schedules the activity's end, so the setup below still runs.
			finish();
		}

		// The rules tip is offered once per family. The flag is saved at once, so the tip is not
		// offered again, nor shown, if this activity closes within the one-second delay.
		if (GenericApplication.getIsBackupAndRestoreSupported()) { // some special rules for first game launch
			SharedPreferences sharedPreferences = GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Context.MODE_PRIVATE);
			if (!sharedPreferences.getBoolean("RulesWereSuggested", false)) {
				new Handler(Looper.getMainLooper()).postDelayed(() -> { if (!isFinishing() && !isDestroyed()) firstTimeRules(this); }, 1000);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("RulesWereSuggested", true);
				editor.apply();
			}
		}

		// A titleless, non-cancelable dialog with a progress indicator. dispatchTouchEvent shows
		// it, and the hint dialogs' show listeners dismiss it.
		nextMoveHintProgress = new Dialog(this);
		nextMoveHintProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		nextMoveHintProgress.setContentView(R.layout.gen_progress_circle_indicator);
		nextMoveHintProgress.setCancelable(false);
	}

	/**
	 * Dismisses the progress dialog before the window goes away. The static reference is cleared
	 * only if it still points to this instance.
	 */
	@Override
	protected void onDestroy() {

		if (nextMoveHintProgress != null && nextMoveHintProgress.isShowing())
			nextMoveHintProgress.dismiss();
		nextMoveHintProgress = null;

		if (GenPuzzleActivity.currentPuzzleActivity == this) {
			GenPuzzleActivity.currentPuzzleActivity = null;
		}
		super.onDestroy();
	}

	/**
	 * Refreshes the menu. When getSave returns null for the playing puzzle, nativeRestart is
	 * queued on the GL thread, and this happens on every resume, not only the first.
	 */
	@Override
	protected void onResume() {
		invalidateOptionsMenu();

		GenVolumesManager.Puzzle puzzle = playingPuzzle;
		if (puzzle.getSave() == null)
		{
			runOnGLThread(new Runnable() {
				public void run() {
					GenPuzzleActivity.nativeRestart();
				}
			});
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.puzzle_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Undo and redo are disabled after a solve regardless of the history. Their icons are dimmed
	 * to alpha 130 out of 255 when disabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menu_undo = menu.findItem(R.id.barbutton_undo);
		boolean canUndo = !isPuzzleSolved && isPuzzleWithUndo;
		menu_undo.setEnabled(canUndo);
		menu_undo.getIcon().setAlpha(canUndo ? 255 : 130);

		MenuItem menu_redo = menu.findItem(R.id.barbutton_redo);
		boolean canRedo = !isPuzzleSolved && isPuzzleWithRedo;
		menu_redo.setEnabled(canRedo);
		menu_redo.getIcon().setAlpha(canRedo ? 255 : 130);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Undo and redo are queued on the GL thread without waiting. For actions, the UI thread blocks
	 * until the GL thread has added the play time to the intent and called nativeActionsShowed.
	 * The play time is added only when times are shown and the puzzle is unsolved. This makes the
	 * intent complete before the actions screen starts. The menu is refreshed after any item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		if (item.getItemId() == R.id.barbutton_undo) {
			runOnGLThread(new Runnable() {
				public void run() {
					GenPuzzleActivity.nativeUndo();
				}
			});
		} else if (item.getItemId()== R.id.barbutton_redo) {
			runOnGLThread(new Runnable() {
				public void run() {
					GenPuzzleActivity.nativeRedo();
				}
			});
		} else if (item.getItemId() == R.id.barbutton_actions) {
			final Intent intent = new Intent(this, GenPuzzleActionsActivity.class);
			// The actions screen always receives the solved flag, and receives the time extra only
			// when needPlayTime is true.
			intent.putExtra("solved", isPuzzleSolved);

			boolean needPlayTime = GenSettingsActivity.getShowTime() && !isPuzzleSolved;
			if (needPlayTime) {
				runOnGLThreadAndWait(new Runnable() {
					public void run() {
						long playTime = GenPuzzleActivity.nativeGetPlayTime();
						intent.putExtra("time", playTime);
						GenPuzzleActivity.nativeActionsShowed();
					}
				});
			}
			else {
				runOnGLThreadAndWait(new Runnable() {
					public void run() {
						GenPuzzleActivity.nativeActionsShowed();
					}
				});
			}

			startActivityForResult(intent, ACTION_RESULT_CODE);
			// Passing 0 for both animations turns off the transition.
			overridePendingTransition(0,0);
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		invalidateOptionsMenu();

		return ret;
	}

	/**
	 * Queues the runnable on the GL thread and blocks the caller until it has run. The latch is
	 * counted down after the runnable, so the caller sees every write it made. An interrupted wait
	 * returns false, and the runnable may then still run later, after the caller has moved on.
	 */
	public final boolean runOnGLThreadAndWait(Runnable runnable) {
		boolean success = true;

		final CountDownLatch logFlag = new CountDownLatch(1);

		Runnable flaggedRunnable = new Runnable(){
			@Override
			public void run() {
				runnable.run();
				logFlag.countDown();
			}
		};

		runOnGLThread(flaggedRunnable);

		try {
			logFlag.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}
}
