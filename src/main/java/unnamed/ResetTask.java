package unnamed;

/**
 * Wraps updateProgress as a Runnable so it can be queued.
 */
final class ResetTask implements Runnable {

    private RecorderWindow owner;

    ResetTask(RecorderWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        RecorderWindow.updateProgress(owner);
    }
}
