/*
 * Menus are kept as a stack of panels, each drawn and driven by keys in one of three modes: a text
 * list, a script-driven page backed by an Actor, or an icon grid. The static vector panels and
 * currentIndex hold the stack, and push, removePanel and setCurrent choose which panel is current.
 * paintAll draws every panel with the current one last, and dispatchKey sends input only to the
 * current one. Static cursor fields (cursorFrames, targetX/Y, startX/Y, animFrames) and the
 * active-item pair activeIndex/activeStackTop are shared by all panels, so the slide animation and
 * the active sub-menu carry over from one panel to the next.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    // 面板类型：0=列表菜单，1=脚本菜单，2=网格菜单
    int kind;
    /**
     * Panel stack; the element at currentIndex gets input and is painted on top.
     */
    static Vector panels = new Vector();
    static int currentIndex = 0;
    /**
     * Position of this panel in panels, set by push and renumbered by removePanel; drawCursor
     * draws only when it equals currentIndex.
     */
    int stackIndex;
    Actor script;
    TextBlock label;
    String title;
    String[] lines;
    static Equipment itemView;
    int posX;
    int posY;
    int width;
    int height;
    /**
     * cursorRow is the row on screen (0 to visibleCount-1), while cursorIndex is the absolute item
     * index; list scrolling keeps cursorIndex == cursorRow + scrollTop.
     */
    int cursorRow = 0;
    int cursorIndex = 0;
    static int highlightIndex = 0;
    static int selectedLevel;
    static int animStartX;
    int padding;
    int margin;
    byte spacingX;
    /**
     * Rows are drawn by paint only while this is 0.
     */
    byte showLines;
    byte lineHeight;
    /**
     * Number of rows shown at once; the grid constructor fixes it at 3.
     */
    byte visibleCount;
    int scrollTop = 0;
    boolean textVisible = true;
    boolean highlighted = true;
    boolean enabled = true;
    boolean visible = true;
    boolean paddingEnabled = false;
    Vector gridItems;
    int gridRows;
    int gridCols;
    int cellWidth;
    int cellHeight;
    static WidgetSlot activeItem;
    /**
     * Frame indices cycled by the cursor sprite; while null, drawCursor draws nothing.
     */
    public static int[] cursorFrames;
    /**
     * Cursor anchor relative to posX/posY on script panels, copied from the selected slot's
     * bounds.left/top.
     */
    public int anchorX;
    public int anchorY;
    public int cellHalfWidth;
    public int cellHalfHeight;
    public static int targetX;
    public static int targetY;
    public static int startX;
    public static int startY;
    /**
     * Remaining slide weight of the cursor animation; resetAnimation sets it to 50 and each
     * drawCursor call halves it.
     */
    public static int animFrames;
    /**
     * Index of the slot last chosen by selectItem; computeScrollLimit and the '&S' label read it.
     */
    public int lastSelected;
    /**
     * Index of the active slot in the current frame set, or -1 when none; it counts only while
     * activeStackTop equals currentIndex.
     */
    static int activeIndex = -1;
    static int activeStackTop = -1;

    // 构造器1：空面板
    public MenuPanel() {
        this.textVisible = true;
        this.highlighted = true;
        this.enabled = true;
        this.visible = true;
        this.paddingEnabled = false;
    }

    // 构造器2：传统列表菜单（kind=0）
    public MenuPanel(int x, int y, String title, String[] lines, int rows) {
        this.textVisible = true;
        this.highlighted = true;
        this.enabled = true;
        this.visible = true;
        this.paddingEnabled = false;
        this.posX = x;
        this.posY = y;
        this.title = title;
        if (this.title != null)
            this.label = new TextBlock(this.title);
        if (lines != null) {
            Game.textWidth(lines[0]);
        }
        // Row height is fixed from GameCanvas at construction, so the height computed below
        // depends on it.
        this.lineHeight = (byte) GameCanvas.lineHeight;
        this.lines = lines;
        this.visibleCount = (byte) rows;
        // Width becomes the widest line plus two character widths, or the title width if that is
        // larger.
        for (int i = 0; i < this.lines.length; i++) {
            if (Game.textWidth(this.lines[i]) + GameCanvas.charWidth * 2 > this.width)
                this.width = Game.textWidth(this.lines[i]) + GameCanvas.charWidth * 2;
        }
        if (title != null && Game.textWidth(title) > this.width)
            this.width = Game.textWidth(title);
        // 可见行数为0时显示全部行
        int shown = this.visibleCount;
        if (shown == 0)
            shown = lines.length;
        // Height covers the shown rows only: with 6 lines and rows 3, height is 3 * lineHeight;
        // with rows 0, it is 6 * lineHeight.
        if (shown < lines.length) {
            this.height = shown * this.lineHeight;
        } else {
            this.height = lines.length * this.lineHeight;
        }
        if (this.visibleCount == 0)
            this.visibleCount = (byte) shown;
        this.scrollTop = 0;
        // Centering runs after width and height are known, so a panel at x or y <= 0 is centred by
        // its real size.
        this.centerIfAuto(x, y);
        this.kind = 0;
    }

    // 构造器3：网格菜单（kind=2）
    public MenuPanel(int rows, int cols, Vector items, int cellWidth, int cellHeight) {
        this.textVisible = true;
        this.highlighted = true;
        this.enabled = true;
        this.visible = true;
        this.paddingEnabled = false;
        this.gridItems = items;
        this.gridRows = rows;
        this.gridCols = cols;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.visibleCount = 3;
        this.kind = 2;
    }

    /**
     * Creates the page's Actor with a back reference to this panel and type 12, then loads images
     * before the script. A script name that is null, empty or "-" falls back to the image name.
     */
    private void initPage(String scriptName, String imageName) {
        this.script = new Actor();
        this.script.scene = this;
        this.script.actorType = 12;
        if (scriptName == null || scriptName.equals("") || scriptName.equals("-")) {
            scriptName = imageName;
        }
        this.loadImages(imageName);
        this.loadScript(scriptName);
    }

    // 构造器4：脚本菜单（kind=1）
    public MenuPanel(String scriptName, String imageName, int x, int y) {
        this.textVisible = true;
        this.highlighted = true;
        this.enabled = true;
        this.visible = true;
        this.paddingEnabled = false;
        this.posX = x;
        this.posY = y;
        // Here width and height are still 0, so an x or y <= 0 puts posX/posY at the screen
        // midpoint, such as screenWidth / 2.
        this.centerIfAuto(x, y);
        this.initPage(scriptName, imageName);
        this.kind = 1;
    }

    /**
     * Builds both resource paths from one name, such as "gameMenu" giving "/gameMenu.png" and
     * "/gameMenu.act". It also records the name, which paint checks to choose a background fill.
     */
    private void loadImages(String name) {
        if (this.script == null) {
            this.script = new Actor();
            this.script.scene = this;
            this.script.actorType = 12;
        }
        String imagePath = new StringBuffer().append("/").append(name).append(".png").toString();
        String actPath = new StringBuffer().append("/").append(name).append(".act").toString();
        this.script.loadImages(imagePath, actPath, 0);
        this.script.name = name;
    }

    // 根据脚本名加载脚本
    public final void loadScript(String name) {
        if (this.script == null) {
            this.script = new Actor();
            this.script.scene = this;
            this.script.actorType = 12;
        }
        this.script.scriptName = name;
        this.script.scriptLines = Game.readScript(new StringBuffer().append("/script/").append(name).append(".ms").toString());
        this.script.playFrom(0);
    }

    /**
     * Draws the visible rows of icons with their stack counts, starting at item scrollTop *
     * gridCols. Each row's y is offset by -scrollTop * cellHeight, so the first visible row sits
     * at posY. For example, with gridCols 4 and scrollTop 2, drawing starts at item 8 in the top
     * row.
     */
    private void drawGrid(Graphics g) {
        g.setColor(8485755);
        int index = this.scrollTop * this.gridCols;
        for (int row = this.scrollTop; row < this.scrollTop + this.visibleCount; row++) {
            for (int col = 0; col < this.gridCols; col++) {
                int cellX = col * this.cellWidth + this.posX;
                int cellY = row * this.cellHeight - this.scrollTop * this.cellHeight + this.posY;
                if (!Game.outOfRange(index, this.gridItems)) {
                    Equipment item = (Equipment) this.gridItems.elementAt(index);
                    highlightIndex = this.cursorIndex;
                    Game.drawIcon(g, 0, item.icon, cellX, cellY);
                    StringBuffer count;
                    (count = new StringBuffer()).append(item.stackCount);
                    Game.drawColoredString(g, count.toString(), cellX, cellY, 2);
                }
                // The index advances for empty cells too, so later items stay in their own
                // columns.
                index++;
            }
        }
        // The grid cursor is drawn only while an item is active for the current stack top.
        if (hasActiveItem()) {
            g.setColor(16711680);
            this.cellHalfWidth = this.cellWidth / 2;
            this.cellHalfHeight = this.cellHeight / 2;
            this.drawCursor(g, this.cursorPosition().x, this.cursorPosition().y);
        }
    }

    /**
     * Converts cursorIndex to pixel coordinates. With gridCols 4, cellWidth 20 and cursorIndex 6,
     * the cursor is at column 2, so x = posX + 40, and at row 1, shifted up by scrollTop rows.
     */
    private Point cursorPosition() {
        int x = this.cursorIndex % this.gridCols * this.cellWidth + this.posX;
        int y = this.cursorIndex / this.gridCols * this.cellHeight - this.scrollTop * this.cellHeight + this.posY;
        return new Point(x, y);
    }

    /**
     * Draws the animated cursor only on the current panel, and loads the shared menu sprite the
     * first time it is needed.
     */
    private void drawCursor(Graphics g, int x, int y) {
        if (cursorFrames != null && this.stackIndex == currentIndex) {
            if (Game.menuSprite == null) {
                Game.menuSprite = new AnimatedSprite("/gameMenu.png", "/gameMenu.act", 0);
            }
            if (Game.menuSprite != null) {
                // The cursor sits inside the cell near its centre: with cellHalfWidth 10, it is
                // drawn 8 pixels right of x.
                int cursorX = x + this.cellHalfWidth - this.cellHalfWidth / 5;
                int cursorY = y + this.cellHalfHeight - this.cellHalfHeight / 4;
                // The target is stored statically so that resetAnimation can make it the start
                // point of the next slide.
                targetX = cursorX;
                targetY = cursorY;
                // 光标从起点滑向目标，每帧剩余偏移减半
                int dx = targetX - startX;
                int dy = targetY - startY;
                int offsetX = Game.percent(dx, animFrames);
                int offsetY = Game.percent(dy, animFrames);
                // Integer halving runs 50, 25, 12, 6, 3, 1, 0, so after a few frames the cursor
                // rests exactly on its target.
                if (animFrames > 0)
                    animFrames /= 2;
                // The sprite frame cycles through cursorFrames with Game.frameCounter.
                Game.menuSprite.drawFrameParts(g, cursorX - offsetX, cursorY - offsetY,
                        cursorFrames[Game.frameCounter % cursorFrames.length], Game.menuSprite.image, 0);
            }
        }
    }

    /**
     * A coordinate of 0 or below means centre on that axis, using the current width or height.
     */
    private void centerIfAuto(int x, int y) {
        if (x <= 0)
            this.posX = (GameCanvas.screenWidth - this.width) / 2;
        if (y <= 0)
            this.posY = (GameCanvas.screenHeight - this.height) / 2;
    }

    public final void setLines(String[] lines) {
        if (lines != null)
            Game.textWidth(lines[0]);
        this.lines = lines;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setTextVisible(boolean textVisible) {
        this.textVisible = textVisible;
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Turns on the background box in list painting; padding widens the box on every side.
     */
    public final void setPadding(int padding, int margin) {
        this.paddingEnabled = true;
        this.padding = padding;
        this.margin = margin;
    }

    /**
     * Returns the first slot in the current frame set whose type equals id, or null when there is
     * none.
     */
    public final WidgetSlot findItemById(int id) {
        for (int i = 0; i < this.script.frameSets[this.script.curFrame].items.size(); i++) {
            WidgetSlot slot;
            if ((slot = (WidgetSlot) this.script.frameSets[this.script.curFrame].items.elementAt(i)).type == id) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Returns 0 for a panel without a script, and when lastSelected does not point at a slot in
     * the current frame set. removePanel uses that 0 to clear cursorFrames.
     */
    private int computeScrollLimit() {
        if (this.script == null || Game.outOfRange(this.lastSelected, this.script.frameSets[this.script.curFrame].items)) {
            return 0;
        }
        return this.script.frameSets[this.script.curFrame].items.size();
    }

    /**
     * Counts the slots of the current frame set, or returns 0 when it has no item vector. A script
     * must already be loaded.
     */
    public final int getItemCount() {
        if (this.script.frameSets[this.script.curFrame].items != null) {
            return this.script.frameSets[this.script.curFrame].items.size();
        }
        return 0;
    }

    /**
     * Does nothing until cursorFrames is set or when the index is out of range. An action-type
     * slot becomes the active item. Any other slot with bounds moves the cursor anchor to it and
     * restarts the slide animation.
     */
    public final void selectItem(int index) {
        if (cursorFrames == null) {
            return;
        }
        if (Game.outOfRange(index, this.script.frameSets[this.script.curFrame].items)) {
            return;
        }
        WidgetSlot slot;
        if ((slot = (WidgetSlot) this.script.frameSets[this.script.curFrame].items.elementAt(index)).isActionType()) {
            this.setActiveItem(index);
            return;
        }
        if (slot != null && slot.bounds != null) {
            resetAnimation();
            this.anchorX = slot.bounds.left;
            this.anchorY = slot.bounds.top;
            // bounds.right and bounds.bottom serve as width and height here; updateItemLabel
            // stores the text block's size in them.
            this.cellHalfWidth = slot.bounds.right;
            this.cellHalfHeight = slot.bounds.bottom;
            this.lastSelected = index;
        }
    }

    /**
     * Records the current stack top so that hasActiveItem holds only while this panel stays on
     * top.
     */
    public final void setActiveItem(int index) {
        activeStackTop = panels.size() - 1;
        // Index -1 deactivates the previous item: it clears its highlight and resets its list
        // cursor to the first row.
        if (index == -1) {
            if (activeItem != null) {
                activeItem.menu.highlighted = false;
                activeItem.menu.scrollTo(0);
                activeIndex = index;
                return;
            }
        } else {
            activeIndex = index;
            if (Game.outOfRange(index, this.script.frameSets[this.script.curFrame].items)) {
                return;
            }
            WidgetSlot slot;
            // The chosen slot's sub-menu is highlighted and its script restarts at entry 0.
            activeItem = slot = (WidgetSlot) this.script.frameSets[this.script.curFrame].items.elementAt(index);
            slot.menu.highlighted = true;
            slot.menu.script.playFrom(0);
        }
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        switch (this.kind) {
            case 0:
                if (this.lines == null) {
                    return;
                }
                // Clamps visibleCount so that the row loop never reads past the last line.
                if (this.visibleCount > this.lines.length) {
                    this.visibleCount = (byte) this.lines.length;
                }
                if (this.paddingEnabled) {
                    // With a title, the box grows upward by one line height to enclose the title
                    // row.
                    if (this.title != null) {
                        Game.drawBox(g, this.posX - this.padding, this.posY - this.padding - GameCanvas.lineHeight,
                                this.width + this.padding * 2,
                                this.height + this.padding * 2 + GameCanvas.lineHeight);
                    } else {
                        Game.drawBox(g, this.posX - this.padding, this.posY - this.padding,
                                this.width + this.padding * 2, this.height + this.padding * 2);
                    }
                }
                if (this.showLines == 0) {
                    for (int row = this.scrollTop; row < this.scrollTop + this.visibleCount; row++) {
                        // Each line is centred horizontally within the panel width.
                        int offset = (this.width - Game.textWidth(this.lines[row])) / 2;
                        if (this.textVisible) {
                            // The y value is taken relative to scrollTop, so row scrollTop is
                            // drawn at the top. The (lineHeight - cellSize) / 2 term centres the
                            // glyphs vertically in the row.
                            Game.drawText(g, this.lines[row], this.posX + offset,
                                    this.posY + this.lineHeight * row + (this.lineHeight - GameCanvas.cellSize) / 2 + 4
                                            - this.scrollTop * this.lineHeight,
                                    11184519);
                        }
                    }
                    // The selected line is drawn a second time in another colour over the plain
                    // pass, and the cursor is placed just after its text.
                    int selected = this.cursorRow + this.scrollTop;
                    int offset = (this.width - Game.textWidth(this.lines[selected])) / 2;
                    if (this.highlighted) {
                        Game.drawText(g, this.lines[selected], this.posX + offset,
                                this.posY + this.cursorRow * this.lineHeight + (this.lineHeight - GameCanvas.cellSize) / 2 + 4,
                                4911103);
                        this.drawCursor(g, this.posX + offset + Game.textWidth(this.lines[selected]),
                                this.posY + this.cursorRow * this.lineHeight + this.lineHeight - this.lineHeight / 5);
                    }
                }
                // The title is drawn one line above posY, through the TextBlock when one was
                // built.
                if (this.title != null) {
                    if (this.label != null) {
                        this.label.draw(g, this.posX + (this.width - this.label.width) / 2,
                                this.posY - GameCanvas.lineHeight);
                    } else {
                        Game.drawText(g, this.title,
                                this.posX + (this.width - Game.textWidth(this.title)) / 2,
                                this.posY - GameCanvas.lineHeight,
                                0);
                    }
                }
                break;
            case 1:
                // The named menus get a backdrop first: the full screen when screenWidth is 176,
                // otherwise a fixed rectangle. The script's frames, children and cursor are then
                // drawn on top.
                if (this.script != null) {
                    if (this.script.name != null) {
                        if (this.script.name.equals("gameMenu")) {
                            if (GameCanvas.screenWidth == 176) {
                                Game.fillRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            } else {
                                Game.fillRect(g, 33, 76, 176, 188);
                            }
                        } else if (this.script.name.equals("saveMenu") || this.script.name.equals("loadMenu")) {
                            if (GameCanvas.screenWidth == 176) {
                                Game.fillRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            } else {
                                Game.fillRect(g, 44, 84, 176, 188);
                            }
                        }
                    }
                    if (this.script.frameSets != null) {
                        this.script.drawCurrent(g, this.posX, this.posY);
                    }
                    this.script.drawChildren(g, this.posX, this.posY, this.script);
                    // The script advances once per paint, so script pages animate only while they
                    // are painted.
                    this.script.update();
                    // While a sub-menu item is active, the sub-menu draws its own cursor instead
                    // of this anchor cursor.
                    if (!hasActiveItem()) {
                        this.drawCursor(g, this.posX + this.anchorX, this.posY + this.anchorY);
                    }
                }
                break;
            case 2:
                if (this.gridItems != null) {
                    this.drawGrid(g);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the list cursor to the first row, then steps down `steps` times, wrapping as
     * scrollDown does. Negative values are ignored, and 0 simply resets the cursor.
     */
    public final void scrollTo(int steps) {
        if (steps < 0) {
            return;
        }
        this.cursorRow = 0;
        this.scrollTop = 0;
        this.cursorIndex = 0;
        for (int i = 0; i < steps; i++) {
            this.scrollDown(this.lines.length - this.visibleCount);
        }
    }

    /**
     * Draws every non-current panel in stack order, then the current one, so the current panel
     * always ends up on top.
     */
    public static void paintAll(Graphics g) {
        if (panels.size() > 0) {
            for (int i = 0; i < panels.size(); i++) {
                if (i != currentIndex) {
                    MenuPanel panel;
                    (panel = (MenuPanel) panels.elementAt(i)).paint(g);
                }
            }
            if (currentIndex >= 0 && currentIndex < panels.size()) {
                MenuPanel current;
                (current = (MenuPanel) panels.elementAt(currentIndex)).paint(g);
            }
        }
    }

    /**
     * Returns null when the stack is empty.
     */
    public static MenuPanel getCurrent() {
        MenuPanel current = null;
        if (panels.size() > 0) {
            current = (MenuPanel) panels.elementAt(currentIndex);
        }
        return current;
    }

    /**
     * Sets a slot's label text in the current panel. Text starting with "&H" opens a help dialog
     * whose file depends on the device model. Other text starting with '&' is replaced by
     * generated text: A for a bag item, B for a menu item, M for a quest and S for a skill. Modes
     * other than 0 open detail dialogs for M and S. The slot is then sized and placed from x and
     * y.
     */
    public static void updateItemLabel(int index, String text, int x, int y, boolean show, int itemIndex,
                                       int mode) {
        if (text.length() >= 2 && text.charAt(0) == '&' && text.charAt(1) == 'H') {
            String helpText;
            if (!Device.isModel("E680") && !Device.isModel("E6") && !Device.isModel("N97")) {
                helpText = Game.readText("/help.ms");
            } else {
                helpText = Game.readText("/help1.ms");
            }
            Dialog.push(new Dialog("帮助", helpText, 160));
            return;
        }
        MenuPanel panel;
        if (panels.size() > 0 && (panel = (MenuPanel) panels.elementAt(currentIndex)).script != null
                && panel.script.scriptLines != null) {
            if (Game.outOfRange(index, panel.script.frameSets[panel.script.curFrame].items)) {
                return;
            }
            WidgetSlot slot;
            (slot = (WidgetSlot) panel.script.frameSets[panel.script.curFrame].items.elementAt(index)).data = text;
            slot.showFrame = show;
            if (!show) {
                return;
            }
            if (text.charAt(0) == '&') {
                switch (text.charAt(1)) {
                    case 'A': {
                        if (Game.outOfRange(itemIndex, Game.bagItems)) {
                            slot.showFrame = false;
                            return;
                        }
                        Equipment item;
                        text = (item = (Equipment) Game.bagItems.elementAt(itemIndex)).describe(1);
                        break;
                    }
                    case 'B': {
                        if (Game.outOfRange(itemIndex, Game.menuItems)) {
                            slot.showFrame = false;
                            return;
                        }
                        Equipment item = (Equipment) Game.menuItems.elementAt(itemIndex);
                        if (mode == 0) {
                            text = item.name;
                            // In mode 0, the required level of the shared itemView is appended
                            // after the item name, followed by "级".
                            if (itemView.requiredLevel > 0) {
                                text = new StringBuffer().append(text).append(itemView.requiredLevel).append("级").toString();
                            }
                            break;
                        }
                        text = item.describe(0);
                        break;
                    }
                    case 'M': {
                        if (Game.outOfRange(itemIndex, Quest.activeQuests)) {
                            return;
                        }
                        int[] entry = (int[]) Quest.activeQuests.elementAt(itemIndex);
                        Quest quest = new Quest(entry[0]);
                        if (mode == 1) {
                            String reward = Quest.describeReward(quest.id);
                            Dialog.push(new Dialog(quest.name, reward, 160));
                            return;
                        }
                        text = quest.describe();
                        break;
                    }
                    case 'S': {
                        // The skill level is parsed from the data of the slot picked by
                        // selectItem. If that slot has no bounds, the previously stored
                        // selectedLevel is used.
                        if (Game.outOfRange(panel.lastSelected, panel.script.frameSets[panel.script.curFrame].items)) {
                            return;
                        }
                        WidgetSlot selected;
                        if ((selected = (WidgetSlot) panel.script.frameSets[panel.script.curFrame].items
                                .elementAt(panel.lastSelected)) != null && selected.bounds != null) {
                            selectedLevel = Game.parseInt(selected.data);
                        }
                        Skill skill = new Skill(selectedLevel);
                        if (mode == 0) {
                            // When the first hero's tier is below the skill's required level, the
                            // required level is shown next to the name.
                            if (Game.heroes[0].tier < skill.requiredLevel) {
                                text = new StringBuffer().append(skill.name).append(skill.requiredLevel).append("级使用")
                                        .toString();
                                break;
                            }
                            text = skill.name;
                            break;
                        }
                        Dialog.push(new Dialog(skill.name, Skill.describeUpgrade(selectedLevel), 160));
                        return;
                    }
                    default:
                        break;
                }

                int textWidth = Game.percent(GameCanvas.screenWidth, 70);
                // With x and y both -1, the text wraps to the slot's existing width less one
                // character width, and is then fitted into the existing bounds below.
                if (x == -1 && y == -1) {
                    textWidth = slot.bounds.right - GameCanvas.charWidth;
                }
                slot.textBlock = new TextBlock(text, textWidth);
            } else {
                slot.textBlock = new TextBlock(text, Game.percent(GameCanvas.screenWidth, 70));
            }
            // Otherwise the bounds take the text size and are placed over the highlighted
            // sub-menu's cursor, or centred 5 pixels above the panel anchor when x and y are 0.
            // For example, anchorX 100 and text width 40 give left 80.
            if (x != -1 && y != -1) {
                slot.bounds.right = (short) slot.textBlock.width;
                slot.bounds.bottom = (short) slot.textBlock.height;
                if (activeItem != null && activeItem.menu != null
                        && activeItem.menu.highlighted) {
                    x = activeItem.menu.cursorPosition().x - GameCanvas.screenWidth / 2;
                    y = activeItem.menu.cursorPosition().y - GameCanvas.screenHeight / 2 - slot.bounds.bottom;
                } else if (x == 0 && y == 0) {
                    x = panel.anchorX - slot.bounds.right / 2;
                    y = panel.anchorY - slot.bounds.bottom - 5;
                }
                slot.bounds.left = (short) x;
                slot.bounds.top = (short) y;
            } else {
                slot.textBlock.fitTo(true, slot.bounds.right, slot.bounds.bottom);
            }
        }
    }

    /**
     * Runs the script of the active item's sub-menu when one is active, and otherwise the current
     * panel's own script.
     */
    public static void notifyActivated() {
        MenuPanel panel;
        if (panels.size() > 0 && (panel = (MenuPanel) panels.elementAt(currentIndex)).script != null
                && panel.script.scriptLines != null) {
            if (hasActiveItem()) {
                WidgetSlot slot;
                if ((slot = (WidgetSlot) panel.script.frameSets[panel.script.curFrame].items
                        .elementAt(activeIndex)).menu != null && slot.menu.script != null) {
                    XMidlet.canvas.runScript(slot.menu.script);
                }
                return;
            }
            XMidlet.canvas.runScript(panel.script);
        }
    }

    /**
     * The pushed panel becomes current and learns its own stack position.
     */
    public static void push(MenuPanel panel) {
        panels.addElement(panel);
        currentIndex = panels.size() - 1;
        panel.stackIndex = currentIndex;
    }

    /**
     * Indices outside the stack are ignored.
     */
    public static void setCurrent(int index) {
        if (index >= 0 && index < panels.size()) {
            currentIndex = index;
        }
    }

    public static void clearAll() {
        // currentIndex keeps its value. push resets currentIndex.
        panels.removeAllElements();
        activeItem = null;
        activeIndex = -1;
    }

    /**
     * Index -1 empties the stack. Any other valid index removes that panel, renumbers the panels
     * that moved down, and makes the new top current. The shared cursor frames are dropped when
     * the new top has no valid selection. When the stack ends up empty, activeIndex is reset and
     * Game.menuItems is cleared.
     */
    public static void removePanel(int index) {
        MenuPanel top;
        if (index == -1) {
            panels.removeAllElements();
            activeItem = null;
        } else if (index >= 0 && index < panels.size()) {
            panels.removeElementAt(index);
            // Renumbering keeps stackIndex equal to the vector position, which drawCursor compares
            // with currentIndex.
            for (int i = index; i < panels.size(); i++) {
                ((MenuPanel) panels.elementAt(i)).stackIndex = i;
            }
            currentIndex = panels.size() - 1;
            if (currentIndex >= 0 && (top = (MenuPanel) panels
                    .elementAt(currentIndex)).computeScrollLimit() == 0) {
                cursorFrames = null;
            }
        }
        if (panels.size() == 0) {
            activeIndex = -1;
            Game.menuItems.removeAllElements();
        }
    }

    /**
     * Moves the list cursor up one row, scrolling when it is already on the top row. Above the
     * first item it wraps to the last: with 5 lines and 3 visible rows (maxTop 2), cursorRow
     * becomes 2, scrollTop becomes 2, and cursorIndex becomes 4.
     */
    private void scrollUp(int maxTop) {
        this.cursorRow--;
        if (this.cursorRow < 0) {
            this.cursorRow = 0;
            this.scrollTop--;
            if (this.scrollTop < 0) {
                this.cursorRow = (byte) (this.visibleCount - 1);
                this.scrollTop = maxTop;
            }
        }
        this.cursorIndex = this.cursorRow + this.scrollTop;
    }

    /**
     * Moves the list cursor down one row, scrolling when it is on the bottom row. Past maxTop it
     * wraps to the first item, with cursorRow, scrollTop and cursorIndex all 0.
     */
    private void scrollDown(int maxTop) {
        this.cursorRow++;
        if (this.cursorRow > this.visibleCount - 1) {
            this.cursorRow = this.visibleCount - 1;
            this.scrollTop++;
            if (this.scrollTop > maxTop) {
                this.cursorRow = 0;
                this.scrollTop = 0;
            }
        }
        this.cursorIndex = this.cursorRow + this.scrollTop;
    }

    /**
     * The next slide starts from where the cursor was last drawn and runs at full weight.
     */
    private static void resetAnimation() {
        animFrames = 50;
        startX = targetX;
        startY = targetY;
    }

    /**
     * Grid navigation: 0 is up, 1 down, 2 left, 3 right. cursorIndex stays within 0 to gridCols *
     * gridRows - 1, and scrollTop stays within 0 to gridRows - visibleCount. Moving left from
     * column 0 or right from the last column also moves to the previous or next row. For example,
     * with gridCols 4, moving left from index 4 goes to index 3 and moves the row up.
     */
    public final void moveCursor(int direction) {
        resetAnimation();
        switch (direction) {
            case 0:
                this.cursorRow--;
                if (this.cursorRow < 0) {
                    this.cursorRow = 0;
                    if (this.scrollTop > 0) {
                        this.scrollTop--;
                    }
                }
                if (this.cursorIndex - this.gridCols >= 0) {
                    this.cursorIndex -= this.gridCols;
                }
                break;
            case 1:
                this.cursorRow++;
                if (this.cursorRow > this.visibleCount - 1) {
                    this.cursorRow = this.visibleCount - 1;
                    if (this.scrollTop < this.gridRows - this.visibleCount) {
                        this.scrollTop++;
                    }
                }
                if (this.cursorIndex + this.gridCols < this.gridCols * this.gridRows) {
                    this.cursorIndex += this.gridCols;
                }
                break;
            case 2:
                if (this.cursorIndex % this.gridCols == 0) {
                    this.cursorRow--;
                    if (this.cursorRow < 0) {
                        this.cursorRow = 0;
                        if (this.scrollTop > 0)
                            this.scrollTop--;
                    }
                }
                if (this.cursorIndex > 0)
                    this.cursorIndex--;
                break;
            case 3:
                if ((this.cursorIndex + 1) % this.gridCols == 0) {
                    this.cursorRow++;
                    if (this.cursorRow > this.visibleCount - 1) {
                        this.cursorRow = this.visibleCount - 1;
                        if (this.scrollTop < this.gridRows - this.visibleCount)
                            this.scrollTop++;
                    }
                }
                if (this.cursorIndex < this.gridCols * this.gridRows - 1)
                    this.cursorIndex++;
                break;
            default:
                break;
        }
    }

    /**
     * Maps each pair of key codes to one script entry point through playFrom. Key 7 returns false,
     * every other key returns true, and a panel with no script returns true at once.
     */
    private boolean handleScriptKey(int keyCode) {
        if (this.script == null) {
            return true;
        }
        resetAnimation();
        switch (keyCode) {
            case 1:
            case 50:
                this.script.playFrom(1);
                break;
            case 2:
            case 56:
                this.script.playFrom(2);
                break;
            case 3:
            case 52:
                this.script.playFrom(3);
                break;
            case 4:
            case 54:
                this.script.playFrom(4);
                break;
            case 5:
            case 6:
            case 53:
                this.script.playFrom(5);
                break;
            case 7:
                this.script.playFrom(7);
                return false;
            case 48:
                this.script.playFrom(10);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * An item counts as active only if it was activated while the current panel was on top.
     */
    private static boolean hasActiveItem() {
        return activeIndex != -1 && activeStackTop == currentIndex;
    }

    /**
     * Ignores keys while Game.inputLocked is set and restarts the cursor slide on every other key.
     * A list panel whose script has lines sends keys to handleScriptKey whether or not an item is
     * active, and otherwise scrolls or selects. Returns false for key 7 or when the key was
     * forwarded to a sub-menu, and true otherwise.
     */
    public final boolean handleKey(int keyCode) {
        if (Game.inputLocked) {
            return true;
        }
        resetAnimation();
        switch (this.kind) {
            case 0:
                if (!hasActiveItem()) {
                    if (this.script != null && this.script.scriptLines != null) {
                        return this.handleScriptKey(keyCode);
                    }
                } else if (this.script != null && this.script.scriptLines != null) {
                    return this.handleScriptKey(keyCode);
                }
                switch (keyCode) {
                    case 1:
                    case 3:
                    case 50:
                    case 52:
                        this.scrollUp(this.lines.length - this.visibleCount);
                        break;
                    case 2:
                    case 4:
                    case 54:
                    case 56:
                        this.scrollDown(this.lines.length - this.visibleCount);
                        break;
                    case 5:
                    case 6:
                    case 53:
                        // The absolute line index is passed to the canvas as the chosen entry.
                        XMidlet.canvas.onMenuSelect(this, this.cursorIndex);
                        break;
                    case 7:
                        return false;
                    default:
                        break;
                }
                break;
            case 1:
                if (this.script != null && this.script.scriptLines != null) {
                    WidgetSlot slot;
                    if (hasActiveItem() && (slot = (WidgetSlot) this.script.frameSets[this.script.curFrame].items
                            .elementAt(activeIndex)).menu != null) {
                        slot.menu.handleKey(keyCode);
                        return false;
                    }
                    return this.handleScriptKey(keyCode);
                }
                break;
            case 2:
                if (this.gridItems != null) {
                    return this.handleScriptKey(keyCode);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sends a key to the current panel and drops its return value. The stack must not be empty,
     * because Vector.elementAt throws on an invalid index.
     */
    public static void dispatchKey(int keyCode) {
        MenuPanel current;
        (current = (MenuPanel) panels.elementAt(currentIndex))
                .handleKey(keyCode);
    }
}
