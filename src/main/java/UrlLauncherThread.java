final class UrlLauncherThread
        extends Thread {
    UrlLauncherThread(GameCanvas canvas) {
    }

    public final void run() {
        if (GameCanvas.pendingUrl != null) {
            try {
                String str = GameCanvas.launchUrl;
                GameCanvas.platformResult = GameCanvas.midlet.platformRequest(str);
                Thread.sleep(400L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when platformRequest throws, so this thread never retries a failed
            // request.
            GameCanvas.pendingUrl = null;
        }
    }
}
