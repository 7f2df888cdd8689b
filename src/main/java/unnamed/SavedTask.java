package unnamed;

final class SavedTask implements Runnable {

    private RecorderWindow owner;

    SavedTask(RecorderWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.statusLabel.setText("Saved");
    }
}
