/*
 * Draws the image stretched to fill the whole component, then paints a vertical gradient over the
 * lower half that runs from transparent to opaque light grey, so the picture fades out toward the
 * bottom edge.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

public final class GradientImagePanel extends JComponent {

    Image image = null;

    @Override
    protected final void paintComponent(Graphics g) {
        Graphics2D g2;
        if (image == null) {
            super.paintComponent(g);
            return;
        }
        g.drawImage(image, 0, 0, this.getWidth(), this.getHeight(), null);
        g2 = (Graphics2D) g;
        // h2 takes the remainder so odd heights are fully covered: height 101 gives h=50 and
        // h2=51, and the fill spans rows 50 to 100.
        int h = this.getHeight() / 2;
        int h2 = this.getHeight() - h;
        // fade the lower half of the image into the background colour
        g2.setPaint(
                new LinearGradientPaint(
                        new Point2D.Float(0, h),
                        new Point2D.Float(0, h2 + h),
                        new float[]{.0f, 1.0f},
                        new Color[]{new Color(238, 238, 238, 0), new Color(238, 238, 238, 255)}
                )
        );
        g2.fillRect(0, h, this.getWidth(), h2);
    }
}
