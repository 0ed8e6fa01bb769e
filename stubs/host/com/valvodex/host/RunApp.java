package com.valvodex.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvodex.generic.GenSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric as Android would, with the server stand-in on this
 * machine. It launches the launcher activity, lets the clock and the main looper run, follows
 * each activity that is started, prints the texts of the screen it reaches (and of an alert on
 * it) and saves a PNG of that screen as target/run-app.png. Not a test (surefire's default
 * patterns skip the name): start it with  mvn test -Dtest=RunApp
 */
@RunWith(AppTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        StaticFileServer server = StaticFileServer.start();
        try {
            Activity activity = AppHost.launch(GenSplashActivity.class);
            for (Activity next = AppHost.follow(activity); next != null; next = AppHost.follow(activity)) {
                activity = next;
                AppHost.settle(3000);
            }

            View decor = activity.getWindow().getDecorView();
            System.out.println("RunApp: " + activity.getClass().getSimpleName());
            dump(decor, "  ");
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing()) {
                System.out.println("RunApp: alert");
                dump(alert.getWindow().getDecorView(), "  ");
            }

            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File(System.getProperty("user.dir"), "target/run-app.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("RunApp: screen saved to " + out);
        } finally {
            server.stop();
        }
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent);
            }
        }
    }
}
