/*
 * Paints a red bar from the left edge whose width is progress as a fraction of a fixed maximum of
 * 1000.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public final class ProgressBarPanel extends JComponent {

    private int maximum = 1000;
    private int progress = 0;

    public final void setProgress(int i) {
        progress = i;
        repaint();
    }

    @Override
    protected final void paintComponent(Graphics g) {
        Graphics2D g2;
        int w = getWidth();
        int h = getHeight();
        // Float division avoids truncating to zero: progress 250 on width 400 gives 0.25 × 400 =
        // 100 pixels.
        int progressLength = (int) ((float) progress / maximum * w);
        g2 = (Graphics2D) g;
        g2.setColor(new Color(217, 28, 51));
        g2.fillRect(0, 0, progressLength, h);
    }
}
