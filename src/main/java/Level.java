import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of a level: its layers, the view onto them and the rectangle the view may show.
 */
public class Level {
    public TileLayer[] layers;
    public int cellWidth;
    public int cellHeight;
    public int viewX;
    public int viewY;
    public int marginX;
    public int marginY;
    public boolean dirty = true;
    public int pendingX;
    public int pendingY;
    private int viewWidth;
    private int viewHeight;
    private int boundX1;
    private int boundY1;
    private int boundX2;
    private int boundY2;
    private int drawnX = -1;
    private int drawnY = -1;
    private Image view;

    // Reads count layers back to back; the flags become each layer's type.
    public void load(final InputStream in, final int count, final long flags) {
        layers = new TileLayer[count];
        for(int i = 0; i < count; ++i) {
            layers[i] = new TileLayer(in, (int)flags);
        }
        // The first layer fixes the cell size and the starting bounds; a count of zero fails here
        // on layers[0].
        cellWidth = layers[0].tileWidth;
        cellHeight = layers[0].tileHeight;
        setBounds(0, 0, layers[0].width * cellWidth, layers[0].height * cellHeight);
    }

    public void setViewport(final int w, final int h, final Sprite[] tilesets) {
        viewWidth = w;
        viewHeight = h;
        for(int i = 0; i < layers.length && i < tilesets.length; ++i) {
            layers[i].sprite = tilesets[i];
        }
        view = Image.createImage(w, h);
        dirty = true;
    }

    public void setBounds(final int x1, final int y1, final int x2, final int y2) {
        boundX1 = x1;
        boundY1 = y1;
        boundX2 = x2;
        boundY2 = y2;
    }

    // Keeps the view inside the bounds; pendingX and pendingY tell how far it moved.
    public void scrollTo(int x, int y) {
        // min is taken before max, so a map narrower than the view pins it to boundX1. Example:
        // bounds 0..200 with a view of 176 turn x 300 into min(300, 24) = 24.
        x = Math.max(boundX1, Math.min(x, boundX2 - viewWidth));
        y = Math.max(boundY1, Math.min(y, boundY2 - viewHeight));
        pendingX = x - viewX;
        pendingY = y - viewY;
        viewX = x;
        viewY = y;
    }

    public void render(final Graphics g) {
        // The view image is kept between frames and rebuilt only when marked dirty or after a
        // scroll.
        if(dirty || drawnX != viewX || drawnY != viewY) {
            final Graphics vg = view.getGraphics();
            vg.setColor(0);
            vg.fillRect(0, 0, viewWidth, viewHeight);
            Sprite.setGraphics(vg);
            for(int i = 0; i < layers.length; ++i) {
                final TileLayer layer = layers[i];
                if(layer.sprite == null) {
                    continue;
                }
                // Rows run from the one holding viewY to the one holding the last visible pixel.
                // Example: cellHeight 8, viewY 5 and viewHeight 100 draw rows 0 to 13, cut at
                // layer.height.
                for(int cy = viewY / cellHeight; cy <= (viewY + viewHeight - 1) / cellHeight && cy < layer.height; ++cy) {
                    for(int cx = viewX / cellWidth; cx <= (viewX + viewWidth - 1) / cellWidth && cx < layer.width; ++cx) {
                        layer.drawCell(cx + layer.width * cy, cx * cellWidth - viewX, cy * cellHeight - viewY);
                    }
                }
            }
            drawnX = viewX;
            drawnY = viewY;
            dirty = false;
        }
        g.drawImage(view, marginX, marginY, Graphics.LEFT | Graphics.TOP);
    }
}
