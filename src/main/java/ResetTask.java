final class ResetTask extends Thread {
    ResetTask(GameState owner) {
    }

    /**
     * Opens GameState.launchUrl only while GameState.pendingUrl is set; it is cleared even if
     * openUrl throws.
     */
    public final void run() {
        if (GameState.pendingUrl != null) {
            try {
                GameState.openUrl(GameState.launchUrl);
                Thread.sleep(400L);
            } catch (Exception e) {
            }
            GameState.pendingUrl = null;
        }
    }
}
