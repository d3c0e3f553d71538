/*
 * Centres a dialog of at most 176 by 204 pixels, shrunk to fit a smaller screen, and pushes it
 * with Dialog.push; a 240 by 320 screen places it at 32, 58.
 */
package unnamed;

public final class DialogHelper {

    public static void showDialog(String caption, String contents) {

        int width = 176;
        int height = 204;

        if (width > GameCanvas.screenWidth) {
            width = GameCanvas.screenWidth;
        }
        if (height > GameCanvas.screenHeight) {
            height = GameCanvas.screenHeight;
        }
        int posX = (GameCanvas.screenWidth - width) / 2;
        int posY = (GameCanvas.screenHeight - height) / 2;

        Dialog dlg = new Dialog(contents, caption, posX, posY, width, height, 1);
        Dialog.push(dlg);
    }
}
