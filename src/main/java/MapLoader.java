/*
 * Loads one level from a binary map resource, draws the part of its tile layers that lies in view,
 * and creates the level's entities from a separate record file. loadMap reads five sections from
 * one stream in a fixed order: header, tile sheets and layers, cell flags, spawn list, and trigger
 * paths, and keeps each in fields. loadIndex reads a table of named records into one byte block.
 * spawnEntity jumps to a record by name and parses it with the private readByte, readShort,
 * readInt and readString helpers, which share the cursor readPos. activateSpawns calls spawnEntity
 * once per spawn point; the first spawn of a type builds a template Player and later spawns copy
 * it. loadIndex must run before activateSpawns, and canvas must be set before drawing or spawning,
 * since both call into it.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one loaded map at a time: loading another map replaces the tile, flag, spawn and trigger
 * arrays. imageCache, entryIndex and dataBlock stay, and so do the templates until clearEntities
 * or unload nulls them. The class is final and keeps all its state in instance fields, apart from
 * the static spawnX and spawnY.
 */
public final class MapLoader {
    /**
     * Entity type codes as they appear in the first byte of a record in dataBlock. spawnEntity
     * switches on the same numbers and passes the matching constant to canvas.addEntity. Codes 5
     * to 10 have no constant and no case, so a record with one of them is read no further and
     * spawns nothing.
     */
    static final byte ENTITY_RAILBOT = 0;
    static final byte ENTITY_SNAKE_RED = 1;
    static final byte ENTITY_BIRD_ENEMY = 2;
    static final byte ENTITY_MUSHROOM = 3;
    static final byte ENTITY_SPINNING_BOT = 4;
    static final byte ENTITY_VENUS_RED = 11;
    static final byte ENTITY_ALIEN_SIDE_B = 12;
    static final byte ENTITY_ALIEN_SIDE_C = 13;
    static final byte ENTITY_METAL_CRUSHER = 14;
    static final byte ENTITY_SPIKEBALL_RED = 15;
    static final byte ENTITY_ALIEN_RED = 16;
    static final byte ENTITY_ALIEN_BACK = 17;
    static final byte ENTITY_MUSHROOM_GREEN = 18;
    /**
     * Code 23 has no constant or case; the list continues at 24.
     */
    static final byte ENTITY_TROLL_GOBLIN = 19;
    static final byte ENTITY_SPIKEBALL_GREEN = 20;
    static final byte ENTITY_ROBOT_BLUE = 21;
    static final byte ENTITY_METAL_CRUSHER_SIDE = 22;
    static final byte ENTITY_SPINNING_CLAW = 24;
    static final byte ENTITY_FIRE_ORB = 25;
    static final byte ENTITY_GRASSHOPPER = 26;
    static final byte ENTITY_FOOT_SPIKED = 27;
    static final byte ENTITY_TURN_BACK = 28;
    static final byte ENTITY_BRAIN_STATIC = 29;
    /**
     * Codes 30 to 35, 37 and 38 have no constant or case; records with them spawn nothing.
     */
    static final byte ENTITY_ALIEN_BLAST = 36;
    static final byte ENTITY_METAL_CRUSHER_VERTICAL = 39;
    static final byte ENTITY_SPIKEBALL_SHORT = 40;
    static final byte ENTITY_ROBOT_GENERIC = 41;
    static final byte ENTITY_BRAIN_CHASER = 42;
    static final byte ENTITY_BRAIN_GREEN = 43;
    static final byte ENTITY_BRAIN_IDLE = 44;
    static final byte ENTITY_ALIEN_UTILITY = 45;
    static final byte ENTITY_BLUE_ALIEN_D = 46;
    static final byte ENTITY_GRASS_ALIEN = 47;
    static final byte ENTITY_GRASSHOPPER_2 = 48;
    static final byte ENTITY_ROBOT_TRACKER = 49;
    static final byte ENTITY_ALIEN_GROUND_BASIC = 50;
    static final byte ENTITY_ALIEN_GROUND_BASIC_2 = 51;
    static final byte ENTITY_ALIEN_GREEN_LARGE = 52;
    static final byte ENTITY_ALIEN_PURPLE = 53;
    static final byte ENTITY_ALIEN_ORANGE = 54;
    static final byte ENTITY_ALIEN_ORANGE_2 = 55;
    static final byte ENTITY_BEETLE_BLUE = 56;
    static final byte ENTITY_ALIEN_PURPLE_2 = 57;
    static final byte ENTITY_ALIEN_PURPLE_3 = 58;
    static final byte ENTITY_ALIEN_GREEN_PROJECTILE = 59;

    /**
     * One Image per tile sheet, in the order the map file lists them; tileImageIndex picks one per
     * layer.
     */
    private Image[] tileImages = null;
    /**
     * Per sheet, the pixel x of each tile's top-left corner inside the sheet image, indexed by
     * tile number.
     */
    private int[][] tileSrcX;
    /**
     * Per sheet, the pixel y of each tile's top-left corner, matching tileSrcX index for index.
     */
    private int[][] tileSrcY;
    /**
     * Tile numbers as [layer][row][col]; every layer is layerHeight rows by layerWidth columns,
     * and a negative byte marks an empty cell.
     */
    private byte[][][] tileLayers = null;
    /**
     * For each layer, the index into tileImages, tileSrcX and tileSrcY of the sheet it draws from.
     */
    private int[] tileImageIndex = null;
    /**
     * Map size from the header, read as signed shorts and kept for callers; drawing uses
     * layerWidth and layerHeight instead.
     */
    public int mapWidth = 0;
    public int mapHeight = 0;
    /**
     * Tile size in pixels, read as signed bytes; it divides both the sheet size and the camera
     * position.
     */
    private int tileWidth = 0;
    private int tileHeight = 0;
    /**
     * Size of each tile layer in tiles; drawLayers clamps the visible range to it.
     */
    private int layerHeight = 0;
    private int layerWidth = 0;
    /**
     * Cell bytes as [row][col]; getFlag and readCollision use only the high nibble, shifted with
     * its sign.
     */
    private byte[][] cellFlags = null;
    /**
     * Length-prefixed bytes from the flag section, stored here and not read again in this class.
     */
    private byte[] headerData = null;
    /**
     * Size of the flag grid; read columns first, then rows.
     */
    private int flagRows = 0;
    private int flagCols = 0;
    /**
     * Trigger paths as [path][point][field], the three fields read back by getTriggerX,
     * getTriggerY and getTriggerValue.
     */
    private short[][][] triggerData;
    /**
     * Per spawn: x, y and an activation marker that is 0 until activateSpawns has handled it and 1
     * after.
     */
    private int[][] spawnPoints = null;
    /**
     * Per-spawn byte that spawnEntity copies into each entity's grabDir; several types pick a
     * state or an index from it.
     */
    private byte[] spawnType = null;
    /**
     * Per-spawn byte that spawnEntity copies into spin for types 21, 36, 39 and 40.
     */
    private byte[] spawnFlag = null;
    /**
     * Per-spawn key looked up in entryIndex to find the entity record.
     */
    private String[] spawnNames = null;
    /**
     * Top-left corner of the view in map pixels; callers move it and drawLayers reads it to choose
     * which tiles to draw.
     */
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * Static, so shared by every MapLoader; readCollision sets them from the marker cell and keeps
     * the old values when a map has none.
     */
    public static int spawnX = 0;
    public static int spawnY = 0;
    /**
     * View size in pixels used only to compute the last visible row and column.
     */
    private int viewWidth = 240;
    private int viewHeight = 320;
    /**
     * drawLayers tests only bit 0; the default 5 has it set, so layers are drawn.
     */
    private int layerMask = 5;
    // The canvas that draws the tiles and takes the spawned entities
    public AppCanvas canvas;

