/*
 * Runs a small tile-map role-playing game and a turn-based fight screen on a 128 × 128 full-screen
 * canvas, using a thread of its own. The constructor builds an off-screen buffer, three script
 * decoders and five image banks, then starts the thread. That thread runs loadStartup and then
 * hands control to the midlet's mainLoop. Each game loop draws into the off-screen buffer and
 * calls nextFrame, which repaints, waits for the paint and blocks while paused; paint and key
 * events are forwarded into eventScript. Map, unit, fight, player and script-variable state sits
 * in static fields that every method shares, and saveGame and loadGame keep most of it in one
 * record of a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The class is a Runnable so that run executes the game on gameThread, while the UI thread
 * delivers paint and key callbacks. Both threads touch the static key flags, which the game loops
 * read and clear.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * The owning midlet. showNotify and hideNotify pass visibility changes to its startApp and
     * pauseApp, and runGame hands control to its mainLoop.
     */
    private BJGame midlet = null;
    private volatile Thread gameThread = null;

    /**
     * Set by resume and cleared by pause, both synchronized. waitResume polls it every 100 ms, so
     * a paused game thread sleeps inside nextFrame.
     */
    private boolean resumed = false;
    /**
     * Seeded from the clock in the constructor, so random walks and enemy choices differ on every
     * run. randomByte is the only reader.
     */
    private static Random rand;

    /**
     * Frame delay in ms that most loops pass to nextFrame.
     */
    private static int waitms = 40;
    /**
     * The screen is 128 pixels square, and VIEW_COLS by VIEW_ROWS tiles of 16 pixels fill it
     * exactly (8 × 16 = 128).
     */
    public static int SW = 128;
    public static int SH = 128;
    public static int VIEW_COLS = 8;
    public static int VIEW_ROWS = 8;
    /**
     * While the view can still scroll in the direction of a move, the player is held at view
     * column HOLD_COL and view row HOLD_ROW.
     */
    public static int HOLD_COL = 4;
    public static int HOLD_ROW = 4;
    /**
     * pauseMenu writes the color of each label row here just before passing it to setColor.
     */
    public static int COLOR = 0;
    public static int COLOR1 = 16777215;

    /**
     * The input flags. readKey and handleGameAction set them from a key press, and each game loop
     * clears a flag once it acts on it, so one press is acted on once unless a loop also checks
     * key_lock for repeats.
     */
    public static boolean upK = false;
    public static boolean downK = false;
    public static boolean leftK = false;
    public static boolean rightK = false;
    public static boolean selk = false;
    public static boolean leftsoftk = false;
    public static boolean rightsoftk = false;
    public StringBuffer gameLog = new StringBuffer("map:");
    /**
     * Holds the first 19 bytes of bank 0's data, copied in loadStartup. decodeBytes writes up to f
     * of them back over the head of a buffer.
     */
    private static byte[] head = new byte[19];
    /**
     * Row [item][0] holds the name listed in the item menu, and row [item][1] the description
     * shown in the bar at its top. Both are filled by setItemName.
     */
    public String[][] itemText = new String[10][2];
    public static int[][] overData = new int[10][3];
    public static int[][] cutTab = new int[20][5];
    public static int[][] stageData = new int[11][5];
    /**
     * Labels for title choices 0..3, drawn by drawTitleMenu under the arrows, so all four entries
     * must be set before titleMenu runs.
     */
    public static String[] resultNames = new String[10];
    /**
     * The 256 script variables. compareValue tests them, titleMenu and checkBattleEnd write
     * results into them, loadIcon takes xorKey from values[100], and saveGame stores each one as a
     * 16-bit pair.
     */
    public static int[] values = new int[256];
    /**
     * Current stage number. loadLevel reads entry (level - 1) * 3 of bank 4, so level 1 maps to
     * the first stage entry.
     */
    public static byte level = 0;
    /**
     * The 12-bit color of the fade overlay, placed in the low bits of each 4444 pixel. 0 leaves
     * all color bits clear, and 4095 sets them all.
     */
    private short shadeColor = 0;
    /**
     * drawShade draws nothing while this is 0. fadeIn and fadeOut set it to 1 only while they run.
     */
    private byte shadeLevel = 0;
    private DirectGraphics dg;
    private Image offScreen;
    private Graphics offScreenGC;
    public Graphics screenGC = null;
    public int keyCode;
    public int gameAction;
    /**
     * -1 means a wait is in progress: waitKey and waitMs loop until readKey (which sets 1) or
     * clearKeys (which sets 0) changes it. Walking and help scrolling act only while it is 1,
     * which is how a held direction key keeps repeating.
     */
    private int key_lock = -1;
    /**
     * Tracks one press against one release. A press sets 1. keyRepeatStep moves 1 to 2 when a loop
     * acts on the key. keyReleaseStep then clears key_lock on 2, or records 3 on 1. Example: a tap
     * released before any loop acted leaves 3, and the next keyRepeatStep clears key_lock, so the
     * tap still gives exactly one step.
     */
    private int keyRepeat = 0;
    private int offTick = 0;
    /**
     * Set from values[100] in loadIcon; decodeBytes XORs every byte after the restored header with
     * it.
     */
    private static byte xorKey = 0;
    /**
     * Five banks indexed 0..4. Bank 0 supplies the main script data and its records, 1 unit
     * sprites, 2 fighter images, 3 screens and panels, and 4 the per-level map and script data.
     */
    public static ImageBank[] bankList = new ImageBank[5];
    /**
     * Runs the main program and each level's script; the constructor gives it the largest buffer
     * (6144). walkMap and newGame keep calling next while it returns 5.
     */
    public static SoundDecoder gameScript;
    /**
     * Loaded from bank 3 item 0 in loadStartup and stepped until it returns nonzero.
     */
    public static SoundDecoder startupScript;
    /**
     * Loaded from bank 3 item 11. paint, keyPressed and keyReleased step it with 0, 1 and 2.
     */
    public static SoundDecoder eventScript;
    /**
     * Holds the current title or menu image only while a title screen shows; it is set back to
     * null and the collector is asked to run afterwards.
     */
    private static Image cache;
    private static Image icon;
    private static Image mapImg;
    private static Image[] charImg;
    private static Image infoImg;
    private static Image fightBG;
    private static Image[] npcImg;
    private boolean dirMoved = false;
    public static byte scrX = 0;
    public static byte scrY = 0;
    public static short mapW;
    public static short mapH;
    /**
     * Tile layers of at most 24 × 24; readStageData and readMaskData copy mapW bytes into each of
     * the first mapH rows. map_T and map_2D each hold a tile byte: the low 3 bits are the tileset
     * column and bits 3..6 the row.
     */
    public static byte map_T[][] = new byte[24][24];
    public static byte map_2D[][] = new byte[24][24];
    /**
     * Per-cell flags. Bit 128 blocks movement, bits 96 choose the overlay layer (64 under units,
     * 96 above), and bit 16 marks a trigger whose script number is in the low 4 bits.
     */
    public static byte map_M[][] = new byte[24][24];
    /**
     * Highest slot that the last drawUnits found active. updateUnits and facingUnitScript scan
     * only up to it.
     */
    private static int lastUnit = 0;
    /**
     * Scratch arrays for drawUnits' sort. Entries of inactive slots keep -1 in drawOrder, and the
     * draw pass skips them.
     */
    private static byte[] drawOrder = new byte[8];
    private static byte[] drawKey = new byte[8];
    /**
     * 1 marks an active unit. setUnitMode takes it from the high nibble of its mode argument.
     */
    private static byte[] unitOn = new byte[8];
    /**
     * Unit column and row in tiles, per unit slot 0..7. Slot 0 is the player.
     */
    private static byte[] unitCol = new byte[8];
    private static byte[] unitRow = new byte[8];
    /**
     * Sprite width and height in pixels. Width / 16 - 1 gives the extra tiles the unit fills to
     * its right, and any height above 16 lifts the sprite upward.
     */
    private static byte[] unitW = new byte[8];
    private static byte[] unitH = new byte[8];
    /**
     * Direction: 1 down, 2 left, 3 right, 4 up, matching the way codes of stepPlayer and canMove.
     * For units other than the player it is also the sprite column, and updateUnits cycles it as
     * an animation frame.
     */
    private static byte[] unitDir = new byte[8];
    /**
     * Frame count per unit. For the player, unitFrame wraps below it; for other units, unitDir
     * wraps above it.
     */
    private static byte[] unitFrames = new byte[8];
    private static byte[] unitFrame = new byte[8];
    /**
     * Frame counter that updateUnits uses to act on every third frame.
     */
    private static byte[] unitTick = new byte[8];
    /**
     * Script number that gameScript runs when the player faces this unit and presses select; -1
     * means none.
     */
    private static byte[] unitScript = new byte[8];
    /**
     * Index into charImg, 0..15. drawUnits skips a unit whose value is negative.
     */
    private static byte[] unitImg = new byte[8];
    /**
     * Behavior read by updateUnits: 1 moves randomly, 2 cycles animation frames, and any other
     * value leaves the unit still.
     */
    private static byte[] unitMode = new byte[8];
    /**
     * 1 until the first fight's timing tutorial has been shown. saveGame stores it in byte 4.
     */
    private static byte tutorialPending = 1;
    /**
     * Set by fight to pick enemy stats; battle 0 also turns on the tutorial and the miss messages
     * in playerAttack.
     */
    private static int currentBattle = -1;
    /**
     * Four fight slots. Slots 0 and 1 are enemies (countAlive(0) counts them to decide a win), 2
     * is the hero, and 3 fights on the hero's side.
     */
    private static byte[] fighterOn = new byte[4];
    private static byte[] fighterState = new byte[4];
    private static byte[] fighterTick = new byte[4];
    private static byte[] fighterImg = new byte[4];
    /**
     * Only index 2 is used, holding the hero's chosen command: 0 attack, 1 rest, 2 items, 3
     * escape.
     */
    private static byte[] fighterCmd = new byte[4];
    /**
     * fight sets the enemies' HP. Damage lowers it at the end of each attack animation, and a slot
     * reaching 0 is removed after blinking.
     */
    private static int[] fighterHp = new int[4];
    private static int[] fighterAtk = new int[4];
    private static int[] fighterValue = new int[4];
    /**
     * Pixel top-left of each 48 × 48 fighter at rest, also used as the anchor for damage text and
     * HP bars.
     */
    private static final byte[][] fighterHome = {{32, 0}, {0, 16}, {92, 32}, {64, 48}};
    /**
     * Per-frame step in y and in x when the slot in the first index runs at the slot in the second.
     */
    private static final byte[][] runStepY = {{0, 0, 4, 5}, {0, 0, 2, 4}, {-5, -2, 0, 0}, {-5, -3, 0, 0}};
    private static final byte[][] runStepX = {{0, 0, 7, 2}, {0, 0, 10, 6}, {-6, -10, 0, 0}, {-2, -6, 0, 0}};
    /**
     * Pixels moved per frame while knocked back: enemy slots drift up-left and the hero's side
     * down-right. For slot 2, playEnemyAttack moves only x.
     */
    private static final int[] knockback = {-2, -2, 2, 2};
    private static final byte[] monsS = {10, 5, 15};
    /**
     * Power cost per command; only attack costs anything (10).
     */
    private static final byte[] commandCost = {10, 0, 0, 0};
    private static final byte[][] upFI = {{-1, 4, 1, -1}, {3, 3, 1, 2}, {3, 3, 1, 1}, {-1, 4, 1, 1}, {-1, 3, 1, -1}, {-1, 3, 1, -1}, {6, 6, 1, -1}, {-1, 5, 1, 1}, {3, 3, 1, 1}, {-1, 5, 1, 1}, {3, 3, 1, 2}, {-1, 5, 1, -1}};
    /**
     * 0 or 1, used as the index into maxLife.
     */
    private static byte rank = 0;
    /**
     * life is capped at 120 by useItem and power at 100; both are bytes and are shown in the
     * status bar.
     */
    private static byte life = 60;
    private static byte power = 100;
    private static byte attack = 20;
    /**
     * Maximum life for each value of rank.
     */
    private static byte[] maxLife = {60, 120};
    /**
     * Counts of five items. useItem restores life with items 0..2 (10, 20, 30) and power with
     * items 3..4 (10, 20).
     */
    private static byte[] itemCount = new byte[5];
    public int nccc = 0;
    public int fgh = 0;
    public int ifI = -1;
    public String sgh = null;
    public String[] sgh1 = null;
    public int fh2 = 0;
    public String sgh2 = null;
    /**
     * One row of 4444 pixels, SW wide, filled by fillShadeRow and drawn once for every row of the
     * shaded area.
     */
    private static short[] shadeRow = null;
    public static int btN = 0;
    public static String[] nameList = new String[10];

    public GameCanvas(BJGame midlet) {
        gameThread = null;
        this.midlet = midlet;
        // Published as a static field so other classes can reach this canvas.
        BJGame.canvas = this;
        rand = new Random();
        rand.setSeed(System.currentTimeMillis());
        // Every frame is drawn into this fixed SW × SH image and copied to the screen by
        // flushOffScreen.
        this.offScreen = Image.createImage(SW, SH);
        this.offScreenGC = this.offScreen.getGraphics();
        this.offScreenGC.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        shadeRow = new short[SW];
        this.shadeLevel = 0;
        gameScript = new SoundDecoder(2, 6144);
        startupScript = new SoundDecoder(2, 300);
        eventScript = new SoundDecoder(2, 64);
        // One bank per index 0..4; bankList must be filled before loadStartup reads bank 0.
        for (int i = 0; i < 5; i++) {
            bankList[i] = new ImageBank(i);
        }
        // The game thread blocks in nextFrame until resume is called.
        resumed = false;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final void run() {
        // loadStartup loads bank 0 and both startup decoders, so it has to finish before mainLoop
        // starts using them.
        loadStartup();
        runGame();
    }

    /**
     * Only stores the screen Graphics, which flushOffScreen and drawShade draw through. The rest
     * of the frame is left to eventScript.step(0).
     */
    protected void paint(Graphics g) {
        this.screenGC = g;
        eventScript.step(0);
    }

    /**
     * Keeps the raw key code for readKey. Key handling itself goes through eventScript.step(1).
     */
    public void keyPressed(int i) {
        this.keyCode = i;
        eventScript.step(1);
    }

    /**
     * Releases go through eventScript as well, as step 2.
     */
    public void keyReleased(int i) {
        eventScript.step(2);
    }

    /**
     * Lets nextFrame return. While the flag is false, every frame wait blocks.
     */
    public synchronized void resume() {
        this.resumed = true;
    }

    public synchronized void pause() {
        this.resumed = false;
    }

    /**
     * Turns the raw keyCode into a MIDP game action for handleGameAction.
     */
    public void readGameAction() {
        this.gameAction = getGameAction(this.keyCode);
    }

    /**
     * Shifting left then logically right clears the sign bit, so the remainder lies in 0..a-1.
     * Example: nextInt -7 becomes 2147483641, and % 3 gives 1. a must not exceed 128, or the byte
     * cast could turn the result negative.
     */
    public static byte randomByte(int a) {
        return (byte) ((rand.nextInt() << 1 >>> 1) % a);
    }

    /**
     * Setting key_lock to 0 also ends a waitKey or waitMs in progress and stops any held direction
     * key from repeating until the next press.
     */
    public void clearKeys() {
        this.key_lock = 0;
        rightK = false;
        leftK = false;
        downK = false;
        upK = false;
        selk = false;
        rightsoftk = false;
        leftsoftk = false;
    }

    /**
     * Called by a loop just before it acts on a held key. 1 becomes 2, meaning the press has been
     * used. 3, meaning the key was already released, clears key_lock so this step is the last one.
     */
    public void keyRepeatStep() {
        if (this.keyRepeat == 1) {
            this.keyRepeat = 2;
        } else if (this.keyRepeat == 3) {
            this.key_lock = 0;
        }
    }

    /**
     * Sets the flag of the MIDP game action. Any other action sets no flag.
     */
    public void handleGameAction() {
        switch (this.gameAction) {
            case UP:
                upK = true;
                this.keyRepeat = 1;
                return;
            case LEFT:
                leftK = true;
                this.keyRepeat = 1;
                return;
            case RIGHT:
                rightK = true;
                this.keyRepeat = 1;
                return;
            case DOWN:
                downK = true;
                this.keyRepeat = 1;
                return;
            case FIRE:
                selk = true;
                this.keyRepeat = 1;
                return;
            default:
                return;
        }
    }

    /**
     * Draws through screenGC, which only paint sets, so it only works during a paint or after at
     * least one.
     */
    public void flushOffScreen() {
        this.screenGC.drawImage(this.offScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Restarts the midlet's work when the canvas becomes visible again; hideNotify below pauses
     * it.
     */
    protected void showNotify() {
        this.midlet.startApp();
    }

    protected void hideNotify() {
        this.midlet.pauseApp();
    }

    // Fills the shade line with a 4444 pixel: alpha in the top nibble, color below.
    public void fillShadeRow(int color, int alpha) {
        for (int x = 0; x < SW; x++) {
            // Example: alpha 8 and color 0 give 0x8000, a half-transparent pixel with every color
            // bit clear.
            shadeRow[x] = (short) ((alpha << 12) + (color & 4095));
        }
    }

    /**
     * Draws onto the real screen, not the off-screen buffer, so it belongs in the paint path after
     * flushOffScreen.
     */
    public void drawShade(int x, int y, int w, int h) {
        if (this.shadeLevel == 0) {
            return;
        }
        this.dg = DirectUtils.getDirectGraphics(this.screenGC);
        for (int row = 0; row < h; row++) {
            // The same row buffer is blitted once per row with transparency on, in 4444 format and
            // with no flip or rotation.
            this.dg.drawPixels(shadeRow, true, 0, w, x, y + row, w, 1, 0, 4444);
        }
    }

    /**
     * Draws the text at four 1-pixel offsets in the outline color, then in color on top, which
     * gives a 1-pixel outline.
     */
    public void drawOutlinedString(String s, int x, int y, int color, int outline) {
        this.offScreenGC.setColor(outline);
        this.offScreenGC.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.setColor(color);
        this.offScreenGC.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads the resource one byte at a time until -1, closes both streams and returns the bytes.
     * It returns null when an IOException occurs.
     */
    public byte[] readBytes(String name) {
        try {
            int ch = 0;
            InputStream input = getClass().getResourceAsStream(name);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            while ((ch = input.read()) != -1) {
                bao.write(ch);
            }
            byte[] buf = bao.toByteArray();
            input.close();
            input = null;
            bao.close();
            bao = null;
            return buf;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * One frame: repaint, wait for the repaint, wait while paused, then sleep for ms milliseconds.
     */
    public void nextFrame(int ms) {
        this.repaint();
        this.serviceRepaints();
        waitResume(ms);
    }

    public void showOffScreen() {
        flushOffScreen();
    }

    /**
     * Called on key release. 2 (the press was used) clears key_lock at once. 1 (not yet used)
     * becomes 3, so the next keyRepeatStep still gives one action.
     */
    public void keyReleaseStep() {
        if (this.keyRepeat == 2) {
            this.key_lock = 0;
        } else if (this.keyRepeat == 1) {
            this.keyRepeat = 3;
        }
    }

    /**
     * Clears every flag first, so only the newest key is ever set. Key code -6 sets leftsoftk, -7
     * sets rightsoftk, and any other code goes through the game action mapping.
     */
    public void readKey() {
        this.key_lock = 1;
        rightK = false;
        leftK = false;
        downK = false;
        upK = false;
        selk = false;
        rightsoftk = false;
        leftsoftk = false;
        if (this.keyCode == -6) {
            leftsoftk = true;
            this.keyRepeat = 1;
            return;
        }
        if (this.keyCode == -7) {
            rightsoftk = true;
            this.keyRepeat = 1;
            return;
        }
        readGameAction();
        handleGameAction();
    }

    /**
     * Shows text in a box at the bottom of the screen, 10 characters per line and two lines per
     * page, waiting for select, left soft or down before each next page. Text of 160 characters or
     * more, or empty text, shows nothing.
     */
    public void showMsg(int i, String text) {
        int j = text.toCharArray().length;
        int[] pos = new int[16];
        // pos holds the start offset of each line. Unused entries stay at j, and a line with no
        // entry after it ends at j too, so the last line ends at the end of the text.
        int h = 10;
        pos[0] = 0;
        pos[1] = j;
        pos[2] = j;
        pos[3] = j;
        pos[4] = j;
        pos[5] = j;
        pos[6] = j;
        pos[7] = j;
        pos[8] = j;
        pos[9] = j;
        pos[10] = j;
        pos[11] = j;
        pos[12] = j;
        pos[13] = j;
        pos[14] = j;
        pos[15] = j;
        if (j == 0) {
            return;
        }
        if (j < h * pos.length) {
            int u = 1;
            // Each time w reaches the next multiple of 10, a new line starts there. Example: 25
            // characters give pos 0, 10, 20, 25, ... and u = 3, so page 1 shows 0..10 and 10..20,
            // and page 2 shows only 20..25.
            for (int w = 0; w < j; w++) {
                if (w >= h * u) {
                    pos[u++] = w;
                }
            }
            // Two lines of text per page.
            for (int v = 0; v < u; v += 2) {
                // Clearing keys at each page stops the press that closed one page from closing the
                // next.
                clearKeys();
                int c = 50;
                int e = 0;
                boolean f = false;
                while (!f) {
                    // A 50-pixel box across the bottom of the screen. e bobs the arrow by 0 or 2
                    // pixels on alternate frames.
                    drawFrame(0, SH - c, SW, c);
                    this.offScreenGC.setColor(102, 51, 0);
                    this.offScreenGC.drawSubstring(text, pos[v], pos[v + 1] - pos[v], 4, SH - c + 4, Graphics.TOP | Graphics.LEFT);
                    if (pos[v + 1] < j) {
                        this.offScreenGC.drawSubstring(text, pos[v + 1], (v + 2 < u ? pos[v + 2] : j) - pos[v + 1], 4, SH - c + 4 + 18, Graphics.TOP | Graphics.LEFT);
                    }
                    drawArrow(60, SH - c + 40 + e, 1, 16711680);
                    e += 2;
                    if (e >= 4) {
                        e = 0;
                    }
                    nextFrame(waitms);
                    if (selk || leftsoftk || downK) {
                        downK = false;
                        leftsoftk = false;
                        selk = false;
                        f = true;
                    }
                }
            }
        }
    }

    /**
     * Shows the text on a 14-pixel bar at the top, then blocks in waitKey until a key arrives.
     */
    public void showError(String text) {
        this.offScreenGC.setColor(0, 255, 0);
        this.offScreenGC.fillRect(0, 0, SW, 14);
        this.offScreenGC.setColor(255, 255, 255);
        this.offScreenGC.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        nextFrame(waitms);
        waitKey();
    }

    /**
     * 0 clears to black; any other value clears to white.
     */
    public void clearScreen(int i) {
        if (i == 0) {
            this.offScreenGC.setColor(0);
        } else {
            this.offScreenGC.setColor(16777215);
        }
        this.offScreenGC.fillRect(0, 0, SW, SH);
    }

    public void shadeScreen() {
        drawShade(0, 0, SW, SH);
    }

    /**
     * Type 6 only draws bank 3 image 6 at (i, j) and returns. Any other type shows a splash: bank
     * 3 image 2, a fade in, and a wait of about 1000 counted ms. A key press there returns at
     * once; otherwise a second splash (images 7 and 4) is faded in and waits again.
     */
    public void showTitle(int type, int i, int j) {
        if (type == 6) {
            shadeColor = 4095;
            cache = bankList[3].loadImage(type);
            this.offScreenGC.drawImage(cache, i, j, Graphics.TOP | Graphics.LEFT);
            cache = null;
            System.gc();
            return;
        }
        shadeColor = 4095;
        cache = bankList[3].loadImage(2);
        this.offScreenGC.drawImage(cache, 6, 20, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.setColor(14680064);
        this.offScreenGC.drawString("按任意键进入", 30, 110, Graphics.TOP | Graphics.LEFT);
        fadeIn(0);
        if (waitMs(1000L) == 0) {
            return;
        }
        fadeOut(0);
        clearScreen(1);
        cache = bankList[3].loadImage(7);
        this.offScreenGC.drawImage(cache, 0, 0, Graphics.TOP | Graphics.LEFT);
        cache = bankList[3].loadImage(4);
        this.offScreenGC.drawImage(cache, 6, 50, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.setColor(14680064);
        this.offScreenGC.drawString("按任意键进入", 30, 110, Graphics.TOP | Graphics.LEFT);
        fadeIn(0);
        waitMs(2000L);
    }

    /**
     * Draws a 6-row arrow one line at a time. Types 0 and 1 point up and down (rows widening from
     * 1 to 7 pixels, or narrowing); types 2 and 3 point left and right using columns. Any other
     * type draws nothing.
     */
    public void drawArrow(int x1, int y1, int type, int color) {
        this.offScreenGC.setColor(color);
        if (type == 0) {
            int[] yp = {3, 3, 2, 1, 1, 0};
            int[] xl = {1, 1, 3, 5, 5, 7};
            for (int i = yp.length - 1; i >= 0; i--) {
                this.offScreenGC.drawLine(x1 + yp[i], y1 + i, x1 + xl[i] + yp[i], y1 + i);
            }
        } else if (type == 1) {
            int[] xp = {0, 1, 1, 2, 3, 3};
            int[] yl = {7, 5, 5, 3, 1, 1};
            for (int i = yl.length - 1; i >= 0; i--) {
                this.offScreenGC.drawLine(x1 + xp[i], y1 + i, x1 + xp[i] + yl[i], y1 + i);
            }
        } else if (type == 2) {
            int[] yp = {3, 3, 2, 1, 1, 0};
            int[] xl = {1, 1, 3, 5, 5, 7};
            for (int i = 0; i < yp.length; i++) {
                this.offScreenGC.drawLine(x1 + i, y1 + yp[i], x1 + i, y1 + yp[i] + xl[i]);
            }
        } else if (type == 3) {
            int[] xp = {0, 1, 1, 2, 3, 3};
            int[] yl = {7, 5, 5, 3, 1, 1};
            for (int i = 0; i < xp.length; i++) {
                this.offScreenGC.drawLine(x1 + i, y1 + xp[i], x1 + i, y1 + xp[i] + yl[i]);
            }
        }
    }

    /**
     * Needs cache to hold the menu image loaded by titleMenu. bob is the offset that pushes the
     * arrows outward.
     */
    public void drawTitleMenu(int i, int j, int a, int b, int bob, int choice) {
        this.offScreenGC.setColor(107, 41, 24);
        this.offScreenGC.fillRect(0, 0, SW, SH);
        this.offScreenGC.drawImage(cache, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawArrow(i - bob, j, 2, 15376670);
        drawArrow(a + bob, b, 3, 15376670);
        drawOutlinedString(resultNames[choice], 42, 108, 16777215, 10489872);
    }

    /**
     * Choices wrap through 0..3 with left/up and right/down. Choice 2 opens help and stays in the
     * menu. Choices 0, 1 and 3 are written to values[i] and leave. If values[101] is -1 or less
     * afterwards, values[i] is forced to 3.
     */
    public void titleMenu(int i) {
        cache = bankList[3].loadImage(5);
        int bob = 0;
        int choice = 0;
        int a = 28;
        int b = 111;
        int x = 98;
        int y = 111;
        shadeColor = 0;
        fadeOut(0);
        drawTitleMenu(a, b, x, y, bob, choice);
        fadeIn(0);
        boolean f = false;
        while (!f) {
            drawTitleMenu(a, b, x, y, bob, choice);
            nextFrame(waitms);
            bob += 2;
            if (bob >= 4) {
                bob = 0;
            }
            if (leftK || upK) {
                upK = false;
                leftK = false;
                choice--;
                if (choice < 0) {
                    choice = 3;
                }
            } else if (rightK || downK) {
                downK = false;
                rightK = false;
                choice++;
                if (choice >= 4) {
                    choice = 0;
                }
            } else if (selk || leftsoftk) {
                leftsoftk = false;
                selk = false;
                if (choice == 2) {
                    showHelp();
                } else if (choice == 0 || choice == 1 || choice == 3) {
                    values[i] = choice;
                    f = true;
                }
            }
        }
        shadeColor = 0;
        // Choice 3 fades out through a full-color overlay (4095); the others fade through 0.
        if (choice == 3) {
            shadeColor = 4095;
        }
        fadeOut(0);
        if (values[101] <= -1) {
            values[i] = 3;
        }
        // The menu image is released before returning to free memory.
        cache = null;
        System.gc();
    }

    /**
     * Shows six help lines starting at offset top, so at least six lines must exist. The right
     * soft key leaves.
     */
    public void showHelp() {
        this.offScreenGC.setColor(0, 0, 0);
        this.offScreenGC.fillRect(0, 0, SW, SH);
        int top = 0;
        boolean done = false;
        while (!done) {
            this.offScreenGC.setColor(0, 0, 0);
            this.offScreenGC.fillRect(0, 0, SW, SH);
            this.offScreenGC.setColor(14680064);
            this.offScreenGC.drawString("游戏帮助", 40, 2, Graphics.TOP | Graphics.LEFT);
            this.offScreenGC.drawString("返回", 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
            for (int k = 0; k < 6; k++) {
                int o = k + top;
                // Offsets 0, 10, 23, 34 and 35 of the help list are drawn in a different color
                // from the other lines.
                if (o == 0 || o == 10 || o == 23 || o == 34 || o == 35) {
                    this.offScreenGC.setColor(14737408);
                } else {
                    this.offScreenGC.setColor(12632256);
                }
                this.offScreenGC.drawString(GameText.helpLines[k + top], 4, k * 16 + 18, Graphics.TOP | Graphics.LEFT);
            }
            int color = 12632256;
            if (top > 0) {
                color = 16711680;
            }
            drawArrow(51, 118, 0, color);
            color = 12632256;
            // The down arrow is drawn in the active color only while more lines lie below; top
            // stays within 0..helpLines.length - 6.
            if (top < GameText.helpLines.length - 6) {
                color = 16711680;
            }
            drawArrow(68, 118, 1, color);
            nextFrame(waitms);
            if (rightsoftk) {
                rightsoftk = false;
                done = true;
            }
            // Scrolling uses key_lock, so holding up or down keeps scrolling one line per frame
            // until release.
            if (upK && this.key_lock == 1) {
                keyRepeatStep();
                if (top > 0) {
                    top--;
                }
            } else if (downK && this.key_lock == 1) {
                keyRepeatStep();
                if (top < GameText.helpLines.length - 6) {
                    top++;
                }
            }
        }
    }

    /**
     * Allocates fresh sprite caches, deactivates all eight unit slots including the player,
     * re-arms the tutorial, clears the battle number and resets the player's stats.
     */
    public void resetWorld() {
        loadMapImages();
        for (int i = 0; i < 8; i++) {
            unitOn[i] = 0;
            unitScript[i] = -1;
            unitImg[i] = -1;
            unitTick[i] = 0;
            unitFrame[i] = 0;
        }
        lastUnit = 0;
        tutorialPending = 1;
        currentBattle = -1;
        resetStats();
    }

    /**
     * Sets life from maxLife[0], full power, attack 20, and one each of items 0, 1 and 4.
     */
    public void resetStats() {
        rank = 0;
        life = maxLife[rank];
        power = 100;
        attack = 20;
        for (int i = 0; i < 5; i++) {
            itemCount[i] = 0;
        }
        itemCount[0] = 1;
        itemCount[1] = 1;
        itemCount[4] = 1;
    }

    /**
     * All 256 script variables start at 0, then the main program starts at script slot 1.
     */
    public void newGame() {
        for (int i = 0; i < 256; i++) {
            values[i] = 0;
        }
        // Run the script until it stops asking to continue.
        for (int j = runMainProgram(1); j == 5; j = gameScript.next()) {
        }
    }

    /**
     * Returns 1 when the step is taken and 0 when canMove refuses it. Direction and animation
     * frame change even when the step is refused, so pushing into a wall turns the player and
     * animates in place.
     */
    public int stepPlayer(int way) {
        unitDir[0] = (byte) way;
        unitTick[0] = 0;
        unitFrame[0]++;
        if (unitFrame[0] >= unitFrames[0]) {
            unitFrame[0] = 0;
        }
        if (!canMove(0, way)) {
            return 0;
        }
        if (way == 4) {
            // The player alone moves while it is more than HOLD_ROW rows below the view top.
            // Otherwise the view scrolls too, if it can. Example: with HOLD_ROW 4 and the player on
            // view row 4 moving up, scrY drops by one and the player stays on view row 4.
            if (unitRow[0] - scrY > HOLD_ROW) {
                unitRow[0]--;
            } else {
                if (scrY > 0) {
                    scrY--;
                }
                unitRow[0]--;
            }
        } else if (way == 1) {
            // Moving down, the view scrolls only once the player is at or below HOLD_ROW, and
            // stops at mapH - VIEW_ROWS. Example: mapH 20 stops scrY at 12, after which the player
            // moves down the view.
            if (unitRow[0] - scrY < HOLD_ROW) {
                unitRow[0]++;
            } else {
                if (scrY < mapH - VIEW_ROWS) {
                    scrY++;
                }
                unitRow[0]++;
            }
        } else if (way == 2) {
            if (unitCol[0] - scrX > HOLD_COL) {
                unitCol[0]--;
            } else {
                if (scrX > 0) {
                    scrX--;
                }
                unitCol[0]--;
            }
        } else if (way == 3) {
            // The same rule across: scrX stops at mapW - VIEW_COLS, after which the player walks
            // toward the right edge of the view.
            if (unitCol[0] - scrX < HOLD_COL) {
                unitCol[0]++;
            } else {
                if (scrX < mapW - VIEW_COLS) {
                    scrX++;
                }
                unitCol[0]++;
            }
        }
        return 1;
    }

    /**
     * Looks at the one tile in front of the player, following unitDir[0], and returns the script
     * of the first active unit from slot 1 upward whose left or rightmost tile is there. It
     * returns -1 when no unit is found.
     */
    public int facingUnitScript() {
        byte facing = unitDir[0];
        byte col = unitCol[0];
        byte row = unitRow[0];
        int dx = 0;
        int dy = 0;
        if (facing == 4) {
            dy = -1;
        } else if (facing == 1) {
            dy = 1;
        } else if (facing == 2) {
            dx = -1;
        } else if (facing == 3) {
            dx = 1;
        }
        // Relies on lastUnit as set by the last drawUnits.
        for (int unit = 1; unit <= lastUnit; ++unit) {
            if (unitOn[unit] == 0) {
                continue;
            }
            byte otherCol = unitCol[unit];
            byte otherRow = unitRow[unit];
            if (otherCol == (col + dx) && otherRow == (row + dy)) {
                return unitScript[unit];
            }
            // For a unit 32 pixels wide, o is 1, so its second tile to the right also counts as a
            // hit.
            int o = unitW[unit] / 16 - 1;
            if (o > 0 && (otherCol + o) == (col + dx) && otherRow == (row + dy)) {
                return unitScript[unit];
            }
        }
        return -1;
    }

    /**
     * True when the unit can step one tile in direction way. The step must stay inside the map,
     * mask bit 128 must be clear under the unit's first and last tile, and no other active unit
     * may hold those tiles.
     */
    public boolean canMove(int unit, int way) {
        byte col = unitCol[unit];
        byte row = unitRow[unit];
        int dx = 0;
        int dy = 0;
        if (way == 4) {
            if (row <= 0) {
                return false;
            }
            dy = -1;
        } else if (way == 1) {
            if (row >= mapH - 1) {
                return false;
            }
            dy = 1;
        } else if (way == 2) {
            if (col <= 0) {
                return false;
            }
            dx = -1;
        } else if (way == 3) {
            if (col >= mapW - 1) {
                return false;
            }
            dx = 1;
        }
        // The edge checks above guarantee that row + dy and col + dx index inside the map.
        if ((map_M[dy + row][dx + col] & 128) != 0) {
            return false;
        }
        // Units wider than one tile also check their right part, which must stay inside the map.
        int extra = unitW[unit] / 16 - 1;
        if (extra > 0) {
            if (col + extra + dx >= mapW || (map_M[dy + row][col + extra + dx] & 128) != 0) {
                return false;
            }
        }
        // Tests the destination against each other active unit's left tile and, for wide units,
        // their right tile; the moving unit's own right tile is tested too.
        for (int other = 0; other < 8; ++other) {
            if (other == unit) {
                continue;
            }
            if (unitOn[other] == 0) {
                continue;
            }
            byte otherCol = unitCol[other];
            byte otherRow = unitRow[other];
            if (otherCol == (col + dx) && otherRow == (row + dy)) {
                return false;
            }
            int otherExtra = unitW[other] / 16 - 1;
            if (otherExtra > 0) {
                if ((otherCol + otherExtra) == (col + dx) && otherRow == (row + dy)) {
                    return false;
                }
            }
            if (extra > 0) {
                if (otherCol == (col + extra + dx) && otherRow == (row + dy)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Draws active units sorted by row, so units lower on screen overlap the ones above. Also sets
     * lastUnit to the highest active slot.
     */
    public void drawUnits() {
        byte i;
        // Collects active slots with their row as the sort key; lastUnit ends at the highest
        // active slot.
        for (i = 0; i < 8; ++i) {
            drawOrder[i] = -1;
            if (unitOn[i] == 1) {
                drawOrder[i] = i;
                drawKey[i] = unitRow[i];
                lastUnit = i;
            }
        }
        // Sort by row so lower units are drawn last.
        for (i = 0; i < lastUnit; ++i) {
            for (byte next = 0; next < lastUnit - i; ++next) {
                if (drawKey[next] > drawKey[next + 1]) {
                    byte unit = drawOrder[next];
                    byte key = drawKey[next];
                    drawOrder[next] = drawOrder[next + 1];
                    drawKey[next] = drawKey[next + 1];
                    drawOrder[next + 1] = unit;
                    drawKey[next + 1] = key;
                }
            }
        }
        for (i = 0; i <= lastUnit; ++i) {
            byte unit = drawOrder[i];
            if (unit == -1) {
                continue;
            }
            int col = unitCol[unit] - scrX;
            int row = unitRow[unit] - scrY;
            // Column -1 is kept so a wide unit entering from the left still shows; row VIEW_ROWS
            // is kept so a tall sprite standing just below the view can reach into it.
            if (col < -1 || col >= VIEW_COLS) {
                continue;
            }
            if (row < 0 || row >= VIEW_ROWS + 1) {
                continue;
            }
            byte img = unitImg[unit];
            if (img < 0) {
                continue;
            }
            int x = col << 4;
            int y = row << 4;
            byte w = unitW[unit];
            byte h = unitH[unit];
            // Sprites taller than 16 pixels are lifted by the extra height so their bottom rests
            // on the tile. Example: a 32-pixel-high unit on view row 2 is drawn at y 16.
            int rise = h - 16;
            if (charImg[img] == null) {
                continue;
            }
            if (unit == 0) {
                // The player has two frames per direction. Example: direction 3 and frame 1 select
                // column 5.
                drawImageX(charImg[img], x, y - rise, w, h, unitFrame[unit] + (unitDir[unit] - 1) * 2, 0);
            } else {
                drawImageX(charImg[img], x, y - rise, w, h, unitDir[unit] - 1, 0);
            }
        }
    }

    /**
     * Clips to screen cell (i, j) and offsets the tileset so that tile (a, b) lands there.
     * Example: a 2 and b 1 take the source at 32, 16.
     */
    public void drawTile(int i, int j, int a, int b) {
        int x = i << 4;
        int y = j << 4;
        int sx = a << 4;
        int sy = b << 4;
        this.offScreenGC.setClip(x, y, 16, 16);
        this.offScreenGC.drawImage(mapImg, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.setClip(0, 0, SW, SH);
    }

    public void drawOverlayTile(int i, int j, int a, int b) {
        // The tile byte comes from map_2D at map cell (a, b), while (i, j) is the cell on screen.
        byte c = map_2D[b][a];
        drawTile(i, j, c & 7, ((c & 120) >> 3));
    }

    // Layer 0 draws the ground and low overlay tiles, layer 1 the overlay tiles above the units.
    public void drawMapLayer(int layer) {
        if (layer == 0) {
            // Each ground cell is drawn, followed by its overlay where the mask selects the lower
            // overlay layer.
            for (int row = scrY, sy = 0; row < scrY + VIEW_ROWS; row++, sy++) {
                for (int col = scrX, sx = 0; col < scrX + VIEW_COLS; col++, sx++) {
                    byte c = map_T[row][col];
                    drawTile(sx, sy, c & 7, (c & 120) >> 3);
                    if ((map_M[row][col] & 96) == 64) {
                        drawOverlayTile(sx, sy, col, row);
                    }
                }
            }
            return;
        }
        for (int row = scrY, sy = 0; row < scrY + VIEW_ROWS; row++, sy++) {
            for (int col = scrX, sx = 0; col < scrX + VIEW_COLS; col++, sx++) {
                if ((map_M[row][col] & 96) == 96) {
                    drawOverlayTile(sx, sy, col, row);
                }
            }
        }
    }

    /**
     * Order matters: units must fall between the two layers so upper overlay tiles cover them.
     */
    public void drawMap() {
        drawMapLayer(0);
        drawUnits();
        drawMapLayer(1);
    }

    /**
     * Mode 1: every third frame the unit steps left (roll 0), right (roll 1) or stays (roll 2),
     * then switches to mode 2. Mode 2: every third frame it advances its sprite column, and after
     * the last column there is a 1 in 3 chance to go back to mode 1.
     */
    public void updateUnits() {
        for (int unit = 1; unit <= lastUnit; unit++) {
            if (unitOn[unit] == 0) {
                continue;
            }
            switch (unitMode[unit]) {
                case 1:
                    unitTick[unit]++;
                    if (unitTick[unit] >= 3) {
                        unitTick[unit] = 0;
                        unitMode[unit] = 2;
                        byte way = randomByte(3);
                        if (way == 0) {
                            if (canMove(unit, 2)) {
                                unitCol[unit]--;
                            }
                            if (unitCol[unit] <= 0) {
                                unitCol[unit] = 0;
                            }
                        } else if (way == 1) {
                            if (canMove(unit, 3)) {
                                unitCol[unit]++;
                            }
                            // Clamps a unit that reached the right edge so all of its width stays
                            // inside the map; for a 16-pixel unit on a 20-wide map that is column
                            // 19.
                            if (unitCol[unit] >= (mapW - 1)) {
                                unitCol[unit] = (byte) (mapW - (unitW[unit] / 16));
                            }
                        }
                    }
                    break;
                case 2:
                    unitTick[unit]++;
                    if (unitTick[unit] >= 3) {
                        unitTick[unit] = 0;
                        unitDir[unit]++;
                        if (unitDir[unit] > unitFrames[unit]) {
                            unitDir[unit] = 1;
                            if (randomByte(3) == 0) {
                                unitMode[unit] = 1;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Attacker index in the high nibble of pair, target in the low nibble.
    public void playEnemyAttack(int pair, int otherPair, int damage) {
        byte[][] pos = {
                {0, 0},
                {0, 0},
                {0, 0},
                {0, 0}
        };
        int[] rise = {10, 4, -2, -2};
        for (int i = 0; i < 4; i++) {
            if (fighterOn[i] != 0) {
                fighterState[i] = 0;
                fighterTick[i] = 0;
                pos[i][0] = fighterHome[i][0];
                pos[i][1] = fighterHome[i][1];
            }
        }
        // Example: pair 18 (0x12) is slot 1 attacking the hero, and 3 is slot 0 attacking slot 3.
        int attacker = (pair & 240) >> 4;
        int target = pair & 15;
        fighterState[attacker] = 1;
        fighterState[target] = 2;
        fighterState[(otherPair & 240) >> 4] = 1;
        // The exchange lasts 15 frames at waitms each.
        int frame = 0;
        // The status bar keeps showing the hero's chosen command during the animation.
        byte cmd = fighterCmd[2];
        StringBuffer text = new StringBuffer("-");
        text.append(damage);
        boolean done = false;
        while (!done) {
            drawBackground();
            drawFightLayer(0);
            for (int a = 0; a < 4; a++) {
                if (fighterOn[a] == 0) {
                    continue;
                }
                byte img = fighterImg[a];
                // Attacker: runs in (states 1 and 3) until frame 6, holds (8) until frame 8, runs
                // back (9) until frame 12. Target: waits (2) until frame 6, is knocked back under
                // the damage text (4) until frame 9, holds (5) until frame 12, then loses damage
                // from its HP.
                switch (fighterState[a]) {
                    case 0:
                        drawImageX(npcImg[img], fighterHome[a][0], fighterHome[a][1], 48, 48, 0, 0);
                        break;
                    case 1:
                        // runStepX and runStepY give per-frame motion from this slot toward the
                        // target; case 9 subtracts the same steps to come back.
                        pos[a][0] += runStepX[a][target];
                        pos[a][1] += runStepY[a][target];
                        drawImageX(npcImg[img], pos[a][0], pos[a][1], 48, 48, 0, 0);
                        if (frame >= 4) {
                            fighterState[a] = 3;
                        }
                        break;
                    case 2:
                        drawImageX(npcImg[img], pos[a][0], pos[a][1], 48, 48, 0, 0);
                        if (frame == 6) {
                            fighterState[a] = 4;
                        }
                        break;
                    case 3:
                        pos[a][0] += runStepX[a][target];
                        pos[a][1] += runStepY[a][target];
                        drawImageX(npcImg[img], pos[a][0], pos[a][1], 48, 48, 1, 0);
                        if (frame >= 6) {
                            fighterState[a] = 8;
                        }
                        break;
                    case 4:
                        pos[a][0] += knockback[a];
                        if (a != 2) {
                            pos[a][1] += knockback[a];
                        }
                        drawImageX(npcImg[img], pos[a][0], pos[a][1], 48, 48, 0, 0);
                        if (damage > 0) {
                            drawOutlinedString(text.toString(), fighterHome[a][0] + 10, fighterHome[a][1] + rise[a] - 4, 16711680, 16777215);
                            rise[a] = rise[a] - 2;
                        }
                        if (frame >= 9) {
                            fighterState[a] = 5;
                        }
                        break;
                    case 5:
                        drawImageX(npcImg[img], pos[a][0], pos[a][1], 48, 48, 0, 0);
                        if (damage > 0) {
                            drawOutlinedString(text.toString(), fighterHome[a][0] + 10, fighterHome[a][1] + rise[a] - 4, 16711680, 16777215);
                            rise[a] = rise[a] - 2;
                        }
                        if (frame >= 12) {
                            fighterState[a] = 0;
                            fighterHp[a] -= damage;
                            if (fighterHp[a] <= 0) {
                                fighterHp[a] = 0;
                            }
                        }
                        break;
                    case 6:
                        drawImageX(npcImg[img], pos[a][0], pos[a][1], 48, 48, 1, 0);
                        if (frame >= 12) {
                            fighterState[a] = 0;
                        }
                        break;
                    case 7:
                        drawImageX(npcImg[img], pos[a][0], pos[a][1], 48, 48, 1, 0);
                        if (frame >= 6) {
                            fighterState[a] = 4;
                        }
                        break;
                    case 8:
                        drawImageX(npcImg[img], pos[a][0], pos[a][1], 48, 48, 1, 0);
                        if (frame >= 8) {
                            fighterState[a] = 9;
                        }
                        break;
                    case 9:
                        pos[a][0] -= runStepX[a][target];
                        pos[a][1] -= runStepY[a][target];
                        drawImageX(npcImg[img], pos[a][0], pos[a][1], 48, 48, 0, 0);
                        if (frame >= 12) {
                            fighterState[a] = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
            drawFightLayer(1);
            drawStatusBar(cmd);
            nextFrame(waitms);
            frame++;
            if (frame >= 15) {
                done = true;
            }
        }
    }

    /**
     * cell 0..4 highlights that 15-pixel command cell and shows its name. Other values highlight
     * nothing.
     */
    public void drawStatusBar(int cell) {
        this.offScreenGC.setColor(134, 130, 15);
        this.offScreenGC.fillRect(0, SH - 32, SW, 17);
        this.offScreenGC.setColor(213, 207, 43);
        this.offScreenGC.fillRect(0, SH - 15, SW, 15);
        if (cell >= 0 && cell <= 4) {
            this.offScreenGC.setColor(241, 241, 28);
            this.offScreenGC.fillRect(cell * 15, SH - 31, 15, 16);
            this.offScreenGC.drawString(GameText.fightCommands[cell], 78, SH - 29, Graphics.TOP | Graphics.LEFT);
        }
        this.offScreenGC.drawImage(infoImg, 0, SH - 31, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.setColor(0, 0, 0);
        this.offScreenGC.drawString(GameText.statusLabels[0], 2, SH - 14, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.drawString(GameText.statusLabels[1], 65, SH - 14, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.setColor(255, 0, 0);
        this.offScreenGC.drawString(Integer.toString(life), 31 + 1, SH - 12, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.drawString(Integer.toString(power), 31 + 65, SH - 12, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.setColor(100, 100, 100);
        this.offScreenGC.drawRect(0, SH - 32, SW - 1, 31);
        this.offScreenGC.setColor(255, 255, 255);
        this.offScreenGC.drawRect(1, SH - 31, SW - 3, 29);
    }

    /**
     * side 0 counts enemy slots 0 and 1; side 1 counts slots 2 and 3.
     */
    public int countAlive(int side) {
        int i = 0;
        if (fighterOn[2 * side] == 1) {
            i++;
        }
        if (fighterOn[(2 * side) + 1] == 1) {
            i++;
        }
        return i;
    }

    /**
     * Shows "+gain" over the hero, rising 2 pixels a frame for 6 frames.
     */
    public void showHeal(int gain) {
        StringBuffer text = new StringBuffer("+");
        text.append(gain);
        int rise = 0;
        boolean done = false;
        while (!done) {
            drawBackground();
            drawFightLayer(0);
            drawFighters();
            drawFightLayer(1);
            drawStatusBar(3);
            drawOutlinedString(text.toString(), fighterHome[2][0] + 10, fighterHome[2][1] + rise - 4, 16711680, 16777215);
            nextFrame(waitms);
            rise = rise - 2;
            if (rise <= -12) {
                done = true;
            }
        }
    }

    /**
     * Lists only items with a count above 0. sel is a row among them, and itemAt turns it into an
     * item index. Selecting uses the item and shows the gain, returning 1. The right soft key
     * returns 0 with nothing used.
     */
    public int itemMenu() {
        int result = 0;
        int bob = 0;
        int sel = 0;
        boolean done = false;
        while (!done) {
            drawBackground();
            drawFightLayer(0);
            drawFighters();
            drawFightLayer(1);
            drawStatusBar(3);
            drawPanel(2, 2, 80, SH - 36, 6);
            int row = 0;
            for (int i = 0; i < 5; i++) {
                byte count = itemCount[i];
                if (count > 0) {
                    if (row == sel) {
                        this.offScreenGC.setColor(255, 255, 0);
                    } else {
                        this.offScreenGC.setColor(255, 255, 255);
                    }
                    this.offScreenGC.drawString(itemText[i][0], 16, 22 + 14 * row, Graphics.TOP | Graphics.LEFT);
                    this.offScreenGC.drawString(Integer.toString(count), 66, 22 + 14 * row, Graphics.TOP | Graphics.LEFT);
                    row++;
                }
            }
            drawArrow(4 + bob, 24 + sel * 14, 3, 16711680);
            this.offScreenGC.setColor(58, 58, 58);
            this.offScreenGC.fillRect(2, 2, 80, 16);
            this.offScreenGC.setColor(255, 255, 255);
            int item = itemAt(sel);
            this.offScreenGC.drawString(itemText[item][1], 6, 4, Graphics.TOP | Graphics.LEFT);
            nextFrame(waitms);
            bob += 2;
            if (bob >= 4) {
                bob = 0;
            }
            // The number of listed rows is recounted each frame so up and down wrap over exactly
            // the items shown.
            int total = 0;
            for (int i = 0; i < 5; i++) {
                if (itemCount[i] > 0) {
                    total++;
                }
            }
            if (leftsoftk || selk) {
                selk = false;
                leftsoftk = false;
                done = true;
                useItem(item, 1);
                sel = 0;
                result = 1;
            } else if (rightsoftk) {
                rightsoftk = false;
                done = true;
            } else if (upK) {
                upK = false;
                if (--sel < 0) {
                    sel = total - 1;
                }
            } else if (downK) {
                downK = false;
                if (++sel >= total) {
                    sel = 0;
                }
            }
        }
        return result;
    }

    /**
     * Target for an attack when the two enemies are not both present: slot 1 if it is active,
     * otherwise slot 0.
     */
    public int loneEnemy() {
        if (fighterOn[1] == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Enemy 0's damage is halved (integer division) when the hero rested, e.g. 5 becomes 2. With
     * life above 10 and slot 3 present, it strikes slot 3 on rolls 4..9, six chances in ten, which
     * costs the hero no life. With life at 10 or less it always strikes the hero. Enemy 1 always
     * strikes the hero at full damage.
     */
    public void enemyTurn(int i) {
        int dmg = fighterAtk[i];
        if (i == 0) {
            if (fighterCmd[2] == 1) {
                dmg /= 2;
            }
            byte roll = randomByte(10);
            if (life <= 10) {
                playEnemyAttack(2, 2, dmg);
                // life is a byte and can go below zero here; checkBattleEnd clamps it.
                life -= dmg;
            } else if (roll >= 4 && fighterOn[3] == 1) {
                playEnemyAttack(3, 3, dmg);
            } else {
                playEnemyAttack(2, 2, dmg);
                life -= dmg;
            }
        } else if (i == 1) {
            playEnemyAttack(18, 18, dmg);
            life -= dmg;
        }
    }

    /**
     * Takes the command's cost from power and clamps at 0; only attack has a cost.
     */
    public void spendPower(int i) {
        power -= commandCost[i];
        if (power <= 0) {
            power = 0;
        }
    }

    /**
     * Returns 1 and stores 7 in values[i] when life is gone. It returns 2 and stores 8 when no
     * enemy is left, and 0 otherwise. Life is tested first, so a round where both sides fall
     * counts as a loss.
     */
    public int checkBattleEnd(int i) {
        if (life <= 0) {
            life = 0;
            values[i] = 7;
            return 1;
        }
        if (countAlive(0) == 0) {
            values[i] = 8;
            return 2;
        }
        return 0;
    }

    /**
     * Twelve frames in which fighter index is hidden on even frames and drawn on odd ones, while
     * the status bar keeps cell highlighted.
     */
    public void blinkFighter(int cell, int index) {
        int frame = 0;
        boolean done = false;
        while (!done) {
            drawBackground();
            drawFightLayer(0);
            for (int i = 0; i < 4; i++) {
                if ((i != index || frame % 2 != 0) && fighterOn[i] == 1) {
                    byte id = fighterImg[i];
                    drawImageX(npcImg[id], fighterHome[i][0], fighterHome[i][1], 48, 48, 0, 0);
                }
            }
            drawFightLayer(1);
            drawStatusBar(cell);
            nextFrame(waitms);
            ++frame;
            if (frame >= 12) {
                done = true;
            }
        }
    }

    /**
     * Resolves one hero command, then lets each remaining enemy act, and returns 0 to keep
     * fighting or 6, 7 or 8 to end it. Cancelling the target choice, or using an item, returns
     * before power is spent and before the enemies act.
     */
    public int battleRound(int slot) {
        values[slot] = 0;
        switch (fighterCmd[2]) {
            case 0:
                if (countAlive(0) == 2) {
                    if (chooseTarget(0) == 0) {
                        return values[slot];
                    }
                    break;
                }
                playerAttack(loneEnemy());
                break;
            case 1:
                power += 10;
                if (power >= 100) {
                    power = 100;
                }
                break;
            case 2:
                return values[slot];
            case 3:
                values[slot] = 6;
                return values[slot];
            default:
                break;
        }
        // Reached after an attack or a rest: power is charged, the scene holds for 500 ms, and
        // enemies brought to 0 HP blink and are removed.
        spendPower(fighterCmd[2]);
        drawBackground();
        drawFightLayer(0);
        drawFighters();
        drawFightLayer(1);
        drawStatusBar(fighterCmd[2]);
        nextFrame(500);
        for (int i = 0; i < 4; i++) {
            if (i != 2 && fighterOn[i] != 0 && fighterHp[i] <= 0) {
                blinkFighter(fighterCmd[2], i);
                fighterOn[i] = 0;
            }
        }
        if (checkBattleEnd(slot) != 0) {
            return values[slot];
        }
        for (int i = 0; i < 2; i++) {
            if (fighterOn[i] != 0) {
                enemyTurn(i);
                // Only slot 3 is checked here; the hero's losses are tracked in life.
                for (int j = 2; j < 4; j++) {
                    if (j != 2 && fighterOn[j] != 0 && fighterHp[j] <= 0) {
                        blinkFighter(fighterCmd[2], j);
                        fighterOn[j] = 0;
                    }
                }
                if (checkBattleEnd(slot) != 0) {
                    return values[slot];
                }
            }
        }
        return values[slot];
    }

    /**
     * Returns false for every battle, so checkCommand refuses escape with code 4.
     */
    public boolean canEscape(int b) {
        return false;
    }

    // Extra fight layer hook; draws nothing.
    public void drawFightLayer(int i) {
    }

    /**
     * Sets the enemy HP and attack for this battle number, then repeats command choice and a round
     * until the round returns 6 (escape), 7 (loss) or 8 (win). It writes only slots 0 and 1; which
     * slots take part depends on addFighter.
     */
    public byte fight(int battle, int slot) {
        currentBattle = battle;
        switch (currentBattle) {
            case 0:
                fighterHp[1] = 30;
                fighterAtk[1] = 5;
                fighterHp[0] = 30;
                fighterAtk[0] = 5;
                break;
            case 1:
                fighterHp[1] = 32;
                fighterAtk[1] = 6;
                break;
            case 2:
                fighterHp[0] = 32;
                fighterAtk[0] = 6;
                fighterHp[1] = 32;
                fighterAtk[1] = 8;
                break;
            case 3:
                fighterHp[1] = 50;
                fighterAtk[1] = 15;
                break;
            case 4:
                fighterHp[1] = 50;
                fighterAtk[1] = 15;
                break;
            case 5:
                fighterHp[1] = 100;
                fighterAtk[1] = 30;
                break;
            case 6:
                fighterHp[1] = 36;
                fighterAtk[1] = 10;
                break;
            case 7:
                fighterHp[1] = 32;
                fighterAtk[1] = 6;
                fighterHp[0] = 32;
                fighterAtk[0] = 6;
                break;
            case 8:
                fighterHp[1] = 100;
                fighterAtk[1] = 30;
                break;
            case 9:
                fighterHp[1] = 50;
                fighterAtk[1] = 15;
                break;
            case 10:
                fighterHp[1] = 100;
                fighterAtk[1] = 30;
                break;
            case 11:
                fighterHp[1] = 100;
                fighterAtk[1] = 20;
                break;
            case 12:
                fighterHp[1] = 100;
                fighterAtk[1] = 30;
                break;
            case 13:
                fighterHp[1] = 30;
                fighterAtk[1] = 5;
                break;
            default:
                break;
        }
        int result = 0;
        boolean done = false;
        while (!done) {
            chooseCommand(slot);
            switch (battleRound(slot)) {
                case 6:
                    result = 6;
                    done = true;
                    break;
                case 7:
                    result = 7;
                    done = true;
                    break;
                case 8:
                    result = 8;
                    done = true;
                    break;
                default:
                    break;
            }
        }
        return (byte) result;
    }

    public void drawFighters() {
        for (int i = 0; i < 4; i++) {
            if (fighterOn[i] == 1) {
                byte ty = fighterImg[i];
                drawImageX(npcImg[ty], fighterHome[i][0], fighterHome[i][1], 48, 48, 0, 0);
            }
        }
    }

    /**
     * Returns 0 when the command may be used, 1 for too little power (e.g. attack with power 5), 3
     * when no item is owned and 4 when escape is refused.
     */
    public int checkCommand(int cmd) {
        switch (cmd) {
            case 0:
                if (power < commandCost[0]) {
                    return 1;
                }
                break;
            case 1:
                if (power < commandCost[1]) {
                    return 1;
                }
                break;
            case 2: {
                byte owned = 0;
                for (int i = 0; i < 5; i++) {
                    if (itemCount[i] > 0) {
                        owned++;
                    }
                }
                if (owned == 0) {
                    return 3;
                }
                break;
            }
            case 3:
                if (!canEscape(currentBattle)) {
                    return 4;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Each enemy-side bar is 2 pixels wide and hp / 2 tall, rising from the bottom of the 48-pixel
     * sprite. Example: HP 30 gives a 15-pixel bar from y + 32 to y + 47. The hero has no bar.
     */
    public void drawHpBars() {
        for (int i = 0; i < 4; i++) {
            if (i != 2 && fighterOn[i] == 1) {
                this.offScreenGC.setColor(16711680);
                this.offScreenGC.fillRect(fighterHome[i][0] + 6, fighterHome[i][1] + 47 - (fighterHp[i] >> 1), 2, fighterHp[i] >> 1);
            }
        }
    }

    public void drawBackground() {
        this.offScreenGC.drawImage(fightBG, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Left and right wrap over commands 0..3, and a refused command shows its reason for 10
     * frames. Choosing items opens the item menu but keeps this loop running, so the turn moves on
     * only once a command other than items is picked.
     */
    public int chooseCommand(int slot) {
        clearKeys();
        String text = null;
        int shown = 0;
        int bob = 0;
        byte cmd = 0;
        int timer = 0;
        boolean done = false;
        while (!done) {
            drawBackground();
            drawFightLayer(0);
            drawFighters();
            drawHpBars();
            drawFightLayer(1);
            drawStatusBar(cmd);
            if (text != null && shown == 1) {
                drawOutlinedString(text, 0, SH - 45, 16777215, 10489872);
            }
            drawArrow(15 * cmd + 4, SH - 36 + bob, 1, 16711680);
            nextFrame(waitms);
            if (shown == 1 && ++timer >= 10) {
                text = null;
                shown = 0;
            }
            if (leftK) {
                leftK = false;
                cmd--;
                if (cmd < 0) {
                    cmd = 3;
                }
            } else if (rightK) {
                rightK = false;
                cmd++;
                if (cmd > 3) {
                    cmd = 0;
                }
            } else if (selk || leftsoftk) {
                leftsoftk = false;
                selk = false;
                switch (checkCommand(cmd)) {
                    case 0:
                        fighterCmd[2] = cmd;
                        if (cmd == 2) {
                            itemMenu();
                        } else {
                            done = true;
                        }
                        break;
                    case 1:
                        text = "内力不足";
                        shown = 1;
                        timer = 0;
                        break;
                    case 3:
                        text = "没有任何物品";
                        shown = 1;
                        timer = 0;
                        break;
                    case 4:
                        text = "此时不可逃跑";
                        shown = 1;
                        timer = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        return 0;
    }

    /**
     * The selection starts on slot 1 and toggles between 0 and 1. The arrow appears only over an
     * active slot. Select attacks the chosen slot when a is 0; the right soft key returns 0 so the
     * caller can drop the command.
     */
    public int chooseTarget(int a) {
        int bob = 0;
        byte sel = 1;
        boolean done = false;
        while (!done) {
            drawBackground();
            drawFightLayer(0);
            drawFighters();
            drawHpBars();
            drawFightLayer(1);
            if (a == 0) {
                drawStatusBar(0);
            } else if (a == 1) {
                drawStatusBar(2);
            }
            if (fighterOn[sel] == 1) {
                drawArrow(fighterHome[sel][0] + 12, fighterHome[sel][1] + bob, 1, 16711680);
            }
            nextFrame(waitms);
            bob = bob + 2;
            if (bob >= 4) {
                bob = 0;
            }
            if (selk) {
                selk = false;
                if (a == 0) {
                    playerAttack(sel);
                }
                done = true;
            } else if (rightsoftk) {
                rightsoftk = false;
                return 0;
            } else if (leftK || upK) {
                leftK = false;
                upK = false;
                sel--;
                if (sel < 0) {
                    sel = 1;
                }
            } else if (rightK || downK) {
                rightK = false;
                downK = false;
                sel++;
                if (sel > 1) {
                    sel = 0;
                }
            }
        }
        return 1;
    }

    // The hero (fighter 2) runs at the target; the attack lands only if the key is pressed in time.
    public void playerAttack(int target) {
        byte[][] pos = {
                {0, 0},
                {0, 0},
                {0, 0},
                {0, 0}
        };
        int[] rise = {10, 4, -2, -2};
        for (int i = 0; i < 4; i++) {
            if (fighterOn[i] != 0) {
                fighterState[i] = 0;
                fighterTick[i] = 0;
                pos[i][0] = fighterHome[i][0];
                pos[i][1] = fighterHome[i][1];
            }
        }
        // The hero advances for 6 frames. A press counted at frame 5 hits. Earlier presses set
        // miss to 1. With no press, miss becomes 2 and the target dodges.
        fighterState[2] = 1;
        // The target waits in state 2. A hit moves it to state 4 (knocked back 1 pixel up-left per
        // frame for 3 frames, then 3 frames at rest). A late press sends it to state 6 instead, a
        // 4-frame dodge.
        fighterState[target] = 2;
        byte cmd = fighterCmd[2];
        int frame = 0;
        byte damage = attack;
        StringBuffer text = new StringBuffer("-");
        int miss = 0;
        boolean done = false;
        while (!done) {
            drawBackground();
            drawFightLayer(0);
            for (int f = 0; f < 4; f++) {
                if (fighterOn[f] == 0) {
                    continue;
                }
                byte img = fighterImg[f];
                // Hero after a press: state 3 for 2 frames, state 8 for 2, then state 9 walks back
                // for 4 frames, and the end of state 9 ends the loop.
                switch (fighterState[f]) {
                    case 0:
                        drawImageX(npcImg[img], fighterHome[f][0], fighterHome[f][1], 48, 48, 0, 0);
                        break;
                    case 1:
                        pos[f][0] += runStepX[f][target];
                        pos[f][1] += runStepY[f][target];
                        drawImageX(npcImg[img], pos[f][0], pos[f][1], 48, 48, 0, 0);
                        fighterTick[f]++;
                        // Six frames in state 1 with no press counts as too late.
                        if (fighterTick[f] >= 6) {
                            miss = 2;
                            fighterTick[f] = 0;
                            fighterState[f] = 9;
                            fighterState[target] = 6;
                            fighterTick[target] = 0;
                        }
                        break;
                    case 2:
                        drawImageX(npcImg[img], pos[f][0], pos[f][1], 48, 48, 0, 0);
                        break;
                    case 3:
                        pos[f][0] += runStepX[f][target];
                        pos[f][1] += runStepY[f][target];
                        drawImageX(npcImg[img], pos[f][0], pos[f][1], 48, 48, 1, 0);
                        fighterTick[f]++;
                        if (fighterTick[f] >= 2) {
                            fighterTick[f] = 0;
                            fighterState[f] = 8;
                            if (miss == 0) {
                                fighterState[target] = 4;
                                fighterTick[target] = 0;
                            }
                        }
                        break;
                    case 4:
                        pos[f][0]--;
                        pos[f][1]--;
                        drawImageX(npcImg[img], pos[f][0], pos[f][1], 48, 48, 0, 0);
                        if (damage > 0) {
                            drawOutlinedString(text.toString(), fighterHome[f][0] + 10, fighterHome[f][1] + rise[f] - 4, 16711680, 16777215);
                            rise[f] = rise[f] - 2;
                        }
                        fighterTick[f]++;
                        if (fighterTick[f] >= 3) {
                            fighterTick[f] = 0;
                            fighterState[f] = 5;
                        }
                        break;
                    case 5:
                        drawImageX(npcImg[img], pos[f][0], pos[f][1], 48, 48, 0, 0);
                        if (damage > 0) {
                            drawOutlinedString(text.toString(), fighterHome[f][0] + 10, fighterHome[f][1] + rise[f] - 4, 16711680, 16777215);
                            rise[f] = rise[f] - 2;
                        }
                        fighterTick[f]++;
                        if (fighterTick[f] >= 3) {
                            fighterTick[f] = 0;
                            fighterState[f] = 0;
                        }
                        break;
                    case 6:
                        drawImageX(npcImg[img], pos[f][0], pos[f][1], 48, 48, 1, 0);
                        fighterTick[f]++;
                        if (fighterTick[f] >= 4) {
                            fighterTick[f] = 0;
                            fighterState[f] = 0;
                        }
                        break;
                    case 8:
                        drawImageX(npcImg[img], pos[f][0], pos[f][1], 48, 48, 1, 0);
                        fighterTick[f]++;
                        if (fighterTick[f] >= 2) {
                            fighterTick[f] = 0;
                            fighterState[f] = 9;
                        }
                        break;
                    case 9:
                        pos[f][0] -= runStepX[f][target];
                        pos[f][1] -= runStepY[f][target];
                        drawImageX(npcImg[img], pos[f][0], pos[f][1], 48, 48, 0, 0);
                        fighterTick[f]++;
                        if (fighterTick[f] >= 4) {
                            fighterTick[f] = 0;
                            fighterState[f] = 0;
                            done = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            drawFightLayer(1);
            drawStatusBar(cmd);
            nextFrame(waitms);
            frame++;
            // The first fight explains the timing and strikes on its own.
            if (currentBattle == 0 && frame == 5 && tutorialPending == 1) {
                tutorialPending = 0;
                showMsg(0, "在选择了攻击指令后，当主角移动到这个位置时，可以按下‘5’键或通话键来攻击对方。");
                showMsg(0, "按键时要看准恰当时机，太早了或太迟了都无法攻击成功。");
                // The tutorial strikes on its own, and miss stays 0, so the first attack of battle
                // 0 always hits.
                text.append(damage);
                fighterState[2] = 3;
                fighterTick[2] = 0;
            }
            if (fighterState[2] == 1 && selk && tutorialPending == 0) {
                selk = false;
                // frame has already been advanced, so frames 1..4 are the early ones.
                if (frame <= 4) {
                    miss = 1;
                }
                text.append(damage);
                fighterState[2] = 3;
                fighterTick[2] = 0;
            }
        }
        // Only a hit lowers HP, by attack as read at the start.
        if (miss == 0) {
            fighterHp[target] -= damage;
        } else if (currentBattle == 0) {
            if (miss == 1) {
                showMsg(1, "由于按键太早，本次攻击未成功!");
            } else if (miss == 2) {
                showMsg(1, "由于按键太迟，本次攻击未成功!");
            }
        }
    }

    /**
     * Fills the panel line by line with pixel row "row" of icon, between two border rectangles.
     */
    public void drawPanel(int x, int y, int w, int h, int row) {
        this.offScreenGC.setColor(100, 100, 100);
        this.offScreenGC.drawRect(x - 2, y - 2, w + 3, h + 3);
        for (int line = 0; line < h; line++) {
            drawImageX(icon, x, y + line, w, 1, 0, row);
        }
        this.offScreenGC.setColor(255, 255, 255);
        this.offScreenGC.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    // Right soft key on the map; does nothing.
    public void onRightSoftKey() {
    }

    /**
     * Maps row i of the item menu to the index of the i-th owned item. Example: counts {1, 0, 2,
     * 0, 1} and row 1 give item 2. It returns 5 when there are not that many owned items.
     */
    public int itemAt(int i) {
        int a = 0;
        int b = 0;
        while (a < 5) {
            if (itemCount[a] > 0) {
                if (i == b) {
                    return a;
                }
                b++;
            }
            a++;
        }
        return a;
    }

    /**
     * Applies one item: its count drops by one and life or power gains its amount. Life is capped
     * at 120 whatever the rank, and power at 100. An unknown index changes nothing. With show 1,
     * the gain is animated.
     */
    public void useItem(int a, int show) {
        int newLife = life;
        int newPower = power;
        int gain = 0;
        switch (a) {
            case 0:
                gain = 10;
                newLife += 10;
                itemCount[a]--;
                break;
            case 1:
                gain = 20;
                newLife += 20;
                itemCount[a]--;
                break;
            case 2:
                gain = 30;
                newLife += 30;
                itemCount[a]--;
                break;
            case 3:
                gain = 10;
                newPower += 10;
                itemCount[a]--;
                break;
            case 4:
                gain = 20;
                newPower += 20;
                itemCount[a]--;
                break;
            default:
                break;
        }
        if (newPower >= 100) {
            newPower = 100;
        }
        if (newLife >= 120) {
            newLife = 120;
        }
        power = (byte) newPower;
        life = (byte) newLife;
        if (show == 1) {
            showHeal(gain);
        }
    }

    // Map loop; script result 5 means "continue", 7 a lost fight, 1 leaving the map.
    public void walkMap() {
        int code = 0;
        boolean done = false;
        while (!done) {
            dirMoved = false;
            if (code != 5) {
                code = 0;
            }
            // Unit movement and lastUnit need drawMap to run first.
            drawMap();
            nextFrame(waitms);
            updateUnits();
            if (leftsoftk) {
                leftsoftk = false;
                if (pauseMenu() == 1) {
                    done = true;
                }
            } else if (rightsoftk) {
                rightsoftk = false;
                onRightSoftKey();
            } else if (upK && this.key_lock == 1) {
                keyRepeatStep();
                dirMoved = true;
                stepPlayer(4);
            } else if (downK && this.key_lock == 1) {
                keyRepeatStep();
                dirMoved = true;
                stepPlayer(1);
            } else if (leftK && this.key_lock == 1) {
                keyRepeatStep();
                dirMoved = true;
                stepPlayer(2);
            } else if (rightK && this.key_lock == 1) {
                keyRepeatStep();
                dirMoved = true;
                stepPlayer(3);
            } else if (selk) {
                selk = false;
                int script = facingUnitScript();
                if (script > 0) {
                    code = gameScript.step(script);
                }
            }
            // dirMoved is set whenever a direction key was acted on, even if the step was refused.
            // The cell now under the player then fires its trigger script when bit 0x10 is set.
            if (dirMoved && code != 5) {
                byte x = unitCol[0];
                byte y = unitRow[0];
                byte cell = map_M[y][x];
                if ((cell & 0x10) != 0) {
                    code = gameScript.step(cell & 0xf);
                }
            }
            while (code == 5) {
                code = gameScript.next();
            }
            if (code == 7) {
                showDefeat();
                done = true;
            } else if (code == 1) {
                done = true;
            }
        }
        freeMapImages();
    }

    /**
     * Shows the defeat screen: bank 3 image 3, a panel, and image 10 at 32, 32, followed by a
     * message that waits for a key.
     */
    public void showDefeat() {
        Image bg = bankList[3].loadImage(3);
        this.offScreenGC.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
        bg = null;
        drawPanel(0, 0, SW, SH - 32, 2);
        Image portrait = bankList[3].loadImage(10);
        this.offScreenGC.drawImage(portrait, 32, 32, Graphics.TOP | Graphics.LEFT);
        portrait = null;
        System.gc();
        showMsg(0, "萧子仲因习武不精，在此战中身负重伤，落败而退。请继续游戏！");
    }

    public void drawFrame(int x, int y, int w, int h) {
        this.offScreenGC.setColor(255, 204, 136);
        this.offScreenGC.fillRect(x, y, w, h);
        this.offScreenGC.setColor(198, 90, 0);
        w--;
        h--;
        this.offScreenGC.drawLine(x, y, x + w, y);
        this.offScreenGC.drawLine(x + 2, y + 2, (x + w) - 2, y + 2);
        this.offScreenGC.drawLine(x, y + h, x + w, y + h);
        this.offScreenGC.drawLine(x + 2, (y + h) - 2, (x + w) - 2, (y + h) - 2);
        this.offScreenGC.drawLine(x, y, x, y + h);
        this.offScreenGC.drawLine(x + 2, y + 2, x + 2, (y + h) - 2);
        this.offScreenGC.drawLine(x + w, y, x + w, y + h);
        this.offScreenGC.drawLine((x + w) - 2, y + 2, (x + w) - 2, (y + h) - 2);
    }

    /**
     * Loads the tileset and allocates empty caches for 16 unit sprites and 10 fighter images;
     * sprites already cached are dropped.
     */
    public void loadMapImages() {
        System.gc();
        mapImg = bankList[3].loadImage(8);
        charImg = new Image[16];
        npcImg = new Image[10];
    }

    /**
     * Both caches become null, so loadMapImages must run again before any sprite is drawn or
     * loaded.
     */
    public void freeMapImages() {
        mapImg = null;
        for (int i = 0; i < 16; i++) {
            charImg[i] = null;
        }
        charImg = null;
        for (int i = 0; i < 10; i++) {
            npcImg[i] = null;
        }
        npcImg = null;
        System.gc();
    }

    /**
     * Four rows: continue, save, help and main menu. Saving shows its result for 10 frames, and
     * only the main menu row returns 1, which makes walkMap end.
     */
    public int pauseMenu() {
        String[] labels = new String[] { "继续游戏", "保存游戏", "游戏帮助", "回主菜单" };
        String select = "选择";
        String back = "返回";
        String[] saveResult = new String[] { "游戏已保存成功", "游戏保存失败！" };
        int shown = -1;
        int timer = 0;
        int result = 0;
        int sel = 0;
        boolean done = false;
        while (!done) {
            drawFrame(0, 0, SW, SH);
            for (int row = 0; row < labels.length; row++) {
                if (row == sel) {
                    COLOR = 0xff0000;
                } else {
                    COLOR = 0;
                }
                this.offScreenGC.setColor(COLOR);
                this.offScreenGC.drawString(labels[row], 42, 40 + row * 14, Graphics.TOP | Graphics.LEFT);
            }
            this.offScreenGC.setColor(102, 51, 0);
            this.offScreenGC.drawString(select, 4, SH - 4, Graphics.BOTTOM | Graphics.LEFT);
            this.offScreenGC.drawString(back, SW - 4, SH - 4, Graphics.BOTTOM | Graphics.RIGHT);
            drawArrow(30, 42 + sel * 14, 3, 15376670);

            if (shown != -1) {
                this.offScreenGC.setColor(102, 51, 0);
                this.offScreenGC.drawString(saveResult[shown], 22, 4, Graphics.TOP | Graphics.LEFT);
                timer++;
                if (timer >= 10) {
                    timer = 0;
                    shown = -1;
                }
            }
            nextFrame(waitms);

            if (leftsoftk || selk) {
                selk = false;
                leftsoftk = false;

                switch (sel) {
                    case 0:
                        done = true;
                        break;
                    case 1:
                        if (saveGame()) {
                            shown = 0;
                        } else {
                            shown = 1;
                        }
                        timer = 0;
                        break;
                    case 2:
                        showHelp();
                        break;
                    case 3:
                        done = true;
                        result = 1;
                        break;
                    default:
                        break;
                }
            } else if (rightsoftk) {
                rightsoftk = false;
                done = true;
            } else if (upK) {
                upK = false;
                sel--;
                if (sel < 0) {
                    sel = 3;
                }
            } else if (downK) {
                downK = false;
                sel++;
                if (sel >= 4) {
                    sel = 0;
                }
            }
        }
        return result;
    }

    /**
     * When no save can be read, a new game starts and false is returned. Otherwise the sprites of
     * active units are loaded again, since images are not saved; charImg must already be
     * allocated.
     */
    public boolean loadSavedGame() {
        boolean loaded = loadGame();
        if (!loaded) {
            newGame();
            return false;
        }
        for (int i = 0; i < 8; i++) {
            if (unitOn[i] == 1) {
                loadUnitImage(i);
            }
        }
        return loaded;
    }

    /**
     * Hands the game thread to the midlet, which owns the sequence of screens from here.
     */
    public void runGame() {
        this.midlet.mainLoop();
    }

    /**
     * Keeps the first 19 bytes of bank 0 for decodeBytes and starts script slot 0. Then loads two
     * decoders and steps startupScript every 50 ms, with a repaint, until it returns nonzero.
     */
    public void loadStartup() {
        byte[] program = null;

        bankList[0].load();
        System.arraycopy(bankList[0].data, 0, head, 0, 19);
        runMainProgram(0);

        program = bankList[3].loadBytes(0, 0);
        startupScript.reset();
        startupScript.load(program, 0, program.length);

        program = bankList[3].loadBytes(11, 0);
        eventScript.reset();
        eventScript.load(program, 0, program.length);

        int result = 0;
        while (result == 0) {
            result = startupScript.step(0);
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * The start values are read from bytes 2-3 of startRecord and endRecord.
     */
    public int runMainProgram(int slot) {
        int from = BJGame.bytesToInt(bankList[0].startRecord[2], bankList[0].startRecord[3]);
        int to = BJGame.bytesToInt(bankList[0].endRecord[2], bankList[0].endRecord[3]);
        return gameScript.start(bankList[0].data, from, to, slot);
    }

    /**
     * Blocks the game thread, polling every 2 ms until a key press or clearKeys moves key_lock
     * away from -1.
     */
    public void waitKey() {
        key_lock = -1;
        while (key_lock == -1) {
            try {
                Thread.sleep(2L);
            } catch (Exception ex) {
            }
        }
    }

    // Returns 1 when the time ran out before a key was pressed.
    public synchronized int waitMs(long ms) {
        int result = 0;
        long elapsed = 0L;
        key_lock = -1;
        while (key_lock == -1) {
            try {
                Thread.sleep(2L);
            } catch (Exception ex) {
            }
            // elapsed grows by 10 for each 2 ms sleep, so waitMs(1000) ends after 100 polls.
            elapsed += 10L;
            if (elapsed >= ms) {
                result = 1;
                break;
            }
        }
        return result;
    }

    /**
     * Sleeps in 100 ms steps while paused, then for ms once more; the extra sleep sets the frame
     * rate of every loop.
     */
    public void waitResume(long ms) {
        while (!resumed) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ie) {
            }
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Draws one frame from a sheet: clips to sw × sh at (x, y) and shifts the image by col
     * frames across and row frames down. Example: a 48-pixel frame with col 1 shows pixels
     * 48..95.
     */
    public void drawImageX(Image img, int x, int y, int sw, int sh, int col, int row) {
        this.offScreenGC.setClip(x, y, sw, sh);
        this.offScreenGC.drawImage(img, x - sw * col, y - sh * row, Graphics.TOP | Graphics.LEFT);
        this.offScreenGC.setClip(0, 0, SW, SH);
    }

    /**
     * Writes the low byte first. Example: 300 gives bytes 44 and 1. Values outside 16 bits keep
     * only their low 16 bits.
     */
    public void putShort(byte[] b, int i, int j) {
        b[i] = (byte) (j & 255);
        b[i + 1] = (byte) (j >> 8 & 255);
    }

    // Record layout: 6 header bytes, 8 units of 12 bytes, 4 stat bytes, 5 item counts, then 256 shorts.
    public boolean saveGame() {
        // 111 is the sum of 6 + 8 × 12 + 4 + 5. The 256 values follow as 512 bytes, making 623 in
        // all.
        int headSize = 111;
        byte[] b = new byte[512 + headSize];
        int n = 0;
        b[n] = 0;
        b[n + 1] = level;
        b[n + 2] = scrX;
        b[n + 3] = scrY;
        b[n + 4] = tutorialPending;
        b[n + 5] = 0;
        n += 6;

        for (int a = 0; a < 8; a++) {
            b[n + 0] = unitOn[a];
            b[n + 1] = unitCol[a];
            b[n + 2] = unitRow[a];
            b[n + 3] = unitW[a];
            b[n + 4] = unitH[a];
            b[n + 5] = unitDir[a];
            b[n + 6] = unitFrames[a];
            b[n + 7] = unitFrame[a];
            b[n + 8] = unitTick[a];
            b[n + 9] = unitScript[a];
            b[n + 10] = unitImg[a];
            b[n + 11] = unitMode[a];
            n += 12;
        }

        b[n++] = rank;
        b[n++] = life;
        b[n++] = power;
        b[n++] = attack;
        for (int a = 0; a < 5; a++) {
            b[n + a] = itemCount[a];
        }
        n += 5;

        for (int a = 0; a < 256; a++) {
            putShort(b, headSize + a * 2, values[a]);
        }
        boolean ok = true;
        try {
            // Record 1 is overwritten when it exists. When it does not, addRecord adds it. Any
            // failure makes the result false, and the store is closed on every path that opened
            // it.
            RecordStore rs = RecordStore.openRecordStore("game", true);
            try {
                rs.setRecord(1, b, 0, b.length);
            } catch (InvalidRecordIDException ex) {
                try {
                    rs.addRecord(b, 0, b.length);
                } catch (Exception ex2) {
                    ok = false;
                }
            } catch (Exception ex) {
                ok = false;
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ok = false;
        }
        return ok;
    }

    /**
     * Reads record 1 and refuses any record that is not exactly 623 bytes. It then restores stage,
     * view, tutorial flag, units, stats, items and the 256 values, in the order saveGame wrote
     * them.
     */
    public boolean loadGame() {
        int size = 512 + 111;
        byte[] b = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("game", true);
            try {
                b = rs.getRecord(1);
            } finally {
                // Closed even when record 1 is missing.
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            return false;
        }
        if (b.length != size) {
            return false;
        }

        level = b[1];
        scrX = b[2];
        scrY = b[3];
        tutorialPending = b[4];
        // Reloads the stage maps and script first; this also clamps scrX and scrY to the new map's
        // size.
        loadLevel();
        int n = 6;

        for (int a = 0; a < 8; a++) {
            unitOn[a] = b[n + 0];
            unitCol[a] = b[n + 1];
            unitRow[a] = b[n + 2];
            unitW[a] = b[n + 3];
            unitH[a] = b[n + 4];
            unitDir[a] = b[n + 5];
            unitFrames[a] = b[n + 6];
            unitFrame[a] = b[n + 7];
            unitTick[a] = b[n + 8];
            unitScript[a] = b[n + 9];
            unitImg[a] = b[n + 10];
            unitMode[a] = b[n + 11];
            n += 12;
        }

        rank = b[n++];
        life = b[n++];
        power = b[n++];
        attack = b[n++];
        for (int a = 0; a < 5; a++) {
            itemCount[a] = b[n + a];
        }
        n += 5;

        for (int a = 0; a < 256; a++) {
            values[a] = (short) BJGame.bytesToInt(b[n + a * 2], b[n + a * 2 + 1]);
        }

        return true;
    }

    /**
     * Reads a 2-byte width and a 2-byte height, then width × height mask bytes row by row, and
     * returns how many bytes it used. Example: a 20 × 15 map uses 304.
     */
    public int readMaskData(byte[] b, int i) {
        mapW = (short) BJGame.bytesToInt(b[i++], b[i++]);
        mapH = (short) BJGame.bytesToInt(b[i++], b[i++]);
        int total = mapW * mapH;
        int j = 0;
        for (j = 0; j < mapH; j++) {
            System.arraycopy(b, i, map_M[j], 0, mapW);
            i += mapW;
        }
        return 4 + total;
    }

    /**
     * Reads the size, then a full ground plane followed by a full overlay plane. i + total reaches
     * the same row in the second plane. It returns 4 + 2 × total bytes.
     */
    public int readStageData(byte[] b, int i) {
        mapW = (short) BJGame.bytesToInt(b[i++], b[i++]);
        mapH = (short) BJGame.bytesToInt(b[i++], b[i++]);
        int total = mapW * mapH;
        int j = 0;
        for (j = 0; j < mapH; j++) {
            System.arraycopy(b, i, map_T[j], 0, mapW);
            System.arraycopy(b, i + total, map_2D[j], 0, mapW);
            i += mapW;
        }
        return 4 + total + total;
    }

    /**
     * Replaces gameScript's contents with j bytes of b starting at i.
     */
    public void loadScript(byte[] b, int i, int j) {
        gameScript.reset();
        gameScript.load(b, i, j);
    }

    /**
     * The overlay steps through alpha 15, 11, 7, 3 and 0, one frame each. With i 1, the map is
     * drawn first.
     */
    public void fadeIn(int i) {
        if (i == 1) {
            drawMap();
        }
        int alpha = 15;
        shadeLevel = 1;
        boolean done = false;
        while (!done) {
            if (alpha <= 0) {
                alpha = 0;
                done = true;
            }
            fillShadeRow(shadeColor, alpha);
            nextFrame(1);
            alpha -= 4;
        }
        shadeLevel = 0;
    }

    /**
     * The overlay steps through alpha 0, 4, 8, 12 and 15, one frame each.
     */
    public void fadeOut(int i) {
        if (i == 1) {
            drawMap();
        }
        int alpha = 0;
        shadeLevel = 1;
        boolean done = false;
        while (!done) {
            if (alpha >= 15) {
                alpha = 15;
                done = true;
            }
            fillShadeRow(shadeColor, alpha);
            nextFrame(1);
            alpha += 4;
        }
        shadeLevel = 0;
    }

    /**
     * A level's bank 4 data holds the stage planes, then the mask, then the rest as the level
     * script.
     */
    public void loadLevel() {
        int i = (level - 1) * 3;
        byte[] b = bankList[4].loadBytes(i, 3, 0);
        int total = b.length;
        int j = readStageData(b, 0);
        int k = readMaskData(b, j);
        loadScript(b, j + k, total - j - k);
        // Keeps the view inside the map. Example: mapW 20 and VIEW_COLS 8 bring scrX 15 back to 12.
        if (scrX + VIEW_COLS >= mapW) {
            scrX = (byte) (mapW - VIEW_COLS);
        }
        if (scrY + VIEW_ROWS >= mapH) {
            scrY = (byte) (mapH - VIEW_ROWS);
        }
        clearKeys();
        b = null;
        System.gc();
    }

    /**
     * xorKey is taken from values[100] before the image is loaded.
     */
    public void loadIcon(int li) {
        xorKey = (byte) values[100];
        icon = bankList[3].loadImage(1);
    }

    /**
     * Drops the old image before reloading so both are never held at once. unitImg[unit] must be
     * in 0..15.
     */
    public void loadUnitImage(int unit) {
        if (unit >= 8) {
            return;
        }
        byte img = unitImg[unit];
        if (charImg[img] != null) {
            charImg[img] = null;
            System.gc();
        }
        charImg[img] = bankList[1].loadImage(img);
    }

    /**
     * Loads the sprite only when it is not cached. w and h are in pixels, and frames is the frame
     * count.
     */
    public void setUnitSprite(int unit, int img, int frames, int w, int h) {
        if (unit >= 8) {
            return;
        }
        if (charImg[img] != null) {
            unitFrames[unit] = (byte) frames;
            unitImg[unit] = (byte) img;
            unitW[unit] = (byte) w;
            unitH[unit] = (byte) h;
            return;
        }
        charImg[img] = bankList[1].loadImage(img);
        unitImg[unit] = (byte) img;
        unitFrames[unit] = (byte) frames;
        unitW[unit] = (byte) w;
        unitH[unit] = (byte) h;
    }

    // High nibble: active flag, low nibble: behaviour mode.
    public void setUnitMode(int unit, int mode) {
        if (unit >= 8) {
            return;
        }
        unitOn[unit] = (byte) ((mode & 0xF0) >> 4);
        unitMode[unit] = (byte) (mode & 0xF);
        unitDir[unit] = 1;
    }

    public void setUnitDir(int unit, int dir) {
        if (unit >= 8) {
            return;
        }
        unitDir[unit] = (byte) dir;
    }

    /**
     * Values are cut to bytes and not checked against the map size.
     */
    public void setUnitPos(int unit, int col, int row) {
        if (unit >= 8) {
            return;
        }
        unitCol[unit] = (byte) col;
        unitRow[unit] = (byte) row;
    }

    public void setUnitScript(int unit, int script) {
        if (unit >= 8) {
            return;
        }
        unitScript[unit] = (byte) script;
    }

    /**
     * Turns off every unit except the player and frees each cached sprite from 1 to 15 that the
     * player does not use; sprite 0 stays cached.
     */
    public void clearUnits(int i) {
        for (int a = 1; a < 8; a++) {
            unitOn[a] = 0;
            unitScript[a] = -1;
            unitImg[a] = -1;
            unitTick[a] = 0;
            unitFrame[a] = 0;
        }
        for (int a = 1; a < 16; a++) {
            if (unitImg[0] != a && charImg[a] != null) {
                charImg[a] = null;
            }
        }
        System.gc();
    }

    /**
     * Writes only when col < mapW and row < mapH.
     */
    public void setMapMask(int col, int row, int v) {
        if (row < mapH && col < mapW) {
            map_M[row][col] = (byte) v;
        }
    }

    /**
     * Sets the view directly, with no clamping and no redraw.
     */
    public void setViewOffset(int x, int y) {
        scrX = (byte) x;
        scrY = (byte) y;
    }

    /**
     * Scrolls one tile per frame, first across and then down or up, redrawing each step. A map
     * edge stops that axis early. Example: from scrX 3 to x 6 takes three frames.
     */
    public void moveCamera(int x, int y) {
        boolean done = false;
        while (!done) {
            if (x < scrX) {
                if (scrX <= 0) {
                    break;
                }
                --scrX;
                drawMap();
                nextFrame(waitms);
            }
            if (x > scrX) {
                if (scrX + VIEW_COLS >= mapW) {
                    break;
                }
                ++scrX;
                drawMap();
                nextFrame(waitms);
            }
            if (x == scrX) {
                done = true;
            }
        }
        done = false;
        while (!done) {
            if (y < scrY) {
                if (scrY <= 0) {
                    return;
                }
                --scrY;
                drawMap();
                nextFrame(waitms);
            }
            if (y > scrY) {
                if (scrY + VIEW_ROWS >= mapH) {
                    return;
                }
                ++scrY;
                drawMap();
                nextFrame(waitms);
            }
            if (y == scrY) {
                done = true;
            }
        }
    }

    // Walks the player to the given column and row, sidestepping when blocked.
    public void walkUnitTo(int i, int col, int row) {
        // Steps always move unit 0, while the position compared is unit i's. Rows are matched
        // first, then columns. side remembers which side to try when blocked, and when both sides
        // are blocked the walk gives up.
        int side = 2;
        boolean f = false;
        while (!f) {
            if (unitRow[i] > row) {
                if (stepPlayer(4) == 0) {
                    if (side == 2) {
                        if (stepPlayer(2) == 0) {
                            if (stepPlayer(3) == 0) {
                                return;
                            }
                            side = 3;
                        }
                    } else if (side == 3) {
                        if (stepPlayer(3) == 0) {
                            if (stepPlayer(2) == 0) {
                                return;
                            }
                            side = 2;
                        }
                    }
                }
                drawMap();
                nextFrame(waitms);
            } else if (unitRow[i] < row) {
                if (stepPlayer(1) == 0) {
                    if (side == 2) {
                        if (stepPlayer(2) == 0) {
                            if (stepPlayer(3) == 0) {
                                return;
                            }
                            side = 3;
                        }
                    } else if (side == 3) {
                        if (stepPlayer(3) == 0) {
                            if (stepPlayer(2) == 0) {
                                return;
                            }
                            side = 2;
                        }
                    }
                }
                drawMap();
                nextFrame(waitms);
            } else {
                f = true;
            }
        }
        side = 4;
        f = false;
        while (!f) {
            if (unitCol[i] > col) {
                if (stepPlayer(2) == 0) {
                    if (side == 4) {
                        if (stepPlayer(4) == 0) {
                            if (stepPlayer(1) == 0) {
                                return;
                            }
                            side = 1;
                        }
                    } else if (side == 1) {
                        if (stepPlayer(1) == 0) {
                            if (stepPlayer(4) == 0) {
                                return;
                            }
                            side = 4;
                        }
                    }
                }
                drawMap();
                nextFrame(waitms);
            } else if (unitCol[i] < col) {
                if (stepPlayer(3) == 0) {
                    if (side == 4) {
                        if (stepPlayer(4) == 0) {
                            if (stepPlayer(1) == 0) {
                                return;
                            }
                            side = 1;
                        }
                    } else if (side == 1) {
                        if (stepPlayer(1) == 0) {
                            if (stepPlayer(4) == 0) {
                                return;
                            }
                            side = 4;
                        }
                    }
                }
                drawMap();
                nextFrame(waitms);
            } else {
                f = true;
            }
        }
    }

    /**
     * Also marks all four fight slots inactive and clears their commands, so each fight starts
     * empty.
     */
    public void freeFightImages() {
        infoImg = null;
        fightBG = null;
        for (int i = 0; i < 10; i++) {
            npcImg[i] = null;
        }
        for (int i = 0; i < 4; i++) {
            fighterOn[i] = 0;
            fighterCmd[i] = 0;
        }
        System.gc();
    }

    /**
     * The map tileset is dropped during a fight to free memory, and the fight background and
     * status images are loaded.
     */
    public void enterFight(int i) {
        clearKeys();
        mapImg = null;
        freeFightImages();
        fightBG = bankList[3].loadImage(3);
        infoImg = bankList[3].loadImage(9);
    }

    /**
     * Restores the tileset and refills life and power, so damage taken in a fight does not carry
     * back to the map.
     */
    public void leaveFight() {
        freeFightImages();
        mapImg = bankList[3].loadImage(8);
        clearKeys();
        life = maxLife[rank];
        power = 100;
    }

    /**
     * Loads a fighter image only once, so fighters that use image img share it.
     */
    public void addFighter(int slot, int img) {
        fighterOn[slot] = 1;
        fighterImg[slot] = (byte) img;
        if (npcImg[img] != null) {
            return;
        }
        npcImg[img] = bankList[2].loadImage(img);
        if (npcImg[img] == null) {
            showError("fightLoadNpc error!!!");
        }
    }

    /**
     * Draws the fight background and the active fighters before the message box is shown over
     * them.
     */
    public void fightMessage(int i, int a, String text) {
        this.offScreenGC.drawImage(fightBG, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int j = 0; j < 4; j++) {
            if (fighterOn[j] == 1) {
                byte ty = fighterImg[j];
                drawImageX(npcImg[ty], fighterHome[j][0], fighterHome[j][1], 48, 48, 0, 0);
            }
        }
        showMsg(i, text);
    }

    // Restores the stored header bytes and XORs the rest with the key.
    public void decodeBytes(byte[] buf, int f) {
        if (f > 0) {
            System.arraycopy(head, 0, buf, 0, f);
        }
        for (int i = f; i < buf.length; i++) {
            buf[i] ^= xorKey;
        }
    }

    // Compares values[i] with b using '>', '<', '=' or '!'; 0 when true, -2 otherwise.
    public short compareValue(int i, byte op, short b) {
        int result = -2;
        if (op == '>') {
            if (values[i] > b) {
                result = 0;
            }
        } else if (op == '<') {
            if (values[i] < b) {
                result = 0;
            }
        } else if (op == '=') {
            if (values[i] == b) {
                result = 0;
            }
        } else if (op == '!') {
            if (values[i] != b) {
                result = 0;
            }
        }
        return (short) result;
    }

    /**
     * a must be 0 or 1, the indexes of maxLife. Example: a 1 gives life 120.
     */
    public void setPlayerStats(int a, int b) {
        rank = (byte) a;
        attack = (byte) b;
        life = maxLife[rank];
    }

    /**
     * item indexes the rows of itemText, 0..9; the item menu uses rows 0..4.
     */
    public void setItemName(int item, String name, String text) {
        itemText[item][0] = name;
        itemText[item][1] = text;
    }
}
