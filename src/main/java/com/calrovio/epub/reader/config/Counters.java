/*
 * Shared mutable static flags and counters; currentIndex starts at -1 and the two timeouts start
 * at 10 000 and 20 000.
 */
package com.calrovio.epub.reader.config;

public class Counters {

    public static boolean loading = false;
    public static long lastUpdateTime = 0l;

    public static boolean cancelled = false;

    public static int currentIndex = -1;

    public static int connectTimeout = 10 * 1000;
    public static int readTimeout = 20 * 1000;
    public static int retryCount = 0;
}