    // First entity of each spawn type; later spawns of that type copy it
    public Player railbotTemplate;
    public Player snakeRedTemplate;
    public Player birdEnemyTemplate;
    public Player mushroomTemplate;
    public Player spinningBotTemplate;
    public Player reservedTemplate;
    public Player venusRedTemplate;
    public Player alienSideBTemplate;
    public Player alienSideCTemplate;
    public Player metalCrusherTemplate;
    public Player spikeballRedTemplate;
    public Player alienRedTemplate;
    public Player alienBackTemplate;
    public Player mushroomGreenTemplate;
    public Player trollGoblinTemplate;
    public Player spikeballGreenTemplate;
    public Player robotBlueTemplate;
    public Player metalCrusherSideTemplate;
    public Player spinningClawTemplate;
    public Player fireOrbTemplate;
    public Player grasshopperTemplate;
    public Player footSpikedTemplate;
    public Player turnBackTemplate;
    public Player brainStaticTemplate;
    public Player alienBlastTemplate;
    public Player metalCrusherVerticalTemplate;
    public Player spikeballShortTemplate;
    public Player robotGenericTemplate;
    public Player brainChaserTemplate;
    public Player brainGreenTemplate;
    public Player brainIdleTemplate;
    public Player alienUtilityTemplate;
    public Player blueAlienDTemplate;
    public Player grassAlienTemplate;
    public Player grasshopper2Template;
    public Player robotTrackerTemplate;
    public Player alienGroundBasicTemplate;
    public Player alienGroundBasic2Template;
    public Player alienGreenLargeTemplate;
    public Player alienPurpleTemplate;
    public Player alienOrangeTemplate;
    public Player alienOrange2Template;
    public Player beetleBlueTemplate;
    public Player alienPurple2Template;
    public Player alienPurple3Template;
    public Player alienGreenProjectileTemplate;
    /**
     * Record name to Integer offset inside dataBlock, filled by loadIndex and never cleared.
     */
    private Hashtable entryIndex = new Hashtable();
    /**
     * Bytes that follow the index table; spawnEntity parses records from it starting at their
     * offsets.
     */
    private byte[] dataBlock = null;
    /**
     * Cursor into dataBlock shared by the read helpers; spawnEntity resets it at the start of each
     * record.
     */
    private int readPos = 0;
    /**
     * Sheet images by full resource path, shared across maps so a sheet used again is not decoded
     * twice.
     */
    private Hashtable imageCache = new Hashtable();

    /**
     * Returns false only when the signature or version bytes do not match; any I/O error or short
     * data throws out of this method. A missing resource gives a null stream, so the first read
     * throws NullPointerException. The section readers must run in this order, because each
     * consumes its part of the same stream; each of the four after the header first skips one byte
     * and one int.
     */
    public final boolean loadMap(final String path) throws Exception {
        final DataInputStream stream = new DataInputStream(openResource(path));
        // The numbered console markers show how far loading got before a throw.
        System.out.println("map_load_start1");
        // readHeader closes the stream itself on a mismatch, so this path returns without closing
        // it again.
        if (!readHeader(stream)) {
            return false;
        } else {
            System.out.println("map_load_start2");
            // Must come before drawing: tileLayers, tileSrcX, tileSrcY and tileImageIndex are only
            // set here.
            readTilesets(stream);
            System.out.println("map_load_start3");
            // Sets cellFlags and may move the static spawnX and spawnY.
            readCollision(stream);
            System.out.println("map_load_start4");
            // Replaces the spawn arrays, so every spawn's activation marker starts at 0 again.
            readSpawns(stream);
            System.out.println("map_load_start5");
            // Last section; after it the stream is closed and true is returned.
            readTriggers(stream);
            System.out.println("map_load_start6");
            stream.close();
            System.out.println("map_load_end");
            return true;
        }
    }

    /**
     * Leaves every array null: getFlag returns -9 and activateSpawns returns at once until loadMap
     * has run.
     */
    public MapLoader() {
    }

    /**
     * Checks an eight-byte signature, the first five bytes against magic and the last three
     * against version, then reads the map size.
     */
    private boolean readHeader(DataInputStream stream) throws Exception {
        byte[] magic = {74, 67, 77, 65, 80};
        byte[] version = {48, 57, 50};
        // Sized to magic.length plus version.length; the version loop reads header[5] to
        // header[7].
        byte[] header = new byte[8];
        stream.read(header);
        for (int i = 0; i < magic.length; i++) {
            if (magic[i] != header[i]) {
                stream.close();
                System.out.println("readMapHead__eror1");
                return false;
            }
        }
        // Offset 5 skips past the magic bytes already compared.
        for (int i = 0; i < version.length; i++) {
            if (version[i] != header[i + 5]) {
                stream.close();
                System.out.println("readMapHead__eror2");
                return false;
            }
        }
        // This int is read and dropped; it only moves the stream to the width and height fields.
        stream.readInt();
        // Signed shorts, so a value above 32767 in the file reads negative.
        this.mapWidth = stream.readShort();
        this.mapHeight = stream.readShort();
        return true;
    }

    /**
     * Reads tile size, layer size, the sheet list and then every layer's tile numbers, and
     * precomputes where each tile sits inside its sheet.
     */
    private void readTilesets(DataInputStream stream) throws Exception {
        stream.readByte();
        stream.readInt();
        // Signed bytes: a size above 127 reads negative, and a size of 0 makes the column count
        // below divide by zero.
        this.tileWidth = stream.readByte();
        this.tileHeight = stream.readByte();
        // Every layer shares this size; the arrays below are allocated rectangular from it.
        this.layerWidth = stream.readShort();
        this.layerHeight = stream.readShort();
        // One byte between the layer size and the sheet count is skipped.
        stream.readByte();
        // The sheet count is a signed byte; the two coordinate tables get one slot per sheet.
        this.tileImages = new Image[stream.readByte()];
        this.tileSrcX = new int[this.tileImages.length][];
        this.tileSrcY = new int[this.tileImages.length][];
        for (int i = 0; i < this.tileImages.length; i++) {
            // Names are stored without the leading slash; loadImage adds it and reuses a cached
            // Image when the same path appears again, even one loaded by an earlier map.
            String fileName = stream.readUTF();
            this.tileImages[i] = loadImage("/" + fileName);
            // Whole tiles only: any strip narrower than a tile at the right or bottom edge is
            // ignored.
            int columns = this.tileImages[i].getWidth() / this.tileWidth;
            // Example: a 96 by 48 sheet with 24-pixel tiles has 4 columns and 2 rows, so 8 tiles.
            int tileCount = columns * (this.tileImages[i].getHeight() / this.tileHeight);
            this.tileSrcX[i] = new int[tileCount];
            this.tileSrcY[i] = new int[tileCount];
            // Tiles are numbered row by row. With 4 columns and 24-pixel tiles, tile 5 lies at
            // column 1, row 1: x = 5 % 4 * 24 = 24, y = 5 / 4 * 24 = 24.
            for (int tile = 0; tile < tileCount; tile++) {
                this.tileSrcX[i][tile] = tile % columns * this.tileWidth;
                this.tileSrcY[i][tile] = tile / columns * this.tileHeight;
            }
        }
        // The layer count is a signed byte; all layers are allocated before any is read.
        this.tileLayers = new byte[stream.readByte()][this.layerHeight][this.layerWidth];
        this.tileImageIndex = new int[this.tileLayers.length];
        for (int i = 0; i < this.tileLayers.length; i++) {
            // The sheet this layer draws from; drawLayers indexes tileImages with it, so it must
            // be below the sheet count.
            this.tileImageIndex[i] = stream.readByte();
            // One more byte per layer is read and dropped.
            stream.readByte();
            for (int j = 0; j < this.layerHeight; j++) {
                // Each row is filled by one bulk read of layerWidth bytes, one tile number per
                // column, rows in top-to-bottom order.
                stream.read(this.tileLayers[i][j]);
            }
        }
    }

    /**
     * Reads the flag grid and derives the player start position from the last marked row.
     */
    private void readCollision(DataInputStream stream) throws Exception {
        stream.readByte();
        stream.readInt();
        // A length-prefixed block, the length a signed byte.
        this.headerData = new byte[stream.readByte()];
        stream.read(this.headerData);
        // Two bytes are skipped before the grid size.
        stream.readByte();
        stream.readByte();
        // Columns are read before rows, the reverse of the [row][col] layout used below.
        this.flagCols = stream.readShort();
        this.flagRows = stream.readShort();
        this.cellFlags = new byte[this.flagRows][this.flagCols];
        // Rows are read one at a time with a bulk read of flagCols bytes each.
        for (int i = 0; i < this.cellFlags.length; i++) {
            stream.read(this.cellFlags[i]);
        }
        for (int j = 0; j < this.flagRows; j++) {
            for (int k = 0; k < this.flagCols; k++) {
                // The shift keeps the sign, so this matches cell bytes 0xC0 to 0xCF, the values
                // -64 to -49; getFlag returns -4 for the same cells.
                if (this.cellFlags[j][k] >> 4 == -4) {
                    // Example: a marker at row 2, column 3 gives spawnX 3 * 24 = 72 and spawnY 2 *
                    // 24 + 35 = 83. The cell size here is fixed at 24, not tileWidth or
                    // tileHeight.
                    spawnX = k * 24;
                    spawnY = j * 24 + 35;
                    // break leaves only the column loop; the row loop goes on, so the result is
                    // the first marker in the last row that has one. With no marker anywhere,
                    // spawnX and spawnY keep their earlier values.
                    break;
                }
            }
        }
    }

