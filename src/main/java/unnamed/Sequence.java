package unnamed;

/**
 * One animation: the frame numbers it plays in order.
 */
public final class Sequence {
    int[] frames;
}
