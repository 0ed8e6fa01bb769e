/*
 * Stand-in for the engine's GL surface view (org.cocos2dx.lib.Cocos2dxGLSurfaceView of cocos2d-x),
 * which can't be had here. It draws no board: a plain view in the board colour, consuming touches
 * as the engine's view does (the activity's dispatchTouchEvent sees them first), and holding the
 * text field the engine keeps for its keyboard input.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class Cocos2dxGLSurfaceView extends View {

	private static Cocos2dxGLSurfaceView mInstance;

	private final EditText mCocos2dxEditText;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
		mCocos2dxEditText = new EditText(context);
		mInstance = this;
	}

	/**
	 * The last view created (the engine has one at a time).
	 */
	public static Cocos2dxGLSurfaceView getInstance() {
		return mInstance;
	}

	public EditText getCocos2dxEditText() {
		return mCocos2dxEditText;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
