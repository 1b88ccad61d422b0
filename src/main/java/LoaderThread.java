final class LoaderThread extends Thread {

    LoaderThread(h game) {
    }

    public final void run() {
        if (h.loader != null) {
            try {
                h.process(h.data);
                Thread.sleep(400L);
            } catch (Exception _ex) {
            }
            // Runs even when process or sleep throws an Exception.
            h.loader = null;
        }
    }
}
