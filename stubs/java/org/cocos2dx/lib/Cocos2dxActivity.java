/*
 * Stand-in for the engine's activity (org.cocos2dx.lib.Cocos2dxActivity of cocos2d-x), which can't
 * be had here. It keeps what GenPuzzleActivity uses: mFrameLayout holding the board view, init(),
 * runOnGLThread and isTouchEnabled. The "GL thread" is one background thread that runs the queued
 * work in order, as the engine's renderer thread does; the native library is the stand-in built
 * from stubs/native/game.c. It extends GenericActivity so that GenPuzzleActivity reaches the
 * library's activity members through it.
 */
package org.cocos2dx.lib;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvodex.generic.GenericActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends GenericActivity {

	/**
	 * One GL thread for the process, as there is one native engine: work queued by an activity
	 * that is closing still runs, in order, before the next one's.
	 */
	private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "GLThread");
		thread.setDaemon(true);
		return thread;
	});

	protected FrameLayout mFrameLayout;

	private Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * Lays out mFrameLayout, holding the board view and the engine's text field, as the content
	 * view.
	 */
	public void init() {
		ViewGroup.LayoutParams fill = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mFrameLayout = new FrameLayout(this);
		mFrameLayout.setLayoutParams(fill);

		mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		mFrameLayout.addView(mGLSurfaceView, new FrameLayout.LayoutParams(fill));
		mFrameLayout.addView(mGLSurfaceView.getCocos2dxEditText(), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(mFrameLayout);
	}

	/**
	 * Queues the work on the GL thread; queued work runs in order.
	 */
	public void runOnGLThread(Runnable runnable) {
		sGLThread.execute(runnable);
	}

	/**
	 * Touches always reach the board once it is laid out.
	 */
	public boolean isTouchEnabled() {
		return mGLSurfaceView != null;
	}
}
