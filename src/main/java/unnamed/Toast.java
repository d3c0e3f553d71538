package unnamed;

/**
 * One MessageQueue line: its text, the paints it has left and its RGB colour.
 */
public final class Toast {
    String text;
    int duration;
    int color;

    public Toast(String text, int duration, int color) {
        this.text = text;
        this.duration = duration;
        this.color = color;
    }
}
