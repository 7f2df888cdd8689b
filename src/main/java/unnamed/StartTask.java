package unnamed;

/**
 * The stream has started: the recording panel takes the ready panel's place, its labels empty.
 */
final class StartTask implements Runnable {

    private RecorderWindow owner;

    StartTask(RecorderWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        new ShowMessageTask(owner, "", "").run();
    }
}
