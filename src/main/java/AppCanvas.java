/*
 * Runs the game on one frame thread: start sets the shared Graphics and launches run, which about
 * every 60 ms copies the keys pressed since the last frame into keyStates and then updates and
 * draws the menu, a stage or the ranking screen, as screenState picks, before flushing. Key events
 * arrive on another thread. pressedKeys is swapped under the class lock, so each press is seen for
 * one frame, while heldKeys stays set until release. Maps, player, entity list and counters are
 * static fields that other classes and cleanup reach directly.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game canvas (240x320, full screen). Runs the frame loop on its own thread; screenState
 * picks what a frame updates and draws: the menu, a stage, or the ranking screen.
 */
public final class AppCanvas extends GameCanvas implements Runnable {

    /**
     * The run loop dispatches these screenState values; 0 sends a frame to playFrame.
     */
    private static final int PLAY = 0;
    // The page RankingScreen.close() returns to; the game opens on it.
    static final int MENU = 6;
    /**
     * Set by the menu and by game over; run then hands each frame to RankingScreen.paint.
     */
    private static final int RANKING = 7;
    /**
     * Store name passed to RankingScreen with the game id and host properties.
     */
    private static final String RECORD_STORE = "ranking";

    /**
     * Both fields get the canvas Graphics in start; the static drawRegion draws through graphics,
     * so it must not run before start.
     */
    public static Graphics screenGraphics;
    public static Graphics graphics;
    /**
     * One bit a key for one frame: bit n for number key n, 0x1000 left soft, 0x2000 right soft;
     * the d-pad sets the bits of the number keys it stands for.
     */
    public static int keyStates = 0;
    /**
     * Bits of keys pressed since the last frame; the key thread writes them and run reads and
     * clears them, both under the class lock.
     */
    private static int pressedKeys = 0;
    /**
     * Bits of keys currently down: set on press, cleared on release, and read each frame in
     * playFrame.
     */
    private static int heldKeys = 0;
    public static int screenState = MENU;
    public static MapLoader map;
    public static MapLoader backMap;
    public static Node firstNode;
    public static Player player;
    /**
     * startStage sets all three: stage to 1 and the others to 0.
     */
    public static int stage, bankX, scrollSteps;
    // 跳跃速度表: 上升从最后一项往下取, 下落从 0 往上取; 每帧不超过一格的高度
    public static int[] jumpSpeeds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 11, 12};
    /**
     * Four counters; score() adds them all.
     */
    public static int[] stompCounts = new int[4];
    /**
     * While true, playFrame draws the box stored by showMessage, and a fire press (bit 0x20)
     * clears it.
     */
    public static boolean showingMessage = false;
    private static int messageX, messageY, messageWidth, messageHeight;
    private static String messageText;
    public int[][] markerPositions = new int[128][2];
    /**
     * The thread run belongs to; clearing or replacing it ends the old loop after its current
     * frame.
     */
    private static Thread loop;
    /**
     * 0 or 1, the highlighted menu item.
     */
    private int menuIndex = 0;
    // MIDP transforms for 0/90/180/270 degrees, plain and mirrored
    private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    /**
     * Indexed by quarter turns like TURNS, for mirrored images.
     */
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    public AppCanvas() {
        // false keeps key events coming to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
    }

    public final void start() {
        // Rank-Direct must be exactly "true"; a missing property gives false.
        IntegralClient.directMode = "true".equals(GameMidlet.instance.getAppProperty("Rank-Direct"));
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        // Set before the thread starts, because every frame draws through graphics.
        screenGraphics = graphics = getGraphics();
        loop = new Thread(this);
        loop.start();
    }

    /**
     * Does not wait: the loop ends when its current frame finishes.
     */
    public final void pause() {
        loop = null;
    }

    /**
     * Stops the loop and the network client and drops the maps and entities.
     */
    public static void cleanup() {
        // Clears loop before joining so run's check fails, then waits up to 1 s so the last frame
        // is not using the map when it is unloaded.
        Thread running = loop;
        loop = null;
        if (running != null) {
            try {
                running.join(1000L);
            } catch (InterruptedException e) {
            }
        }
        if (RankingScreen.network != null) {
            RankingScreen.network.running = false;
        }
        RankingScreen.network = null;
        if (map != null) {
            map.unload();
        }
        map = null;
        backMap = null;
        firstNode = null;
        player = null;
    }

    public final void run() {
        while (loop == Thread.currentThread()) {
            long begin = System.currentTimeMillis();
            // Copy and clear in one locked step, so a press arriving between the two is not lost.
            synchronized (AppCanvas.class) {
                keyStates = pressedKeys;
                pressedKeys = 0;
            }
            // playFrame sets the clip again before drawing, but the menu and ranking screen rely
            // on this reset.
            graphics.setClip(0, 0, 240, 320);
            if (screenState == MENU) {
                menuFrame();
            } else if (screenState == PLAY) {
                playFrame();
            } else if (screenState == RANKING) {
                RankingScreen.paint(graphics);
            }
            flushGraphics();
            // Pads each frame to 60 ms but sleeps at least 10 ms: a 45 ms frame sleeps 15 ms, a 55
            // ms frame sleeps 10 ms.
            long rest = 60L - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 10L ? rest : 10L);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (AppCanvas.class) {
            // Only pressedKeys needs the lock; heldKeys is not cleared by the frame thread.
            pressedKeys |= bit;
        }
        heldKeys |= bit;
    }

    protected final void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    /**
     * Maps a key code to one bit; '7' gives 1 << 7 = 0x80, and a key with no mapping gives 0,
     * which changes nothing.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0');
        }
        if (keyCode == -6) {
            return 0x1000;
        }
        if (keyCode == -7) {
            return 0x2000;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 2;
            case LEFT:
                return 1 << 4;
            case FIRE:
                return 1 << 5;
            case RIGHT:
                return 1 << 6;
            case DOWN:
                return 1 << 8;
        }
        return 0;
    }

    // 菜单: 开始游戏 / 积分榜
    private void menuFrame() {
        String[] items = {"开始游戏", "积分榜"};
        graphics.setColor(0x77D6E7);
        graphics.fillRect(0, 0, 240, 320);
        for (int i = 0; i < items.length; i++) {
            graphics.setColor(i == menuIndex ? 0x10BDE1 : 0xBFF0FA);
            graphics.fillRect(60, 120 + i * 50, 120, 30);
            graphics.setColor(0x0793B8);
            graphics.drawRect(60, 120 + i * 50, 120, 30);
            graphics.setColor(i == menuIndex ? 0xFFFFFF : 0x005E77);
            graphics.drawString(items[i], 120, 125 + i * 50, Graphics.TOP | Graphics.HCENTER);
        }
        // Checks only one-frame presses, so a held key acts once. Bit 4 (key 2 or UP) wins over
        // bit 0x100 (key 8 or DOWN) if both arrive in one frame. 0x1020 is left soft or key
        // 5/FIRE.
        if ((keyStates & 4) != 0) {
            menuIndex = 0;
        } else if ((keyStates & 0x100) != 0) {
            menuIndex = 1;
        } else if ((keyStates & 0x1020) != 0) {
            if (menuIndex == 0) {
                startStage();
            } else {
                RankingScreen.reload(GameMidlet.instance.getAppProperty("Game-Id"), RECORD_STORE,
                        GameMidlet.instance.getAppProperty("Rank-Host"));
                screenState = RANKING;
            }
        }
    }

    // 从头开始一关: 地图, 实体, 计数和生命都重新设定
    private void startStage() {
        // Cleared first so entities from an earlier game do not stay in the list.
        firstNode = null;
        stompCounts = new int[4];
        showingMessage = false;
        stage = 1;
        bankX = 0;
        scrollSteps = 0;
        try {
            map = new MapLoader();
            map.canvas = this;
            map.loadIndex("/stage1.idx");
            map.loadMap("/stage1.map");
            map.activateSpawns();
            player = new Player(true);
            player.loadFromResource("/player.ani");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        player.setHealth(3);
        player.setPosition(MapLoader.spawnX, MapLoader.spawnY);
        // Puts the spawn 40 px from the left edge, clamped to the map: spawnX 100 on a 960-wide
        // map gives 60. A map narrower than the screen gives 0.
        map.cameraX = Math.max(0, Math.min(MapLoader.spawnX - 40, map.mapWidth - 240));
        // Starts at the bottom of the map: a height of 480 gives 160, and any height up to 320
        // gives 0.
        map.cameraY = Math.max(0, map.mapHeight - 320);
        player.updateCamera(map.cameraX, map.cameraY);
        screenState = PLAY;
    }

    private void playFrame() {
        Player p = player;
        // Held keys are ORed in, so movement and jumping continue while a key stays down.
        int keys = keyStates | heldKeys;
        boolean left = (keys & 0x10) != 0;
        boolean right = (keys & 0x40) != 0;
        if (showingMessage && (keyStates & 0x20) != 0) {
            showingMessage = false;
        }
        if (left) {
            // facing is 2 for left and 3 for right, and the jump state below is facing + 4.
            p.facing = 2;
        } else if (right) {
            p.facing = 3;
        }
        // Because held keys count, holding UP jumps again as soon as the player lands.
        if (!p.airborne && (keys & 4) != 0) {
            // 起跳: 从速度表最后一项开始上升
            p.jumpIndex = jumpSpeeds.length - 1;
            p.airborne = true;
            p.holding = false;
            p.setState(p.facing + 4);
        }
        if (p.airborne && p.airPhase == -1) {
            // Rising until jumpIndex reaches 0, where the jump turns into a fall.
            if (left) {
                p.jumpLeft();
            } else if (right) {
                p.jumpRight();
            } else {
                p.stepJump();
            }
        } else {
            if (left) {
                p.startLeftMove();
            } else if (right) {
                p.startRightMove();
            } else if (!p.airborne) {
                p.velocityX = 0;
                p.setState(p.facing);
            }
            // Falling speed grows with airPhase and stays at the last table value: phases 0, 1, 2
            // give 1, 2, 3 px, and phase 12 and later give 12 px.
            if (p.airborne) {
                p.velocityY = jumpSpeeds[Math.min(p.airPhase, jumpSpeeds.length - 1)];
                p.airPhase++;
            } else {
                p.velocityY = 0;
            }
        }
        // Key 8 or DOWN: in the air it calls beginDescent, on the ground dropOff.
        if ((keyStates & 0x100) != 0) {
            if (p.airborne) {
                p.beginDescent();
            } else {
                p.dropOff();
            }
        }
        // The position update below reads velocityX and velocityY after these calls, so whatever
        // they leave in those fields is this frame's step.
        p.checkCollisions(p.velocityX, p.velocityY, 0);
        p.updateBodyBox();
        p.stopAtWideWall(p.velocityX);
        p.stepBrace(p.velocityY);
        p.snapToWall(p.posY, p.velocityX, p.velocityY);
        p.moveBy(p.velocityX, p.velocityY, p.facing - 1, 0);
        p.applyVelocity();
        p.setPosition(p.posX + p.velocityX, p.posY + p.velocityY);
        p.updateCamera(map.cameraX, map.cameraY);
        for (Node node = firstNode; node != null; node = node.next) {
            node.sprite.updateCamera(map.cameraX, map.cameraY);
        }

        // Drawn back to front: background fill, back map, map, entities, player, then the HUD and
        // any message on top.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xBFF0FA);
        graphics.fillRect(0, 0, 240, 320);
        if (backMap != null) {
            backMap.drawLayers(graphics, 0, 0);
        }
        map.drawLayers(graphics, 0, 0);
        for (Node node = firstNode; node != null; node = node.next) {
            node.sprite.drawFrame();
        }
        p.drawFrame();
        graphics.setColor(0x005E77);
        graphics.drawString("生命 " + p.health + "  分数 " + score(), 4, 4, Graphics.TOP | Graphics.LEFT);
        if (showingMessage) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(messageX, messageY, messageWidth, messageHeight);
            graphics.setColor(0x57C0D8);
            graphics.drawRect(messageX, messageY, messageWidth, messageHeight);
            graphics.setColor(0x005E77);
            graphics.drawString(messageText, messageX + 4, messageY + 4, Graphics.TOP | Graphics.LEFT);
        }
        // The stage fields stay as they are until the menu starts a new stage.
        if (p.health <= 0) {
            // 游戏结束: 上传分数
            RankingScreen.open(score(), GameMidlet.instance.getAppProperty("Game-Id"), RECORD_STORE,
                    GameMidlet.instance.getAppProperty("Rank-Host"));
            screenState = RANKING;
        }
    }

    // 分数: 踩中的数目
    private static int score() {
        int total = 0;
        for (int i = 0; i < stompCounts.length; i++) {
            total += stompCounts[i];
        }
        return total;
    }

    /**
     * Only stores the box and text; they are drawn while showingMessage is true.
     */
    public static void showMessage(int x, int y, int width, int height, String text) {
        messageX = x;
        messageY = y;
        messageWidth = width;
        messageHeight = height;
        messageText = text;
    }

    /**
     * Draws through the Graphics it is given rather than the static one, untransformed and
     * anchored at its top-left corner.
     */
    public final void drawTile(Graphics g, Image image, int sx, int sy, int width, int height, int x, int y) {
        g.drawRegion(image, sx, sy, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rotations 90/180/270 and the flips 0x2000 (horizontal) and 0x4000 (vertical), alone or
     * summed, become MIDP transforms; MIDP codes 0 to 7 pass through.
     */
    public static void drawRegion(Image image, int sx, int sy, int width, int height, int x, int y, int transform) {
        // Examples: 0x2000 + 90 gives mirror and turn 90, so MIRRORED[1]. 0x4000 + 90 gives mirror
        // and turn 270, so MIRRORED[3]. 0x6000 cancels the mirror and adds 180, so TURNS[2].
        if (transform > 7) {
            boolean mirror = (transform & 0x2000) != 0;
            int turn = transform & 0x1FFF;
            if ((transform & 0x4000) != 0) {
                mirror = !mirror;
                turn += 180;
            }
            transform = (mirror ? MIRRORED : TURNS)[turn / 90 % 4];
        }
        graphics.drawRegion(image, sx, sy, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Pushes onto the head, so the list runs newest first and the newest entity is drawn first,
     * under the older ones.
     */
    public final void addEntity(Player sprite, byte type) {
        Node node = new Node();
        node.sprite = sprite;
        node.type = type;
        node.next = firstNode;
        firstNode = node;
    }
}
