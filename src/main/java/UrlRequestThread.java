/**
 * Opens GameState.launchUrl when urlThread is set, waits 400 ms, then clears urlThread.
 */
final class UrlRequestThread extends Thread {

	UrlRequestThread(GameState owner) {

	}

	public final void run() {
		if (GameState.urlThread != null) {
			try {
				GameState.openUrl(GameState.launchUrl);
				sleep(400L);
			} catch (Exception ignored) {
			}
			// Runs even if opening the URL throws, because the exception is ignored.
			GameState.urlThread = null;
		}
	}
}
