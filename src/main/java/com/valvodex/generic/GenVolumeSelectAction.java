package com.valvodex.generic;

/**
 * What the user asked to do with a volume in the library or volume info screens
 */
public enum GenVolumeSelectAction {
    Open, Info, Download, Purchase, Synchronize, Reset, Hide, Unhide
}
