package unnamed;

public final class Rect {
    short left;
    short top;
    short right;
    short bottom;
    
    public Rect() {
    }
    
    public Rect(int n, int n2, int n3, int n4) {
        this.set(n, n2, n3, n4);
    }
    
    public final void set(int n, int n2, int n3, int n4) {
        // Each coordinate is truncated to a short, so values outside -32768..32767 wrap.
        this.left = (short)n;
        this.top = (short)n2;
        this.right = (short)n3;
        this.bottom = (short)n4;
    }
    
    public final boolean isEmpty() {
        // Only an all-zero rectangle counts as empty. Zero width or height alone does not.
        if (this.left == 0 && this.top == 0 && this.right == 0 && this.bottom == 0) {
            return true;
        }
        return false;
    }
    
    public final Rect copy() {
        return new Rect(this.left, this.top, this.right, this.bottom);
    }
}
