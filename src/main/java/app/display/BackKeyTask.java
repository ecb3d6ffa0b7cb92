package app.display;

import shell.Connection;
import shell.RootChecker;
import shell.ShellException;
import shell.ShellProvider;

public final class BackKeyTask implements Runnable {
    @Override
    public final void run() {
        // Sends a back key press through the shell
        if (RootChecker.isAvailable()) {
            try {
                Connection conn = ShellProvider.shell.open();
                try {
                    // Key code 4 is the Android back key. The connection is closed even if sending
                    // fails.
                    conn.sendCommand("input keyevent 4");

                } finally {
                    conn.close();
                }
            } catch (ShellException e) {
                // Shell not available; the key press is skipped
            }
        }
    }
}
