/**
 * The cells a TileMap.hitTest found: per hit its tile type, tile id, the cell's
 * first and last pixel and the layer id.
 */
public final class HitList {
    public int[] types;
    public int[] subTypes;
    public int[] xs;
    public int[] ys;
    public int[] x2s;
    public int[] y2s;
    public int[] levelIds;

    public HitList(final int capacity) {
        types = new int[capacity];
        subTypes = new int[capacity];
        xs = new int[capacity];
        ys = new int[capacity];
        x2s = new int[capacity];
        y2s = new int[capacity];
        levelIds = new int[capacity];
    }
}
