package com.valvodex.generic;

/**
 * Wrapper class for debugging messages printing
 * debug, info, verbose and exception messages are stubs - only errors and warnings go to logcat
 */

public class Log {
    // hide default constructor
    private Log(){
    }

    /**
     * Debug, info, verbose and exception calls print nothing, though their arguments are still
     * evaluated.
     */
    public static void d(String format, Object...values){
    }
    public static void e(String format, Object...values){
        // Messages go through String.format, so a literal percent sign must be written as %%. The
        // tag is the family name.
        android.util.Log.e(GenAppUtils.getFamilyName(), String.format(format, values));
    }
    public static void ex(Exception exception){
    }
    public static void i(String format, Object...values){
    }
    public static void v(String format, Object...values){
    }
    public static void w(String format, Object...values){
        android.util.Log.w(GenAppUtils.getFamilyName(), String.format(format, values));
    }
}
