package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseReleaseListener extends MouseAdapter {

    private RecorderWindow owner;

    MouseReleaseListener(RecorderWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void mouseReleased(MouseEvent evt) {
        // Releasing the mouse on a banner opens the store page.
        RecorderWindow.openStorePage(owner);
    }
}
