/**
 * Screen positions of the eight formation places. Places 0-2, 3-5 and 6-7 are the three rows of
 * the formation, drawn as columns from left to right.
 */
public interface PointTable {
    int[] SLOT_X = {44, 44, 44, 92, 92, 92, 140, 140};
    int[] SLOT_Y = {76, 116, 156, 76, 116, 156, 96, 136};
}
