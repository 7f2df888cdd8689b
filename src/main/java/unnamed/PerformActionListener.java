package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Any action from the source opens the store page.
 */
final class PerformActionListener implements ActionListener {

    private RecorderWindow owner;

    PerformActionListener(RecorderWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        RecorderWindow.openStorePage(owner);
    }
}
