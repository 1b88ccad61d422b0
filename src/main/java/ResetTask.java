final class ResetTask extends Thread {
    private final Game owner;

    ResetTask(Game owner) {
        this.owner = owner;
    }

    /**
     * Resets only while Game.resetThread is set; it is cleared even if reset throws.
     */
    public final void run() {
        if (Game.resetThread != null) {
            try {
                Game.reset(Game.resetState);
                Thread.sleep(400L);
            } catch (Exception e) {
            }
            Game.resetThread = null;
        }
    }
}
