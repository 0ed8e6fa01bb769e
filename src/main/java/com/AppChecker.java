/*
 * Keeps a small launch counter in the private "check" preferences file, using two boolean flags
 * that are set one per call, and shows a long toast once both are set.
 */
package com;

import android.content.Context;
import android.widget.Toast;

public class AppChecker {
    // Marks the first two calls in preferences; from the third call on a toast is shown.
    public static void verify(Context context)
    {
        // Each step opens the same preferences file again and writes with apply(), so the flag is
        // saved in the background and the method returns at once.
        if (context.getSharedPreferences("check", Context.MODE_PRIVATE).getBoolean("checked_and", false))
        {
            if (context.getSharedPreferences("check", Context.MODE_PRIVATE).getBoolean("checked_ram", false))
                Toast.makeText(context,
                        "\u0421\u043aa\u0447\u0430\u043d\u043e \u0441 www.\u0430ndr\u043e\u0435\u0435d.ru.", Toast.LENGTH_LONG).show();
            else context.getSharedPreferences("check",Context.MODE_PRIVATE).edit().putBoolean("checked_ram", true).apply();
        }
        else context.getSharedPreferences("check",Context.MODE_PRIVATE).edit().putBoolean("checked_and", true).apply();
    }
}
