final class LoaderThread extends Thread {

    LoaderThread(GameState game) {
    }

    public final void run() {
        if (GameState.urlThread != null) {
            try {
                GameState.openUrl(GameState.launchUrl);
                Thread.sleep(400L);
            } catch (Exception _ex) {
            }
            // Runs even when openUrl or sleep throws an Exception.
            GameState.urlThread = null;
        }
    }
}
