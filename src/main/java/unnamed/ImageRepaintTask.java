/*
 * Runnable that hands a captured image to the owner's main panel and asks for a repaint, so the
 * swap can be queued as one task.
 */
package unnamed;

import java.awt.image.BufferedImage;

final class ImageRepaintTask implements Runnable {

    private RecorderWindow owner;
    private BufferedImage image;

    ImageRepaintTask(RecorderWindow owner, BufferedImage image) {
        this.owner = owner;
        this.image = image;
    }

    @Override
    public final void run() {
        owner.mainPanel.image = image;
        owner.mainPanel.repaint();
    }
}
