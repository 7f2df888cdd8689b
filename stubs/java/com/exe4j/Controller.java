package com.exe4j;

/**
 * Stand-in for the Windows launcher's single-instance API, which cannot be had here. It only keeps
 * the registered listener; no second start ever reaches it.
 */
public class Controller {

    public interface StartupListener {
        void startupPerformed(String args);
    }

    static StartupListener startupListener;

    public static void registerStartupListener(StartupListener listener) {
        startupListener = listener;
    }
}
