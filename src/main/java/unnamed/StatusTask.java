package unnamed;

/**
 * Shows a recording status, as RecordingWorker reports it, in the status label.
 */
final class StatusTask implements Runnable {

    private RecorderWindow owner;
    private int status;

    StatusTask(RecorderWindow owner, int status) {
        this.owner = owner;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (status) {
            case 2: owner.statusLabel.setText("Recording"); break;
            case 3: owner.statusLabel.setText("Already recorded"); break;
            case 4: owner.statusLabel.setText("Missed the start"); break;
            case 5: owner.statusLabel.setText("Audio lost"); break;
            case 7: owner.statusLabel.setText("Not saved"); break;
            default: break;
        }
    }
}
