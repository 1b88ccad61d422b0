final class UrlLauncherThread
        extends Thread {
    UrlLauncherThread(GameState canvas) {
    }

    public final void run() {
        if (GameState.pendingUrl != null) {
            try {
                String str = GameState.launchUrl;
                GameState.platformResult = GloftICEA.instance.platformRequest(str);
                Thread.sleep(400L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when platformRequest throws, so this thread never retries a failed
            // request.
            GameState.pendingUrl = null;
        }
    }
}
