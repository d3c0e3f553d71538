/*
 * Axis-aligned box stored as four shorts; set narrows each int to 16 bits, and a box with all four
 * edges at zero counts as empty.
 */
package unnamed;

public final class Rect {
    short left;
    short top;
    short right;
    short bottom;
    
    public Rect() {
    }
    
    public Rect(int left, int top, int right, int bottom) {
        this.set(left, top, right, bottom);
    }
    
    public final void set(int left, int top, int right, int bottom) {
        this.left = (short)left;
        this.top = (short)top;
        this.right = (short)right;
        this.bottom = (short)bottom;
    }
    
    public final boolean isEmpty() {
        if (this.left == 0 && this.top == 0 && this.right == 0 && this.bottom == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns a separate Rect with the same edges.
     */
    public final Rect copy() {
        return new Rect(this.left, this.top, this.right, this.bottom);
    }
}
