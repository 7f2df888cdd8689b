/*
 * Runnable that hides the owner's content panel, shows the recording panel instead, and writes the
 * two given strings into the track and status labels.
 */
package unnamed;

final class ShowMessageTask implements Runnable {

    private String firstText;
    private String secondText;
    private RecorderWindow owner;

    ShowMessageTask(RecorderWindow owner, String firstText, String secondText) {
        this.owner = owner;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public final void run() {
        owner.contentPanel.setVisible(false);
        owner.recordingPanel.setVisible(true);
        owner.trackLabel.setText(firstText);
        owner.statusLabel.setText(secondText);
    }
}
