final class ResetTask extends Thread {
    ResetTask(GameState owner) {
    }

    /**
     * Opens GameState.launchUrl only while GameState.urlThread is set; it is cleared even if
     * openUrl throws.
     */
    public final void run() {
        if (GameState.urlThread != null) {
            try {
                GameState.openUrl(GameState.launchUrl);
                Thread.sleep(400L);
            } catch (Exception e) {
            }
            GameState.urlThread = null;
        }
    }
}
