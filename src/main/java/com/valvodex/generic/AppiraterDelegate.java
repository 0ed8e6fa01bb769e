package com.valvodex.generic;

/**
 * Decides whether the rating alert may show and hears the user's answer
 */
public interface AppiraterDelegate {
    boolean appiraterShouldDisplayAlert(Appirater appirater);
    void appiraterDidOptToRate(Appirater appirater);
    void appiraterDidDeclineToRate(Appirater appirater);
}
