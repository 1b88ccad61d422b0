final class k extends Thread {

	k(e owner) {

	}

	public final void run() {
		if (e.L != null) {
			try {
				e.b(e.K);
				sleep(400L);
			} catch (Exception ignored) {
			}
			// Reached even when the call or the pause throws.
			e.L = null;
		}
	}
}
