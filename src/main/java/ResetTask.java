final class ResetTask extends Thread {
    private final GameState owner;

    ResetTask(GameState owner) {
        this.owner = owner;
    }

    /**
     * Resets only while GameState.pendingUrl is set; it is cleared even if reset throws.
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
