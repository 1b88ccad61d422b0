final class LoaderThread extends Thread {

    LoaderThread(GameState game) {
    }

    public final void run() {
        if (GameState.pendingUrl != null) {
            try {
                GameState.openUrl(GameState.launchUrl);
                Thread.sleep(400L);
            } catch (Exception _ex) {
            }
            // Runs even when openUrl or sleep throws an Exception.
            GameState.pendingUrl = null;
        }
    }
}
