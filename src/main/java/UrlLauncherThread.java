final class UrlLauncherThread
        extends Thread {
    UrlLauncherThread(GameState canvas) {
    }

    public final void run() {
        if (GameState.urlThread != null) {
            try {
                GameState.openUrl(GameState.launchUrl);
                Thread.sleep(400L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when openUrl throws, so this thread never retries a failed request.
            GameState.urlThread = null;
        }
    }
}
