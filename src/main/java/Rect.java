/**
 * An axis-aligned box given by its top-left corner and size. Its overlap tests compare the
 * distance between centres with half the summed sizes.
 */
public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int x, int y) {

        this.x = x;
        this.y = y;
    }

    public final boolean intersects(Rect rect) {
        if (rect == null) {
            return false;
        }
        // Integer halves round odd sizes down, and boxes that only touch do not count. For
        // example, (0,0,10,10) and (10,0,10,10) have centres 5 and 15, and a distance of 10 is not
        // below 10, so the result is false.
        if (Math.abs((x + width / 2) - (rect.x + rect.width / 2)) >= Math.abs((width + rect.width) / 2)
                || Math.abs((y + height / 2) - (rect.y + rect.height / 2)) >= Math.abs((height + rect.height) / 2)) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean intersectsAt(Rect rect, int offsetX, int offsetY) {
        if (rect == null) {
            return false;
        }
        // Same test, but with this box shifted by the offsets; x and y are not changed.
        if (Math.abs((x + offsetX + width / 2) - (rect.x + rect.width / 2)) >= Math.abs((width + rect.width) / 2)
                || Math.abs((y + offsetY + height / 2) - (rect.y + rect.height / 2)) >= Math.abs((height + rect.height) / 2)) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean overlapsHorizontally(Rect rect, int offsetX) {
        if (rect == null) {
            return false;
        }
        // Height and y are ignored. The result is true when the shifted right edge lies past
        // rect.x and the shifted left edge lies before rect's right edge. For example, x 0 and
        // width 10 against x 5 and width 10 gives 10 > 5 and 10 < 25.
        if ((x + offsetX) + width <= rect.x || (x + offsetX) + width >= (rect.x + rect.width) + width) {
            return false;
        } else {
            return true;
        }
    }
}
