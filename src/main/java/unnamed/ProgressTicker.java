package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProgressTicker implements ActionListener {

    private RecorderWindow owner;

    ProgressTicker(RecorderWindow owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        long adjustedPosition = owner.position + (System.currentTimeMillis() - owner.startTime) / 1000;
        if (adjustedPosition <= owner.duration) {
            if (owner.updateTimeVisibility()) {
                owner.elapsedLabel.setText(RecorderWindow.formatTime(adjustedPosition));
                owner.remainingLabel.setText("-" + RecorderWindow.formatTime(owner.duration - adjustedPosition));
                long progress = adjustedPosition * 1000 / owner.duration;
                owner.progressBar.setProgress((int) progress);
            }
        }
    }
}
