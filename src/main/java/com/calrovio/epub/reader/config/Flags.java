/*
 * Mutable static reader settings, defaulting to three threads, zoom and page mode 1, night mode
 * off and hints shown.
 */
package com.calrovio.epub.reader.config;

public class Flags {

    public static boolean debugMode = false;

    public static int threadCount = 3;

    public static int zoomLevel = 1;
    public static int pageMode = 1;
    public static boolean nightMode = false;

    public static boolean showHints = true;
}
