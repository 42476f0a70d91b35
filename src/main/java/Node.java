/**
 * Holds a Player with a type, counters, flags and a next link.
 */
public final class Node {

    public Player sprite;
    public byte type;
    public Node next;
    public int count = 0;
    public boolean	visited[];
    public int state = 0;
}
