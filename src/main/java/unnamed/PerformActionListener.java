package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Any action from the source cancels the insert in progress.
 */
final class PerformActionListener implements ActionListener {

    private RecorderWindow owner;

    PerformActionListener(RecorderWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        owner.cancelInserting();
    }
}
