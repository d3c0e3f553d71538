/*
 * Mutable integer x/y pair; the no-argument constructor leaves both at zero.
 */
package unnamed;

public final class Point {
    int x;
    int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
