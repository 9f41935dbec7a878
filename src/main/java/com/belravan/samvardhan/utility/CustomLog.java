package com.belravan.samvardhan.utility;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes to android.util.Log and keeps each line until the remote log push has sent it.
 */
public class CustomLog {

    private static final CustomLog mInstance = new CustomLog();
    private final List<String> mLines = new ArrayList<>();

    public static CustomLog getInstance() {
        return mInstance;
    }

    public synchronized void d(String tag, String message) {
        Log.d(tag, message);
        mLines.add(System.currentTimeMillis() + " " + tag + ": " + message);
    }

    public synchronized List<String> getLines() {
        return new ArrayList<>(mLines);
    }

    /**
     * Drops the oldest lines, once the server took them.
     */
    public synchronized void removeLines(int count) {
        mLines.subList(0, count).clear();
    }
}