    /**
     * Returns a cell's signed high nibble, -1 outside the grid and -9 before any map is loaded.
     * Example: a cell byte 0x35 gives 3, and 0xC2 gives -4, the marker readCollision looks for.
     * Cell bytes 0xF0 to 0xFF also give -1, the same value as out of range.
     */
    public final byte getFlag(int row, int col) {
        if (this.cellFlags == null) {
            return -9;
        }
        // row must be in 0 to rows - 1; anything else gives -1 before the column is checked.
        if (row >= 0 && row <= this.cellFlags.length - 1) {
            // The width is taken from row 0, which holds for every row because the grid is
            // allocated rectangular. An empty grid with no rows returns -1 from the row test, so
            // row 0 is never read then.
            if (col >= 0 && col <= this.cellFlags[0].length - 1) {
                return (byte) (this.cellFlags[row][col] >> 4);
            }
            return -1;
        }
        return -1;
    }

    /**
     * Reads the spawn list: for each spawn a type byte, a UTF name, an x and y short and a flag
     * byte, in that order.
     */
    private void readSpawns(DataInputStream stream) throws Exception {
        stream.readByte();
        stream.readInt();
        // The count is a signed byte; adding 256 to a negative value maps it to 128 to 255, so a
        // list can hold up to 255 spawns.
        int count = stream.readByte();
        if (count < 0) count += 256;
        // The spawn arrays are made anew for every map, empty when the count is zero.
        this.spawnPoints = new int[count][3];
        this.spawnNames = new String[count];
        this.spawnType = new byte[count];
        this.spawnFlag = new byte[count];
        for (int i = 0; i < count; i++) {
            // Not the record's entity type: spawnEntity copies this byte into grabDir, and the
            // entity type comes from the record named below.
            this.spawnType[i] = stream.readByte();
            // The key into entryIndex. Several spawns may share a name; each builds its own entity
            // from the same record.
            this.spawnNames[i] = stream.readUTF();
            this.spawnPoints[i][0] = stream.readShort();
            this.spawnPoints[i][1] = stream.readShort();
            // Marks the spawn as not yet handled by activateSpawns.
            this.spawnPoints[i][2] = 0;
            this.spawnFlag[i] = stream.readByte();
        }
    }

    /**
     * Reads trigger paths, each a list of points with three shorts: x, y and a value read back by
     * getTriggerValue.
     */
    private void readTriggers(DataInputStream stream) throws Exception {
        stream.readByte();
        stream.readInt();
        // The path count and each point count are signed bytes; a negative count throws
        // NegativeArraySizeException out of loadMap.
        this.triggerData = new short[stream.readByte()][][];
        for (int i = 0; i < this.triggerData.length; i++) {
            // Paths may differ in length; each point is a three-slot row.
            this.triggerData[i] = new short[stream.readByte()][3];
            for (int j = 0; j < this.triggerData[i].length; j++) {
                this.triggerData[i][j][0] = stream.readShort();
                this.triggerData[i][j][1] = stream.readShort();
                this.triggerData[i][j][2] = stream.readShort();
            }
        }
    }

    /**
     * No bounds check: a path or index out of range throws ArrayIndexOutOfBoundsException, and a
     * call before loadMap throws NullPointerException. The same holds for the two getters below.
     */
    public final short getTriggerX(int path, int index) {
        return this.triggerData[path][index][0];
    }

    public final short getTriggerY(int path, int index) {
        return this.triggerData[path][index][1];
    }

    public final short getTriggerValue(int path, int index) {
        return this.triggerData[path][index][2];
    }

    /**
     * True once index is at the last point or past it. For a path of 5 points, length - 2 is 3, so
     * indices 4 and above give true and 0 to 3 give false.
     */
    public final boolean isNearEnd(int path, int index) {
        if (index > this.triggerData[path].length - 2) return true;
        return false;
    }

    /**
     * True only at exactly the last point, index 4 for a 5-point path; unlike isNearEnd, an index
     * past the end gives false.
     */
    public final boolean isLastSegment(int path, int index) {
        if (index == this.triggerData[path].length - 1) return true;
        return false;
    }

    /**
     * Drops the map arrays and, through clearEntities, the templates it names. imageCache,
     * entryIndex, dataBlock, the spawn name, type and flag arrays, the camera and spawnX and
     * spawnY are left as they are. getFlag returns -9 afterwards.
     */
    public final void unload() {
        tileImages = null;
        tileSrcX = null;
        tileSrcY = null;
        tileLayers = null;
        tileImageIndex = null;
        cellFlags = null;
        headerData = null;
        triggerData = null;
        spawnPoints = null;
        clearEntities();
    }

    /**
     * Draws the tiles that overlap the view rectangle at (cameraX, cameraY), viewWidth by
     * viewHeight, shifted on screen by offsetX and offsetY. Layers are handed to canvas.drawTile
     * in array order, each with its own sheet. Any exception, such as a null canvas, a map not yet
     * loaded or a tile number past its sheet, is caught and only logged, and the rest of that
     * call's drawing is skipped.
     */
    public final void drawLayers(Graphics g, final int offsetX, final int offsetY) {
        try {
            // Only bit 0 of layerMask is tested; with it clear, no layer is drawn.
            if ((this.layerMask & 1) != 0) for (int i = 0; i < this.tileLayers.length; i++) {
                // Example with 24-pixel tiles, cameraY 50 and viewHeight 320: firstRow = 50 / 24 =
                // 2, lastRow = 370 / 24 + 1 = 16. The + 1 covers the partly visible row at the
                // bottom edge. The range is the same for every layer.
                final int firstRow = this.cameraY / this.tileHeight;
                final int lastRow = (this.cameraY + this.viewHeight) / this.tileHeight + 1;
                final int firstCol = this.cameraX / this.tileWidth;
                final int lastCol = (this.cameraX + this.viewWidth) / this.tileWidth + 1;

                // Clamped to the layer. A small negative camera position already gives 0 because
                // division truncates toward zero: cameraX -10 gives firstCol 0. The end values are
                // exclusive bounds.
                int row = firstRow < 0 ? 0 : firstRow;
                int rowEnd = lastRow > this.layerHeight ? this.layerHeight : lastRow;
                int colStart = firstCol < 0 ? 0 : firstCol;
                int colEnd = lastCol > this.layerWidth ? this.layerWidth : lastCol;

                // Each layer may use its own sheet, so image and coordinate tables are picked per
                // layer.
                int sheet = this.tileImageIndex[i];
                Image tileImage = this.tileImages[sheet];
                final int[] tileSrcX = this.tileSrcX[sheet];
                final int[] tileSrcY = this.tileSrcY[sheet];
                final byte[][] tileLayers = this.tileLayers[i];
                // Screen y of the first drawn row; negative when the camera is mid-tile: row 2 at
                // cameraY 50 with 24-pixel tiles gives 48 - 50 = -2.
                int drawY = row * this.tileHeight - this.cameraY;

                // Copied into locals so the loops below read no fields per tile.
                final int tileWidth = this.tileWidth;
                final int tileHeight = this.tileHeight;
                final int cameraX = this.cameraX;

                for (; row < rowEnd; drawY += tileHeight, row++) {
                    // drawX restarts for each row at the first visible column; drawY moves down
                    // one tile height per row.
                    int drawX = colStart * tileWidth - cameraX;
                    for (int col = colStart; col < colEnd; drawX += tileWidth, col++) {
                        byte tileIndex = tileLayers[row][col];
                        // Negative numbers are empty cells and are skipped, so a sheet can supply
                        // tile numbers 0 to 127.
                        if (tileIndex >= 0) {
                            canvas.drawTile(g, tileImage, tileSrcX[tileIndex], tileSrcY[tileIndex], tileWidth, tileHeight, drawX + offsetX, drawY + offsetY);
                        }
                    }
                }
            }
            return;
        } catch (Exception e) {
            // The exception itself is not printed; only this fixed message is.
            System.out.println("map_drew_error");
        }
    }

