/*
 * Gives plug-ins three ways to run work: posted to the main looper, the same through
 * runOnGLThread, or queued on one shared background thread. It also keeps the listener list that
 * the activity's lifecycle calls and results fan out to. A plug-in must call addListener before
 * the activity forwards events, or it misses them. The two boolean events ask every listener and
 * OR the answers.
 */
package com.aldelia.plugin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's joint to the host: its threads, and the activity events that the game's activity
 * hands on to every plug-in that listens.
 */
public final class AldeLia {

    // A copy on write list: a listener may remove itself while an event is dispatched.
    private static final CopyOnWriteArrayList<PluginListener> sListeners = new CopyOnWriteArrayList<PluginListener>();

    /**
     * One worker thread, so background tasks from every plug-in run one after another in submit
     * order and never in parallel.
     */
    private static final ExecutorService sBackground = Executors.newSingleThreadExecutor();

    private AldeLia() {
    }

    public static void runOnMainThread(Runnable task) {
        // Always posts rather than runs, even when called on the main thread, so the task runs
        // later and never inside the caller.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Tasks that call the native side. This host has no engine GL thread: they run on the main thread. */
    public static void runOnGLThread(Runnable task) {
        runOnMainThread(task);
    }

    public static void executeInBackground(Runnable task) {
        sBackground.execute(task);
    }

    public static void addListener(PluginListener listener) {
        // addIfAbsent keeps a listener from being registered twice, so each event reaches it once.
        sListeners.addIfAbsent(listener);
    }

    public static void removeListener(PluginListener listener) {
        sListeners.remove(listener);
    }

    public static void onStart() {
        // forEach walks a snapshot of the list, so a listener added or removed during dispatch
        // counts only from the next event.
        sListeners.forEach(PluginListener::onStart);
    }

    public static void onStop() {
        sListeners.forEach(PluginListener::onStop);
    }

    public static void onPause() {
        sListeners.forEach(PluginListener::onPause);
    }

    public static void onResume() {
        sListeners.forEach(PluginListener::onResume);
    }

    public static void onDestroy() {
        sListeners.forEach(PluginListener::onDestroy);
    }

    /** True when any listener handles it; every listener is still called. */
    public static boolean onBackPressed() {
        boolean handled = false;
        for (PluginListener l : sListeners) {
            // Answers false, true, false from three listeners fold to true.
            handled |= l.onBackPressed();
        }
        return handled;
    }

    /**
     * Same fold as onBackPressed: every listener sees the result, and true comes back if any
     * listener claims it.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginListener l : sListeners) {
            handled |= l.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }
}
