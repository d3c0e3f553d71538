/*
 * Scrolls a tile map using an off-screen buffer the size of the view plus two tiles of margin,
 * treated as a ring. setMap renders the buffer once, and scrollTo redraws at most one column and
 * one row per call as the offset passes the margin. drawAt copies the buffer to the screen in up
 * to four pieces. startCol and startRow hold the ring origin in pixels and are stepped by
 * tileSize. setMap must come before any scroll, draw or reset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public int offsetX;
    public int offsetY;
    private final int bufferWidth;
    private final int bufferHeight;
    private final int visibleCols;
    private final int visibleRows;
    private final int mapPixelWidth;
    private final int mapPixelHeight;
    private final int margin;
    private int tileSize;
    private Image tileset;
    private Image buffer;
    private Graphics bufferGraphics;
    private int tilesPerRow;
    private byte[][] tiles;
    private byte[][] collision;
    private int mapCols;
    private int mapRows;
    private int maxOffsetX;
    private int maxOffsetY;

    public int startCol;
    public int startRow;

    public boolean dirty = true;

    public TileMap(int screenWidth, int screenHeight, int tileSize) {
        int w, h;

        this.mapPixelWidth = screenWidth;
        this.mapPixelHeight = screenHeight;
        this.tileSize = tileSize;
        // margin is two tiles in pixels. With a 176-pixel view and 16-pixel tiles, bufferWidth is
        // 208 and visibleCols is 13, and a 170-pixel view rounds up to the same 176.
        this.margin = tileSize * 2;

        w = 0;
        while (w < mapPixelWidth) {
            w += tileSize;
        }
        this.bufferWidth = margin + w;

        h = 0;
        while (h < mapPixelHeight) {
            h += tileSize;
        }
        this.bufferHeight = margin + h;

        this.visibleCols = this.bufferWidth / tileSize;
        this.visibleRows = this.bufferHeight / tileSize;

        this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    public final void setMap(Image tileset, byte[][] tiles, byte[][] collision) {
        this.tileset = tileset;
        this.tiles = tiles;
        this.collision = collision;
        this.mapRows = this.tiles.length;
        this.mapCols = this.tiles[0].length;

        // If the map is smaller than the view these maxima go negative, and scrollBy then clamps
        // the axis to 0 because its lower bound is checked last.
        this.maxOffsetX = this.mapCols * this.tileSize - this.mapPixelWidth;
        this.maxOffsetY = this.mapRows * this.tileSize - this.mapPixelHeight;
        this.tilesPerRow = tileset.getWidth() / this.tileSize;

        render();
    }

    private void render() {
        // Fills the buffer with the top-left visibleRows by visibleCols tiles of the map, whatever
        // the current offsets are.
        for (int row = 0; row < this.visibleRows; row++) {
            for (int col = 0; col < this.visibleCols; col++) {
                int sx = frameX(row, col);
                int sy = frameY(row, col);
                int transform = tileAt(row, col);
                int destX = col * this.tileSize;
                int destY = row * this.tileSize;
                Game.drawRegion(this.bufferGraphics, this.tileset, sx, sy,
                        this.tileSize, this.tileSize, destX, destY, transform, true);
            }
        }
    }

    public final void drawAt(Graphics g, int x, int y) {
        // The offset is wrapped into the buffer. The first piece runs from there to the buffer's
        // far corner, and the other three place the buffer's left, top and top-left parts to the
        // right of it and below it. With a 208-pixel buffer, a 176-pixel view and offsetX 100, the
        // right piece is 108 wide and the wrapped piece is 68, which together fill 176.
        int srcX = this.offsetX % this.bufferWidth;
        int srcY = this.offsetY % this.bufferHeight;
        int rightW = this.bufferWidth - srcX;
        int bottomH = this.bufferHeight - srcY;

        Game.drawRegion(g, this.buffer, srcX, srcY, rightW, bottomH,
                x, y, 0, true);
        Game.drawRegion(g, this.buffer, 0, srcY,
                this.mapPixelWidth - rightW, bottomH,
                x + rightW, y, 0, true);
        Game.drawRegion(g, this.buffer, srcX, 0, rightW,
                this.mapPixelHeight - bottomH,
                x, y + bottomH, 0, true);
        Game.drawRegion(g, this.buffer, 0, 0,
                this.mapPixelWidth - rightW,
                this.mapPixelHeight - bottomH,
                x + rightW, y + bottomH, 0, true);
    }

    public final void scrollBy(int dx, int dy) {
        int newX = dx + this.offsetX;
        int newY = dy + this.offsetY;

        // Each axis is clamped to the map, from 0 to its maximum.
        if (newX > this.maxOffsetX) {
            newX = this.maxOffsetX;
        }
        if (newX < 0) {
            newX = 0;
        }
        if (newY > this.maxOffsetY) {
            newY = this.maxOffsetY;
        }
        if (newY < 0) {
            newY = 0;
        }
        // While dirty is false nothing moves, not even the offsets.
        if (this.dirty) {
            scrollTo(newX, newY);
        }
    }

    /**
     * Sets the offsets as given, without clamping, and then moves the ring origin by at most one
     * tile per axis, so a jump of several tiles is caught up only over later calls.
     */
    public final void scrollTo(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;

        int endCol;
        // Passing the origin by more than the margin loads the column just beyond the buffer's
        // span into the slot the leftmost column held. With 16-pixel tiles, startCol 0 and a
        // 208-pixel buffer, x = 33 draws map column 13 at buffer x 0 and sets startCol to 16. At
        // the map's right end nothing is loaded and startCol stops.
        if (x > this.startCol + this.margin) {
            endCol = getEndCol();
            if (endCol < this.mapCols) {
                redrawColumn(endCol, getRow(), getRowsBelow(),
                        getPixelOffsetX(), getPixelOffsetY());
                this.startCol += this.tileSize;
            }
        }
        // Moving left of the origin steps the origin back first and then draws the newly exposed
        // column into its slot.
        if (x < this.startCol) {
            this.startCol -= this.tileSize;
            redrawColumn(getCol(), getRow(), getRowsBelow(),
                    getPixelOffsetX(), getPixelOffsetY());
        }

        int endRow;
        // Rows follow the same rule on the vertical axis.
        if (y > this.startRow + this.margin) {
            endRow = getEndRow();
            if (endRow < this.mapRows) {
                redrawRow(getCol(), endRow, getColsRight(),
                        getPixelOffsetX(), getPixelOffsetY());
                this.startRow += this.tileSize;
            }
        }
        if (y < this.startRow) {
            this.startRow -= this.tileSize;
            redrawRow(getCol(), getRow(), getColsRight(),
                    getPixelOffsetX(), getPixelOffsetY());
        }
    }

    /**
     * The collision byte is passed to Game.drawRegion as its draw argument. Cells outside the grid
     * give 0.
     */
    private int tileAt(int row, int col) {
        if (this.collision == null) return 0;
        if (row < 0 || col < 0) return 0;
        if (row >= this.collision.length) return 0;
        if (col >= this.collision[0].length) return 0;
        return this.collision[row][col];
    }

    private int frameX(int row, int col) {
        int tileId;
        if (this.tiles == null) return 0;
        if (row < 0 || col < 0) return 0;
        if (row >= this.tiles.length) return 0;
        if (col >= this.tiles[0].length) return 0;

        // Tile ids are 1-based indexes into the tileset, read row by row. The sign is dropped, id
        // 0 gives -1, and cells outside the grid give 0. With tilesPerRow 4 and tileSize 16, id 5
        // is frame (0, 16).
        tileId = Math.abs(this.tiles[row][col]);
        return tileId == 0 ? -1 : (
                ((tileId - 1) % this.tilesPerRow) * this.tileSize);
    }

    private int frameY(int row, int col) {
        int tileId;
        if (this.tiles == null) return 0;
        if (row < 0 || col < 0) return 0;
        if (row >= this.tiles.length) return 0;
        if (col >= this.tiles[0].length) return 0;

        tileId = Math.abs(this.tiles[row][col]);
        return tileId == 0 ? -1 : (
                ((tileId - 1) / this.tilesPerRow) * this.tileSize);
    }

    private void redrawColumn(int col, int firstRow, int count,
                              int destX, int destY) {
        int sx, sy, transform;
        int dstX, dstY;

        // The first count tiles run from destY down to the buffer's bottom edge, and the rest of
        // the column wraps to the top from y 0. With a 176-pixel buffer, 16-pixel tiles and
        // startRow 48, eight rows land at y 48 to 160 and three more at y 0, 16 and 32.
        for (int i = 0; i < count; i++) {
            sx = frameX(firstRow + i, col);
            sy = frameY(firstRow + i, col);
            transform = tileAt(firstRow + i, col);

            dstX = destX;
            dstY = i * this.tileSize + destY;
            Game.drawRegion(this.bufferGraphics, this.tileset, sx, sy,
                    this.tileSize, this.tileSize, dstX, dstY, transform, true);
        }
        for (int i = count; i < this.visibleRows; i++) {
            sx = frameX(firstRow + i, col);
            sy = frameY(firstRow + i, col);
            transform = tileAt(firstRow + i, col);

            dstX = destX;
            dstY = (i - count) * this.tileSize;
            Game.drawRegion(this.bufferGraphics, this.tileset, sx, sy,
                    this.tileSize, this.tileSize, dstX, dstY, transform, true);
        }
    }

    private void redrawRow(int firstCol, int row, int count,
                           int destX, int destY) {
        int sx, sy, transform;
        int dstX;

        // This uses the same split as redrawColumn, horizontally: count tiles run from destX to
        // the right edge and the rest wrap to x 0.
        for (int i = 0; i < count; i++) {
            sx = frameX(row, firstCol + i);
            sy = frameY(row, firstCol + i);
            transform = tileAt(row, firstCol + i);

            dstX = i * this.tileSize + destX;
            Game.drawRegion(this.bufferGraphics, this.tileset, sx, sy,
                    this.tileSize, this.tileSize, dstX, destY, transform, true);
        }
        for (int i = count; i < this.visibleCols; i++) {
            sx = frameX(row, firstCol + i);
            sy = frameY(row, firstCol + i);
            transform = tileAt(row, firstCol + i);

            dstX = (i - count) * this.tileSize;
            Game.drawRegion(this.bufferGraphics, this.tileset, sx, sy,
                    this.tileSize, this.tileSize, dstX, destY, transform, true);
        }
    }

    private int getCol() {
        return this.startCol / this.tileSize;
    }

    private int getRow() {
        return this.startRow / this.tileSize;
    }

    private int getPixelOffsetX() {
        return this.startCol % this.bufferWidth;
    }

    private int getPixelOffsetY() {
        return this.startRow % this.bufferHeight;
    }

    private int getEndCol() {
        return (this.startCol + this.bufferWidth) / this.tileSize;
    }

    private int getEndRow() {
        return (this.startRow + this.bufferHeight) / this.tileSize;
    }

    private int getRowsBelow() {
        // Counts the whole tiles between the ring origin and the buffer's bottom edge, which is
        // the count redrawColumn draws before wrapping.
        return (this.bufferHeight - this.startRow % this.bufferHeight) / this.tileSize;
    }

    private int getColsRight() {
        return (this.bufferWidth - this.startCol % this.bufferWidth) / this.tileSize;
    }

    public final void reset() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.startCol = 0;
        this.startRow = 0;
        // Re-rendering the whole buffer makes its contents match the zeroed origin again.
        render();
    }
}