    /**
     * Spawns each spawn point that has not been handled yet. The marker is set before spawnEntity
     * runs, so a spawn whose name has no index entry or whose record fails to parse is not retried
     * on a later call. Only a new loadMap resets the markers, by allocating new arrays.
     */
    public final void activateSpawns() {
        // Fixed debug lines printed on every call, before the null check.
        System.out.println("qqqqq");
        System.out.println("wwwww");
        // Null until the first loadMap has read a spawn list.
        if (this.spawnNames == null) return;
        for (int i = 0; i < this.spawnNames.length; i++) if (this.spawnPoints[i][2] == 0) {
            this.spawnPoints[i][2] = 1;
            spawnEntity(this.spawnNames[i], i);
        }
    }

    /**
     * Nulls these templates so that the next spawn of each listed type loads its sprite resource
     * again and becomes the new template. Templates not named here keep their value and go on
     * serving as copy sources. Entities already handed to the canvas are not touched.
     */
    public final void clearEntities() {
        mushroomTemplate = null;
        birdEnemyTemplate = null;
        snakeRedTemplate = null;
        railbotTemplate = null;
        turnBackTemplate = null;
        footSpikedTemplate = null;
        grasshopperTemplate = null;
        fireOrbTemplate = null;
        spinningClawTemplate = null;
        metalCrusherSideTemplate = null;
        robotBlueTemplate = null;
        spikeballGreenTemplate = null;
        trollGoblinTemplate = null;
        mushroomGreenTemplate = null;
        alienBackTemplate = null;
        alienRedTemplate = null;
        spikeballRedTemplate = null;
        metalCrusherTemplate = null;
        alienSideCTemplate = null;
        alienSideBTemplate = null;
        venusRedTemplate = null;
    }

