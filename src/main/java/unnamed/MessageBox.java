package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {

    String title;
    String[] lines;
    TextTyper[] pages;
    int style;
    /**
     * The point of origin on the screen <strong>X</strong>
     */
    int originX;
    /**
     * The point of origin on the screen <strong>Y</strong>
     */
    int top;
    int width;
    int height;
    /**
     * default value: 2
     */
    int visibleLines = 2;
    /**
     * Current text window
     */
    int pageIndex;
    int padding = 8;
    int[] charWidths;
    /**
     * X-position of the icon
     */
    int iconX = GameCanvas.screenWidth;
    /**
     * Step by which the icon slides in; -1 until the icon's width is known.
     */
    int iconHalfWidth = -1;

    public MessageBox() {
    }

    /**
     * Creates a box without a title.
     */
    public MessageBox(String contents) {

        layout(null, contents, 0, 0);
    }

    public MessageBox(String caption, String contents, int reserved, int style) {

        layout(caption, contents, reserved, style);
    }

    /**
     * Prepare the arrays for displaying the text.
     */
    private void layout(String caption, String contents, int reserved, int style) {

        this.title = caption;

        int softWidth = 0, hardWidth = 0;

        // Example: screen 176, charWidth 16 and padding 8 give softWidth 144 and hardWidth 144 /
        // 16 * 2 = 18, so lines wrap at 126.
        softWidth = GameCanvas.screenWidth - GameCanvas.charWidth - this.padding * 2;

        hardWidth = softWidth / GameCanvas.charWidth * 2;

        softWidth -= hardWidth;

        /*
         * We then store the width of the single characters on a parallel array.
         */
        this.charWidths = Game.parseCharWidths(contents);

        this.lines = Game.wrapText(contents, softWidth);

        int pageCount = 0;
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = Game.removeChar(this.lines[i], '|');
            // Only non-empty lines count towards the pages, one line per page.
            if (this.lines[i].length() > 0) {
                pageCount++;
            }
        }
        this.pages = new TextTyper[pageCount];

        int k = 0;
        int p = 0;
        for (int i = 0; i < this.lines.length; i++) {
            if (this.lines[i].length() == 0) {
                continue;
            }
            int[] widths = new int[this.lines[i].length()];
            // k runs on across pages, so each page takes the next widths from charWidths in order.
            for (int j = 0; j < widths.length; j++) {
                widths[j] = this.charWidths[k];
                k++;
            }
            this.pages[p++] = new TextTyper(this.lines[i], widths);
        }


        this.style = style;
        this.width = GameCanvas.screenWidth;
        // visibleLines 2 and lineHeight 20 give a height of 56. The box sits against the bottom
        // edge of the screen.
        this.height = this.visibleLines * GameCanvas.lineHeight;
        this.height += this.padding * 2;
        this.originX = 0;
        this.top = GameCanvas.screenHeight - this.height;
    }

    /**
     * Paints the icon for the current title; returns the icon id or -1 when the title has none.
     */
    private int drawIcon(Graphics g) {

        int id;

        id = Actor.titles.indexOf(this.title);
        if (id == -1) {
            return -1;
        }

        Actor icon = Game.getIcon(id);
        if (icon == null || icon.image == null) {
            // The id is still returned so paint picks the same title layout without the image.
            return id;
        }

        // Measured once, at the first paint where the image is available.
        if (this.iconHalfWidth == -1) {
            this.iconHalfWidth = icon.image.getWidth() / 2;
        }

        int destX = this.iconX;
        int destY = this.top - icon.image.getHeight();

        g.drawImage(icon.image, destX, destY, 0);

        // The icon starts just off the right edge and slides in by halving steps. Width 40 moves
        // it 20, 10, 5, 2 and 1, then it stops 38 in.
        this.iconX -= this.iconHalfWidth;
        if (this.iconHalfWidth > 0) {
            this.iconHalfWidth /= 2;
        }

        return id;
    }

    public final void paint(Graphics g) {

        int iconTitleID = this.drawIcon(g);

        /* The square is always painted, both if empty or not */
        Game.drawBox(g, this.originX, this.top, this.width, this.height);

        if (this.title != null) {
            int xx = this.originX;
            int yy = this.top - (GameCanvas.cellSize * 2);
            int ww = Game.textWidth(this.title);
            ww += GameCanvas.charWidth * 2;
            int hh = GameCanvas.cellSize * 2;
            // Styles above 6 with an icon put the title box at the right edge. Otherwise it sits
            // at the left, two cells above the box.
            if (this.style > 6 && iconTitleID != -1) {
                Game.drawBox(g, this.width - ww, yy, ww, hh);
                /* Title */
                Game.drawText(g, this.title, (this.width - ww) + this.originX + GameCanvas.charWidth,
                        this.top - GameCanvas.cellSize - GameCanvas.cellSize / 2, 0x292C0);

            } else {
                Game.drawBox(g, xx, yy, ww, hh);
                /* Title */
                Game.drawText(g, this.title, this.originX + GameCanvas.charWidth, this.top - GameCanvas.cellSize - GameCanvas.cellSize / 2, 0x292C0);
            }
        }

        /* Paint the contents two lines, and then the following two lines if present */
        if (this.pageIndex < this.pages.length - 1) {
            // Two pages show at once: the current one on the first line and, once it is done, the
            // next one below it.
            this.pages[this.pageIndex].draw(g, this.originX + this.padding, this.top + this.padding);
            /* Only when the first page is already finished, we start with the second page. */
            if (this.pages[this.pageIndex].done) {
                this.pages[this.pageIndex + 1].draw(g, this.originX + this.padding, this.top + this.padding + GameCanvas.cellSize);
            }
            if (this.pages[this.pageIndex].done && this.pages[this.pageIndex + 1].done) {
                return;
            }

        } else if (this.pages.length == 1) {
            this.pages[this.pageIndex].draw(g, this.originX + this.padding, this.top + this.padding);
        }

    }

    /**
     * Returns true once every page has been fully shown.
     */
    public final boolean isAllShown() {

        // True for a box with no pages.
        for (int i = 0; i < this.pages.length; i++) {
            if (this.pages[i].done == false) {
                return false;
            }
        }

        return true;
    }

    public final void advance() {

        // Each call finishes the first unfinished visible page. Only when both are done does the
        // view move down one page.
        if (this.pageIndex < this.pages.length - 1) {
            if (this.pages[this.pageIndex].done == false) {
                this.pages[this.pageIndex].finish();
                return;
            }
            if (this.pages[this.pageIndex + 1].done == false) {
                this.pages[this.pageIndex + 1].finish();
                return;
            }

            /* Passes to the next page */
            this.pageIndex++;

        } else if (this.pages.length == 1) {
            this.pages[this.pageIndex].finish();
        }
    }
}
