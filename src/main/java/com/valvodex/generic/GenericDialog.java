/*
 * Activity shown as a dialog. On tablets it requests an action bar, sizes its window to a clamped
 * share of the screen over a dimmed background, and recomputes that size on each configuration
 * change. Back simply finishes it.
 */
package com.valvodex.generic;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class GenericDialog extends GenericActivity {
    /**
     * Re-size dialog for different tablet orientations
     */
    private void resizeForTablet() {
        // If it's tablet
        if (GenAppUtils.isDeviceTablet()) {
            Display display = getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
            int width = outSize.x;
            int height = outSize.y;

            // Set dialog size
            double multW = 0.6;
            double minW = 480.0;
            double maxW = width * 0.85;
            // Width is 60% of the screen, raised to at least 480 px but capped at 85%; on a
            // 1280x800 screen it is 768.
            width = (int)Math.min(Math.max(width * multW, minW), maxW);

            double multH = 0.615;
            double minH = 820.0;
            double maxH = height * 0.85;
            // On 800 px height, 0.615*800 = 492 is raised to 820, then capped at 0.85*800 = 680,
            // so the cap wins over the minimum.
            height = (int)Math.min(Math.max(height * multH, minH), maxH);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.height = height;
            lp.width = width;
            lp.alpha = 1.0f;
            lp.dimAmount = 0.5f;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-size dialog if needed
        resizeForTablet();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If it's tablet
        if (GenAppUtils.isDeviceTablet()) {
            // Window features must be requested before content is set, so this precedes
            // super.onCreate.
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
        }

        super.onCreate(savedInstanceState);

        resizeForTablet();

        setCustomActionBar(R.layout.activity_title_action_bar);
    }

    /**
     * Set custom title image
     * @param res drawable resource id
     */
    protected void setCustomTitleDrawable(int res) {
        // Relies on the custom action bar layout set in onCreate containing an R.id.titleImage
        // view.
        View view = getActionBar().getCustomView();
        ImageView imageView = view.findViewById(R.id.titleImage);
        imageView.setImageResource(res);
    }
}