    /**
     * Parses the record named name from dataBlock for spawn index incomingVal and hands the
     * resulting Player to the canvas. After the type byte and one skipped byte, each record holds
     * a short-prefixed resource name, an int health, a variant byte and one more byte. Returns
     * false when the name has no entry or parsing throws; returns true otherwise, including for a
     * type with no case, which reads nothing more and spawns nothing.
     */
    private boolean spawnEntity(String name, int incomingVal) {
        // entryIndex is filled by loadIndex; without it every lookup misses and no spawn is
        // created.
        Integer entry = (Integer) this.entryIndex.get(name);
        if (entry == null) {
            return false;
        } else {
            // Set for every call, so a record read too short or too long does not shift where the
            // next record starts.
            this.readPos = entry.intValue();
            try {
                // The entity type comes from the record; the spawn list's own type byte is used
                // later as grabDir.
                byte type = readByte();
                // The byte after the type is read and dropped.
                readByte();

                switch (type) {
                    case 0:
                        // First spawn of this type: the template itself becomes the live entity
                        // and loads its sprite from the named resource. The field is assigned
                        // before loading, so if loadFromResource throws, the field stays set and
                        // later spawns of this type take the copy branch.
                        if (this.railbotTemplate == null) {
                            this.railbotTemplate = new Player(true);
                            this.railbotTemplate.loadFromResource("/" + this.readString());
                            // Health, then variant, then one dropped byte: the read order must
                            // follow the record layout, because each helper advances readPos.
                            this.railbotTemplate.setHealth(this.readInt());
                            this.railbotTemplate.variant = this.readByte();
                            this.readByte();
                            // groundOffset -5 is set for types 0 and 1 in both branches; no other
                            // case sets it.
                            this.railbotTemplate.groundOffset = -5;
                            // Position is the spawn point in map pixels as read by readSpawns; no
                            // tile-size scaling is applied.
                            this.railbotTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.railbotTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.railbotTemplate, ENTITY_RAILBOT);
                        } else {
                            // Later spawns copy the template with copyFrom, then overwrite health,
                            // variant, position and grabDir from this record and spawn.
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.railbotTemplate);
                            // The resource name is still read so the cursor moves past it; the
                            // sprite comes from the template.
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.groundOffset = -5;
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_RAILBOT);
                        }
                        break;
                    case 1:
                        // Same steps as type 0, groundOffset -5 included, with the snake template
                        // and constant.
                        if (this.snakeRedTemplate == null) {
                            this.snakeRedTemplate = new Player(true);
                            this.snakeRedTemplate.loadFromResource("/" + this.readString());
                            this.snakeRedTemplate.setHealth(this.readInt());
                            this.snakeRedTemplate.variant = this.readByte();
                            this.readByte();
                            this.snakeRedTemplate.groundOffset = -5;
                            this.snakeRedTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.snakeRedTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.snakeRedTemplate, ENTITY_SNAKE_RED);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.snakeRedTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.groundOffset = -5;
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_SNAKE_RED);
                        }
                        break;
                    case 2:
                        // The bird type sets state, rank and home from grabDir in both branches.
                        if (this.birdEnemyTemplate == null) {
                            this.birdEnemyTemplate = new Player(true);
                            this.birdEnemyTemplate.loadFromResource("/" + this.readString());
                            this.birdEnemyTemplate.setHealth(this.readInt());
                            this.birdEnemyTemplate.variant = this.readByte();
                            this.readByte();
                            this.birdEnemyTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.birdEnemyTemplate.grabDir = this.spawnType[incomingVal];
                            // Example with spawn x 400: grabDir 1 gives state 0, rank 580 and home
                            // (400, y); grabDir 0 gives state 2, rank 400 and home (220, y). The
                            // 180-pixel span lies to the right of the spawn for 1 and to the left
                            // for 0.
                            if (this.birdEnemyTemplate.grabDir == 1) {
                                this.birdEnemyTemplate.setState(0);
                                this.birdEnemyTemplate.rank = this.spawnPoints[incomingVal][0] + 180;
                                this.birdEnemyTemplate.setHome(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            } else if (this.birdEnemyTemplate.grabDir == 0) {
                                this.birdEnemyTemplate.setState(2);
                                this.birdEnemyTemplate.rank = this.spawnPoints[incomingVal][0];
                                this.birdEnemyTemplate.setHome(this.spawnPoints[incomingVal][0] - 180, this.spawnPoints[incomingVal][1]);
                            }
                            canvas.addEntity(this.birdEnemyTemplate, ENTITY_BIRD_ENEMY);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.birdEnemyTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            // This branch reads one byte after health where the template branch
                            // reads two, and variant is not assigned here. Because readPos is
                            // reset on each call, the unread byte does not affect later records.
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            // Same rule as the template branch: grabDir 1 spans right of the
                            // spawn, 0 spans left, other values set none of the three.
                            if (nBot.grabDir == 1) {
                                nBot.setState(0);
                                nBot.rank = this.spawnPoints[incomingVal][0] + 180;
                                nBot.setHome(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            } else if (nBot.grabDir == 0) {
                                nBot.setState(2);
                                nBot.rank = this.spawnPoints[incomingVal][0];
                                nBot.setHome(this.spawnPoints[incomingVal][0] - 180, this.spawnPoints[incomingVal][1]);
                            }
                            canvas.addEntity(nBot, ENTITY_BIRD_ENEMY);
                        }
                        break;
                    case 3:
                        // No type-specific setup: only the common fields, position and grabDir,
                        // are set.
                        if (this.mushroomTemplate == null) {
                            this.mushroomTemplate = new Player(true);
                            this.mushroomTemplate.loadFromResource("/" + this.readString());
                            this.mushroomTemplate.setHealth(this.readInt());
                            this.mushroomTemplate.variant = this.readByte();
                            this.readByte();
                            this.mushroomTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.mushroomTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.mushroomTemplate, ENTITY_MUSHROOM);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.mushroomTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_MUSHROOM);
                        }
                        break;
                    case 4:
                        // Same as the plain pattern except that health is fixed after reading.
                        if (this.spinningBotTemplate == null) {
                            this.spinningBotTemplate = new Player(true);
                            this.spinningBotTemplate.loadFromResource("/" + this.readString());
                            this.spinningBotTemplate.setHealth(this.readInt());
                            // The health from the record is replaced by 120; the int is still read
                            // so that the variant comes from the right byte.
                            this.spinningBotTemplate.setHealth(120);
                            this.spinningBotTemplate.variant = this.readByte();
                            this.readByte();
                            this.spinningBotTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.spinningBotTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.spinningBotTemplate, ENTITY_SPINNING_BOT);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.spinningBotTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            // Same override in the copy branch: every spawn of this type starts at
                            // 120 health whatever the record says.
                            nBot.setHealth(120);
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_SPINNING_BOT);
                        }
                        break;
                    case 11:
                        // No type-specific setup; this and the plain cases below differ only in
                        // their template field and constant.
                        if (this.venusRedTemplate == null) {
                            this.venusRedTemplate = new Player(true);
                            this.venusRedTemplate.loadFromResource("/" + this.readString());
                            this.venusRedTemplate.setHealth(this.readInt());
                            this.venusRedTemplate.variant = this.readByte();
                            this.readByte();
                            this.venusRedTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.venusRedTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.venusRedTemplate, ENTITY_VENUS_RED);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.venusRedTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_VENUS_RED);
                        }
                        break;
                    case 12:
                        // No type-specific setup beyond the common fields.
                        if (this.alienSideBTemplate == null) {
                            this.alienSideBTemplate = new Player(true);
                            this.alienSideBTemplate.loadFromResource("/" + this.readString());
                            this.alienSideBTemplate.setHealth(this.readInt());
                            this.alienSideBTemplate.variant = this.readByte();
                            this.readByte();
                            this.alienSideBTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienSideBTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienSideBTemplate, ENTITY_ALIEN_SIDE_B);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienSideBTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_SIDE_B);
                        }
                        break;
                    case 13:
                        // No type-specific setup beyond the common fields.
                        if (this.alienSideCTemplate == null) {
                            this.alienSideCTemplate = new Player(true);
                            this.alienSideCTemplate.loadFromResource("/" + this.readString());
                            this.alienSideCTemplate.setHealth(this.readInt());
                            this.alienSideCTemplate.variant = this.readByte();
                            this.readByte();
                            this.alienSideCTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienSideCTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienSideCTemplate, ENTITY_ALIEN_SIDE_C);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienSideCTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_SIDE_C);
                        }
                        break;
                    case 14:
                        // Sets home as well as position to the spawn point, in both branches.
                        if (this.metalCrusherTemplate == null) {
                            this.metalCrusherTemplate = new Player(true);
                            this.metalCrusherTemplate.loadFromResource("/" + this.readString());
                            this.metalCrusherTemplate.setHealth(this.readInt());
                            this.metalCrusherTemplate.variant = this.readByte();
                            this.readByte();
                            this.metalCrusherTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            // Home equals the starting position, so both hold the same spawn
                            // coordinates when the entity is added.
                            this.metalCrusherTemplate.setHome(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.metalCrusherTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.metalCrusherTemplate, ENTITY_METAL_CRUSHER);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.metalCrusherTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.setHome(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_METAL_CRUSHER);
                        }
                        break;
                    case 15:
                        // State 0 is set before the position in both branches; type 20 follows the
                        // same steps with state 1.
                        if (this.spikeballRedTemplate == null) {
                            this.spikeballRedTemplate = new Player(true);
                            this.spikeballRedTemplate.loadFromResource("/" + this.readString());
                            this.spikeballRedTemplate.setHealth(this.readInt());
                            this.spikeballRedTemplate.variant = this.readByte();
                            this.readByte();
                            this.spikeballRedTemplate.setState(0);
                            this.spikeballRedTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.spikeballRedTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.spikeballRedTemplate, ENTITY_SPIKEBALL_RED);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.spikeballRedTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setState(0);
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_SPIKEBALL_RED);
                        }
                        break;
                    case 16:
                        // No type-specific setup beyond the common fields.
                        if (this.alienRedTemplate == null) {
                            this.alienRedTemplate = new Player(true);
                            this.alienRedTemplate.loadFromResource("/" + this.readString());
                            this.alienRedTemplate.setHealth(this.readInt());
                            this.alienRedTemplate.variant = this.readByte();
                            this.readByte();
                            this.alienRedTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienRedTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienRedTemplate, ENTITY_ALIEN_RED);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienRedTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_RED);
                        }
                        break;
                    case 17:
                        // No type-specific setup beyond the common fields.
                        if (this.alienBackTemplate == null) {
                            this.alienBackTemplate = new Player(true);
                            this.alienBackTemplate.loadFromResource("/" + this.readString());
                            this.alienBackTemplate.setHealth(this.readInt());
                            this.alienBackTemplate.variant = this.readByte();
                            this.readByte();
                            this.alienBackTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienBackTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienBackTemplate, ENTITY_ALIEN_BACK);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienBackTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_BACK);
                        }
                        break;
                    case 18:
                        // Sets knockedBack and records the spawn point in canvas.markerPositions,
                        // indexed by grabDir.
                        if (this.mushroomGreenTemplate == null) {
                            this.mushroomGreenTemplate = new Player(true);
                            this.mushroomGreenTemplate.loadFromResource("/" + this.readString());
                            this.mushroomGreenTemplate.setHealth(this.readInt());
                            this.mushroomGreenTemplate.variant = this.readByte();
                            this.readByte();
                            this.mushroomGreenTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            // knockedBack is true from the start for every spawn of this type.
                            this.mushroomGreenTemplate.knockedBack = true;
                            this.mushroomGreenTemplate.grabDir = this.spawnType[incomingVal];
                            // grabDir indexes canvas.markerPositions, so two spawns of this type
                            // with the same grabDir overwrite each other's entry, the later one
                            // winning. A grabDir outside that array throws, and the catch returns
                            // false before addEntity while the template field stays set.
                            canvas.markerPositions[this.mushroomGreenTemplate.grabDir][0] = this.spawnPoints[incomingVal][0];
                            canvas.markerPositions[this.mushroomGreenTemplate.grabDir][1] = this.spawnPoints[incomingVal][1];
                            canvas.addEntity(this.mushroomGreenTemplate, ENTITY_MUSHROOM_GREEN);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.mushroomGreenTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            // grabDir is assigned before markerPositions is written, which needs
                            // it as the index; here it also comes before the position.
                            nBot.grabDir = this.spawnType[incomingVal];
                            nBot.knockedBack = true;
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            canvas.markerPositions[nBot.grabDir][0] = this.spawnPoints[incomingVal][0];
                            canvas.markerPositions[nBot.grabDir][1] = this.spawnPoints[incomingVal][1];
                            canvas.addEntity(nBot, ENTITY_MUSHROOM_GREEN);
                        }
                        break;
                    case 19:
                        // Placed 5 pixels above the spawn point in both branches: a spawn at y 200
                        // puts it at 195.
                        if (this.trollGoblinTemplate == null) {
                            this.trollGoblinTemplate = new Player(true);
                            this.trollGoblinTemplate.loadFromResource("/" + this.readString());
                            this.trollGoblinTemplate.setHealth(this.readInt());
                            this.trollGoblinTemplate.variant = this.readByte();
                            this.readByte();
                            this.trollGoblinTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1] - 5);
                            this.trollGoblinTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.trollGoblinTemplate, ENTITY_TROLL_GOBLIN);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.trollGoblinTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1] - 5);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_TROLL_GOBLIN);
                        }
                        break;
                    case 20:
                        // State 1 is set before the position in both branches; otherwise the plain
                        // pattern.
                        if (this.spikeballGreenTemplate == null) {
                            this.spikeballGreenTemplate = new Player(true);
                            this.spikeballGreenTemplate.loadFromResource("/" + this.readString());
                            this.spikeballGreenTemplate.setHealth(this.readInt());
                            this.spikeballGreenTemplate.variant = this.readByte();
                            this.readByte();
                            this.spikeballGreenTemplate.setState(1);
                            this.spikeballGreenTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.spikeballGreenTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.spikeballGreenTemplate, ENTITY_SPIKEBALL_GREEN);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.spikeballGreenTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setState(1);
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_SPIKEBALL_GREEN);
                        }
                        break;
                    case 21:
                        // Chooses a state from grabDir and takes spin from the spawn's flag byte.
                        if (this.robotBlueTemplate == null) {
                            this.robotBlueTemplate = new Player(true);
                            this.robotBlueTemplate.loadFromResource("/" + this.readString());
                            this.robotBlueTemplate.setHealth(this.readInt());
                            this.robotBlueTemplate.variant = this.readByte();
                            this.readByte();
                            this.robotBlueTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.robotBlueTemplate.grabDir = this.spawnType[incomingVal];
                            // grabDir 0 gives state 2 and grabDir 1 gives state 0; other values
                            // leave the state unset here.
                            if (this.robotBlueTemplate.grabDir == 0) {
                                this.robotBlueTemplate.setState(2);
                            } else if (this.robotBlueTemplate.grabDir == 1) {
                                this.robotBlueTemplate.setState(0);
                            }
                            // spin comes from the spawn list, not from the record, so spawns
                            // sharing a record can differ in it.
                            this.robotBlueTemplate.spin = this.spawnFlag[incomingVal];
                            canvas.addEntity(this.robotBlueTemplate, ENTITY_ROBOT_BLUE);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.robotBlueTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            if (nBot.grabDir == 0) {
                                nBot.setState(2);
                            } else if (nBot.grabDir == 1) {
                                nBot.setState(0);
                            }
                            nBot.spin = this.spawnFlag[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ROBOT_BLUE);
                        }
                        break;
                    case 22:
                        // No type-specific setup beyond the common fields.
                        if (this.metalCrusherSideTemplate == null) {
                            this.metalCrusherSideTemplate = new Player(true);
                            this.metalCrusherSideTemplate.loadFromResource("/" + this.readString());
                            this.metalCrusherSideTemplate.setHealth(this.readInt());
                            this.metalCrusherSideTemplate.variant = this.readByte();
                            this.readByte();
                            this.metalCrusherSideTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.metalCrusherSideTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.metalCrusherSideTemplate, ENTITY_METAL_CRUSHER_SIDE);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.metalCrusherSideTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_METAL_CRUSHER_SIDE);
                        }
                        break;
                    case 24:
                        // No type-specific setup beyond the common fields.
                        if (this.spinningClawTemplate == null) {
                            this.spinningClawTemplate = new Player(true);
                            this.spinningClawTemplate.loadFromResource("/" + this.readString());
                            this.spinningClawTemplate.setHealth(this.readInt());
                            this.spinningClawTemplate.variant = this.readByte();
                            this.readByte();
                            this.spinningClawTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.spinningClawTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.spinningClawTemplate, ENTITY_SPINNING_CLAW);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.spinningClawTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_SPINNING_CLAW);
                        }
                        break;
                    case 25:
                        // No type-specific setup beyond the common fields.
                        if (this.fireOrbTemplate == null) {
                            this.fireOrbTemplate = new Player(true);
                            this.fireOrbTemplate.loadFromResource("/" + this.readString());
                            this.fireOrbTemplate.setHealth(this.readInt());
                            this.fireOrbTemplate.variant = this.readByte();
                            this.readByte();
                            this.fireOrbTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.fireOrbTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.fireOrbTemplate, ENTITY_FIRE_ORB);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.fireOrbTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_FIRE_ORB);
                        }
                        break;
                    case 26:
                        // Sets home to the spawn point and calls hide() after positioning, in both
                        // branches, before grabDir is set.
                        if (this.grasshopperTemplate == null) {
                            this.grasshopperTemplate = new Player(true);
                            this.grasshopperTemplate.loadFromResource("/" + this.readString());
                            this.grasshopperTemplate.setHealth(this.readInt());
                            this.grasshopperTemplate.variant = this.readByte();
                            this.readByte();
                            this.grasshopperTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.grasshopperTemplate.setHome(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.grasshopperTemplate.hide();
                            this.grasshopperTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.grasshopperTemplate, ENTITY_GRASSHOPPER);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.grasshopperTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.setHome(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.hide();
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_GRASSHOPPER);
                        }
                        break;
                    case 27:
                        // No type-specific setup beyond the common fields.
                        if (this.footSpikedTemplate == null) {
                            this.footSpikedTemplate = new Player(true);
                            this.footSpikedTemplate.loadFromResource("/" + this.readString());
                            this.footSpikedTemplate.setHealth(this.readInt());
                            this.footSpikedTemplate.variant = this.readByte();
                            this.readByte();
                            this.footSpikedTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.footSpikedTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.footSpikedTemplate, ENTITY_FOOT_SPIKED);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.footSpikedTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_FOOT_SPIKED);
                        }
                        break;
                    case 28:
                        // No type-specific setup beyond the common fields.
                        if (this.turnBackTemplate == null) {
                            this.turnBackTemplate = new Player(true);
                            this.turnBackTemplate.loadFromResource("/" + this.readString());
                            this.turnBackTemplate.setHealth(this.readInt());
                            this.turnBackTemplate.variant = this.readByte();
                            this.readByte();
                            this.turnBackTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.turnBackTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.turnBackTemplate, ENTITY_TURN_BACK);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.turnBackTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_TURN_BACK);
                        }
                        break;
                    case 29:
                        // No type-specific setup beyond the common fields.
                        if (this.brainStaticTemplate == null) {
                            this.brainStaticTemplate = new Player(true);
                            this.brainStaticTemplate.loadFromResource("/" + this.readString());
                            this.brainStaticTemplate.setHealth(this.readInt());
                            this.brainStaticTemplate.variant = this.readByte();
                            this.readByte();
                            this.brainStaticTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.brainStaticTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.brainStaticTemplate, ENTITY_BRAIN_STATIC);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.brainStaticTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_BRAIN_STATIC);
                        }
                        break;
                    case 36:
                        // The state is grabDir itself, so the spawn's type byte picks the starting
                        // state directly; spin comes from the spawn's flag byte.
                        if (this.alienBlastTemplate == null) {
                            this.alienBlastTemplate = new Player(true);
                            this.alienBlastTemplate.loadFromResource("/" + this.readString());
                            this.alienBlastTemplate.setHealth(this.readInt());
                            this.alienBlastTemplate.variant = this.readByte();
                            this.readByte();
                            this.alienBlastTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienBlastTemplate.grabDir = this.spawnType[incomingVal];
                            // Example: a spawn type byte of 1 calls setState(1). Unlike types 2
                            // and 21, there is no mapping from grabDir to a different state
                            // number.
                            this.alienBlastTemplate.setState(this.alienBlastTemplate.grabDir);
                            this.alienBlastTemplate.spin = this.spawnFlag[incomingVal];
                            canvas.addEntity(this.alienBlastTemplate, ENTITY_ALIEN_BLAST);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienBlastTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            nBot.setState(nBot.grabDir);
                            nBot.spin = this.spawnFlag[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_BLAST);
                        }
                        break;
                    case 39:
                        // Same steps as type 36: state equals grabDir and spin comes from the
                        // spawn's flag byte.
                        if (this.metalCrusherVerticalTemplate == null) {
                            this.metalCrusherVerticalTemplate = new Player(true);
                            this.metalCrusherVerticalTemplate.loadFromResource("/" + this.readString());
                            this.metalCrusherVerticalTemplate.setHealth(this.readInt());
                            this.metalCrusherVerticalTemplate.variant = this.readByte();
                            this.readByte();
                            this.metalCrusherVerticalTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.metalCrusherVerticalTemplate.grabDir = this.spawnType[incomingVal];
                            this.metalCrusherVerticalTemplate.setState(this.metalCrusherVerticalTemplate.grabDir);
                            this.metalCrusherVerticalTemplate.spin = this.spawnFlag[incomingVal];
                            canvas.addEntity(this.metalCrusherVerticalTemplate, ENTITY_METAL_CRUSHER_VERTICAL);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.metalCrusherVerticalTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            nBot.setState(nBot.grabDir);
                            nBot.spin = this.spawnFlag[incomingVal];
                            canvas.addEntity(nBot, ENTITY_METAL_CRUSHER_VERTICAL);
                        }
                        break;
                    case 40:
                        // Only spin is added to the common fields; no state is set.
                        if (this.spikeballShortTemplate == null) {
                            this.spikeballShortTemplate = new Player(true);
                            this.spikeballShortTemplate.loadFromResource("/" + this.readString());
                            this.spikeballShortTemplate.setHealth(this.readInt());
                            this.spikeballShortTemplate.variant = this.readByte();
                            this.readByte();
                            this.spikeballShortTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.spikeballShortTemplate.grabDir = this.spawnType[incomingVal];
                            this.spikeballShortTemplate.spin = this.spawnFlag[incomingVal];
                            canvas.addEntity(this.spikeballShortTemplate, ENTITY_SPIKEBALL_SHORT);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.spikeballShortTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            nBot.spin = this.spawnFlag[incomingVal];
                            canvas.addEntity(nBot, ENTITY_SPIKEBALL_SHORT);
                        }
                        break;
                    case 41:
                        // No type-specific setup beyond the common fields; the same holds for
                        // types 42 to 59 below.
                        if (this.robotGenericTemplate == null) {
                            this.robotGenericTemplate = new Player(true);
                            this.robotGenericTemplate.loadFromResource("/" + this.readString());
                            this.robotGenericTemplate.setHealth(this.readInt());
                            this.robotGenericTemplate.variant = this.readByte();
                            this.readByte();
                            this.robotGenericTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.robotGenericTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.robotGenericTemplate, ENTITY_ROBOT_GENERIC);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.robotGenericTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ROBOT_GENERIC);
                        }
                        break;
                    case 42:
                        // No type-specific setup beyond the common fields.
                        if (this.brainChaserTemplate == null) {
                            this.brainChaserTemplate = new Player(true);
                            this.brainChaserTemplate.loadFromResource("/" + this.readString());
                            this.brainChaserTemplate.setHealth(this.readInt());
                            this.brainChaserTemplate.variant = this.readByte();
                            this.readByte();
                            this.brainChaserTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.brainChaserTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.brainChaserTemplate, ENTITY_BRAIN_CHASER);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.brainChaserTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_BRAIN_CHASER);
                        }
                        break;
                    case 43:
                        // No type-specific setup beyond the common fields.
                        if (this.brainGreenTemplate == null) {
                            this.brainGreenTemplate = new Player(true);
                            this.brainGreenTemplate.loadFromResource("/" + this.readString());
                            this.brainGreenTemplate.setHealth(this.readInt());
                            this.brainGreenTemplate.variant = this.readByte();
                            this.readByte();
                            this.brainGreenTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.brainGreenTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.brainGreenTemplate, ENTITY_BRAIN_GREEN);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.brainGreenTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_BRAIN_GREEN);
                        }
                        break;
                    case 44:
                        // No type-specific setup beyond the common fields.
                        if (this.brainIdleTemplate == null) {
                            this.brainIdleTemplate = new Player(true);
                            this.brainIdleTemplate.loadFromResource("/" + this.readString());
                            this.brainIdleTemplate.setHealth(this.readInt());
                            this.brainIdleTemplate.variant = this.readByte();
                            this.readByte();
                            this.brainIdleTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.brainIdleTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.brainIdleTemplate, ENTITY_BRAIN_IDLE);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.brainIdleTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_BRAIN_IDLE);
                        }
                        break;
                    case 45:
                        // No type-specific setup beyond the common fields.
                        if (this.alienUtilityTemplate == null) {
                            this.alienUtilityTemplate = new Player(true);
                            this.alienUtilityTemplate.loadFromResource("/" + this.readString());
                            this.alienUtilityTemplate.setHealth(this.readInt());
                            this.alienUtilityTemplate.variant = this.readByte();
                            this.readByte();
                            this.alienUtilityTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienUtilityTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienUtilityTemplate, ENTITY_ALIEN_UTILITY);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienUtilityTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_UTILITY);
                        }
                        break;
                    case 46:
                        // No type-specific setup beyond the common fields.
                        if (this.blueAlienDTemplate == null) {
                            this.blueAlienDTemplate = new Player(true);
                            this.blueAlienDTemplate.loadFromResource("/" + this.readString());
                            this.blueAlienDTemplate.setHealth(this.readInt());
                            this.blueAlienDTemplate.variant = this.readByte();
                            this.readByte();
                            this.blueAlienDTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.blueAlienDTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.blueAlienDTemplate, ENTITY_BLUE_ALIEN_D);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.blueAlienDTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_BLUE_ALIEN_D);
                        }
                        break;
                    case 47:
                        // No type-specific setup beyond the common fields.
                        if (this.grassAlienTemplate == null) {
                            this.grassAlienTemplate = new Player(true);
                            this.grassAlienTemplate.loadFromResource("/" + this.readString());
                            this.grassAlienTemplate.setHealth(this.readInt());
                            this.grassAlienTemplate.variant = this.readByte();
                            this.readByte();
                            this.grassAlienTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.grassAlienTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.grassAlienTemplate, ENTITY_GRASS_ALIEN);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.grassAlienTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_GRASS_ALIEN);
                        }
                        break;
                    case 48:
                        // No type-specific setup beyond the common fields; unlike type 26, neither
                        // home nor hide() is set.
                        if (this.grasshopper2Template == null) {
                            this.grasshopper2Template = new Player(true);
                            this.grasshopper2Template.loadFromResource("/" + this.readString());
                            this.grasshopper2Template.setHealth(this.readInt());
                            this.grasshopper2Template.variant = this.readByte();
                            this.readByte();
                            this.grasshopper2Template.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.grasshopper2Template.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.grasshopper2Template, ENTITY_GRASSHOPPER_2);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.grasshopper2Template);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_GRASSHOPPER_2);
                        }
                        break;
                    case 49:
                        // No type-specific setup beyond the common fields.
                        if (this.robotTrackerTemplate == null) {
                            this.robotTrackerTemplate = new Player(true);
                            this.robotTrackerTemplate.loadFromResource("/" + this.readString());
                            this.robotTrackerTemplate.setHealth(this.readInt());
                            this.robotTrackerTemplate.variant = this.readByte();
                            this.readByte();
                            this.robotTrackerTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.robotTrackerTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.robotTrackerTemplate, ENTITY_ROBOT_TRACKER);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.robotTrackerTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ROBOT_TRACKER);
                        }
                        break;
                    case 50:
                        // No type-specific setup beyond the common fields.
                        if (this.alienGroundBasicTemplate == null) {
                            this.alienGroundBasicTemplate = new Player(true);
                            this.alienGroundBasicTemplate.loadFromResource("/" + this.readString());
                            this.alienGroundBasicTemplate.setHealth(this.readInt());
                            this.alienGroundBasicTemplate.variant = this.readByte();
                            this.readByte();
                            this.alienGroundBasicTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienGroundBasicTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienGroundBasicTemplate, ENTITY_ALIEN_GROUND_BASIC);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienGroundBasicTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_GROUND_BASIC);
                        }
                        break;
                    case 51:
                        // No type-specific setup beyond the common fields.
                        if (this.alienGroundBasic2Template == null) {
                            this.alienGroundBasic2Template = new Player(true);
                            this.alienGroundBasic2Template.loadFromResource("/" + this.readString());
                            this.alienGroundBasic2Template.setHealth(this.readInt());
                            this.alienGroundBasic2Template.variant = this.readByte();
                            this.readByte();
                            this.alienGroundBasic2Template.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienGroundBasic2Template.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienGroundBasic2Template, ENTITY_ALIEN_GROUND_BASIC_2);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienGroundBasic2Template);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_GROUND_BASIC_2);
                        }
                        break;
                    case 52:
                        // No type-specific setup beyond the common fields.
                        if (this.alienGreenLargeTemplate == null) {
                            this.alienGreenLargeTemplate = new Player(true);
                            this.alienGreenLargeTemplate.loadFromResource("/" + this.readString());
                            this.alienGreenLargeTemplate.setHealth(this.readInt());
                            this.alienGreenLargeTemplate.variant = this.readByte();
                            this.readByte();
                            this.alienGreenLargeTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienGreenLargeTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienGreenLargeTemplate, ENTITY_ALIEN_GREEN_LARGE);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienGreenLargeTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_GREEN_LARGE);
                        }
                        break;
                    case 53:
                        // No type-specific setup beyond the common fields.
                        if (this.alienPurpleTemplate == null) {
                            this.alienPurpleTemplate = new Player(true);
                            this.alienPurpleTemplate.loadFromResource("/" + this.readString());
                            this.alienPurpleTemplate.setHealth(this.readInt());
                            this.alienPurpleTemplate.variant = this.readByte();
                            this.readByte();
                            this.alienPurpleTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienPurpleTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienPurpleTemplate, ENTITY_ALIEN_PURPLE);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienPurpleTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_PURPLE);
                        }
                        break;
                    case 54:
                        // No type-specific setup beyond the common fields.
                        if (this.alienOrangeTemplate == null) {
                            this.alienOrangeTemplate = new Player(true);
                            this.alienOrangeTemplate.loadFromResource("/" + this.readString());
                            this.alienOrangeTemplate.setHealth(this.readInt());
                            this.alienOrangeTemplate.variant = this.readByte();
                            this.readByte();
                            this.alienOrangeTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienOrangeTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienOrangeTemplate, ENTITY_ALIEN_ORANGE);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienOrangeTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_ORANGE);
                        }
                        break;
                    case 55:
                        // No type-specific setup beyond the common fields.
                        if (this.alienOrange2Template == null) {
                            this.alienOrange2Template = new Player(true);
                            this.alienOrange2Template.loadFromResource("/" + this.readString());
                            this.alienOrange2Template.setHealth(this.readInt());
                            this.alienOrange2Template.variant = this.readByte();
                            this.readByte();
                            this.alienOrange2Template.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienOrange2Template.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienOrange2Template, ENTITY_ALIEN_ORANGE_2);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienOrange2Template);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_ORANGE_2);
                        }
                        break;
                    case 56:
                        // No type-specific setup beyond the common fields.
                        if (this.beetleBlueTemplate == null) {
                            this.beetleBlueTemplate = new Player(true);
                            this.beetleBlueTemplate.loadFromResource("/" + this.readString());
                            this.beetleBlueTemplate.setHealth(this.readInt());
                            this.beetleBlueTemplate.variant = this.readByte();
                            this.readByte();
                            this.beetleBlueTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.beetleBlueTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.beetleBlueTemplate, ENTITY_BEETLE_BLUE);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.beetleBlueTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_BEETLE_BLUE);
                        }
                        break;
                    case 57:
                        // No type-specific setup beyond the common fields.
                        if (this.alienPurple2Template == null) {
                            this.alienPurple2Template = new Player(true);
                            this.alienPurple2Template.loadFromResource("/" + this.readString());
                            this.alienPurple2Template.setHealth(this.readInt());
                            this.alienPurple2Template.variant = this.readByte();
                            this.readByte();
                            this.alienPurple2Template.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienPurple2Template.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienPurple2Template, ENTITY_ALIEN_PURPLE_2);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienPurple2Template);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_PURPLE_2);
                        }
                        break;
                    case 58:
                        // No type-specific setup beyond the common fields.
                        if (this.alienPurple3Template == null) {
                            this.alienPurple3Template = new Player(true);
                            this.alienPurple3Template.loadFromResource("/" + this.readString());
                            this.alienPurple3Template.setHealth(this.readInt());
                            this.alienPurple3Template.variant = this.readByte();
                            this.readByte();
                            this.alienPurple3Template.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienPurple3Template.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienPurple3Template, ENTITY_ALIEN_PURPLE_3);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienPurple3Template);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_PURPLE_3);
                        }
                        break;
                    case 59:
                        // No type-specific setup beyond the common fields.
                        if (this.alienGreenProjectileTemplate == null) {
                            this.alienGreenProjectileTemplate = new Player(true);
                            this.alienGreenProjectileTemplate.loadFromResource("/" + this.readString());
                            this.alienGreenProjectileTemplate.setHealth(this.readInt());
                            this.alienGreenProjectileTemplate.variant = this.readByte();
                            this.readByte();
                            this.alienGreenProjectileTemplate.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            this.alienGreenProjectileTemplate.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(this.alienGreenProjectileTemplate, ENTITY_ALIEN_GREEN_PROJECTILE);
                        } else {
                            Player nBot = new Player(true);
                            nBot.copyFrom(this.alienGreenProjectileTemplate);
                            this.readString();
                            nBot.setHealth(this.readInt());
                            nBot.variant = this.readByte();
                            this.readByte();
                            nBot.setPosition(this.spawnPoints[incomingVal][0], this.spawnPoints[incomingVal][1]);
                            nBot.grabDir = this.spawnType[incomingVal];
                            canvas.addEntity(nBot, ENTITY_ALIEN_GREEN_PROJECTILE);
                        }
                        break;
                }
                // Also reached for a type with no case, in which case nothing is added to the
                // canvas.
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Reads a table of named records followed by their bytes. Each entry gives a key, an offset
     * and a size; the offsets are used as positions inside dataBlock, which holds the bytes after
     * the table, and the sizes only add up to its length. Example: entries of sizes 40 and 60 with
     * offsets 0 and 40 make a 100-byte block, and the second record starts at dataBlock[40].
     */
    public final boolean loadIndex(String fileName) throws Exception {
        DataInputStream dataStream = new DataInputStream(this.openResource(fileName));
        int totalBytes = 0;
        // A signed byte; a count above 127 reads negative and the loop runs zero times.
        byte entryCount = dataStream.readByte();
        for (int i = 0; i < entryCount; i++) {
            String key = dataStream.readUTF();
            int offset = dataStream.readInt();
            int size = dataStream.readInt();
            // The sum is the block length; nothing checks that offsets and sizes line up with each
            // other.
            totalBytes += size;
            // A repeated key replaces the earlier offset, and entries from an earlier call stay in
            // the table.
            this.entryIndex.put(key, new Integer(offset));
        }
        // Replaces any earlier block; one bulk read fills it from the rest of the stream.
        this.dataBlock = new byte[totalBytes];
        dataStream.read(this.dataBlock);
        dataStream.close();
        // Always true; failures throw instead.
        return true;
    }

    /**
     * Cursor helpers: each reads at readPos and advances it. Reading past the end of dataBlock
     * throws ArrayIndexOutOfBoundsException, which spawnEntity catches.
     */
    private final byte readByte() {
        return this.dataBlock[this.readPos++];
    }

    /**
     * Big-endian. The high byte is not masked, so its sign carries into the result: bytes 0xFF
     * 0x38 give -256 | 56 = -200, while the low byte is masked to 0 to 255. Java evaluates the two
     * reads left to right, so the high byte is read first.
     */
    private final short readShort() {
        return (short)((this.dataBlock[this.readPos++] << 8) | (this.dataBlock[this.readPos++] & 0xFF));
    }

    /**
     * Big-endian with every byte masked: bytes 00 00 01 2C give 300.
     */
    private final int readInt() {
        return (this.dataBlock[this.readPos++] & 0xFF) << 24 | (this.dataBlock[this.readPos++] & 0xFF) << 16 | (this.dataBlock[this.readPos++] & 0xFF) << 8 | (this.dataBlock[this.readPos++] & 0xFF);
    }

    /**
     * Reads a short length, moves the cursor past that many bytes, then builds the String from the
     * span just skipped. Decodes with the platform's default charset, unlike
     * DataInputStream.readUTF used for the map file. A negative length moves readPos backwards and
     * makes the String constructor throw.
     */
    private final String readString() {
        short length = this.readShort();
        this.readPos += length;
        return new String(this.dataBlock, this.readPos - length, length);
    }

    /**
     * Caches by full path for the lifetime of this object. Image.createImage throws when the
     * resource is missing or cannot be decoded, and nothing is cached then, so a later call tries
     * again.
     */
    private Image loadImage(String path) throws Exception {
        Image image = (Image) this.imageCache.get(path);
        if (image == null) {
            image = Image.createImage(path);
            this.imageCache.put(path, image);
        }
        return image;
    }

    /**
     * Resolved by the class's resource lookup; getResourceAsStream returns null when the resource
     * is absent, which makes the first read in loadMap or loadIndex throw.
     */
    private InputStream openResource(String resourcePath) {
        return this.getClass().getResourceAsStream(resourcePath);
    }
}
