import java.io.UnsupportedEncodingException;

/**
 * The game's script interpreter. A program starts with a table of entry offsets, one number each,
 * counted from the program's start; step(n) runs entry n. Each operation is one byte, the index
 * in OPS, followed by its operands: n is a number of width bytes, s a string (its byte length as
 * a number, then UTF-8 bytes). Results: 0 the entry ended, 1 leave the map, 5 a new program was
 * loaded, 7 a fight was lost.
 */
public class SoundDecoder {
    /**
     * Operation names and, after the colon, operand kinds, in opcode order. The data generator
     * assembles from this table too.
     */
    public static final String[] OPS = {
        "end:n", "jump:n", "if:nnnn", "set:nn", "add:nn", "level:n", "label:ns", "item:nss",
        "icon:n", "msg:ns", "fightmsg:nns", "clear:n", "title:nnn", "fadein:n", "fadeout:n",
        "flush:", "shade:", "readkey:", "keyup:", "sprite:nnnnn", "mode:nn", "dir:nn", "pos:nnn",
        "script:nn", "clearunits:n", "walk:nnn", "mask:nnn", "view:nn", "camera:nn", "map:n",
        "stats:nn", "enterfight:n", "fighter:nn", "fight:nn", "leavefight:",
    };
    private int width;
    private byte[] buf;
    private int len = 0;

    /**
     * width: the bytes of each numeric operand. size: the most that load can hold.
     */
    public SoundDecoder(int width, int size) {
        this.width = width;
        this.buf = new byte[size];
    }

    public void reset() {
        len = 0;
    }

    public void load(byte[] b, int offset, int length) {
        System.arraycopy(b, offset, buf, 0, length);
        len = length;
    }

    /**
     * Loads b from from up to to, then runs entry slot.
     */
    public int start(byte[] b, int from, int to, int slot) {
        reset();
        load(b, from, to - from);
        return step(slot);
    }

    /**
     * Runs entry 0 of the program just loaded.
     */
    public int next() {
        return step(0);
    }

    private int number(int at) {
        return (short) BJGame.bytesToInt(buf[at], buf[at + 1]);
    }

    /**
     * The position is kept in locals, so paint and the keys can step the same program from two
     * threads at once.
     */
    public int step(int entry) {
        if ((entry + 1) * width > len) {
            return 0;
        }
        GameCanvas c = BJGame.canvas;
        int[] n = new int[5];
        String[] s = new String[2];
        int pc = number(entry * width);
        while (pc < len) {
            int op = buf[pc++];
            String kinds = OPS[op].substring(OPS[op].indexOf(':') + 1);
            int ni = 0;
            int si = 0;
            for (int k = 0; k < kinds.length(); k++) {
                int v = number(pc);
                pc += width;
                if (kinds.charAt(k) == 'n') {
                    n[ni++] = v;
                } else {
                    try {
                        s[si++] = new String(buf, pc, v, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        s[si - 1] = "";
                    }
                    pc += v;
                }
            }
            switch (op) {
                case 0:
                    return n[0];
                case 1:
                    pc = n[0];
                    break;
                case 2:
                    if (c.compareValue(n[0], (byte) n[1], (short) n[2]) != 0) {
                        pc = n[3];
                    }
                    break;
                case 3:
                    GameCanvas.values[n[0]] = n[1];
                    break;
                case 4:
                    GameCanvas.values[n[0]] += n[1];
                    break;
                case 5:
                    // loadLevel loads the level's own program over this one, so stop here.
                    GameCanvas.level = (byte) n[0];
                    c.loadLevel();
                    return 5;
                case 6:
                    GameCanvas.resultNames[n[0]] = s[0];
                    break;
                case 7:
                    c.setItemName(n[0], s[0], s[1]);
                    break;
                case 8:
                    c.loadIcon(n[0]);
                    break;
                case 9:
                    c.showMsg(n[0], s[0]);
                    break;
                case 10:
                    c.fightMessage(n[0], n[1], s[0]);
                    break;
                case 11:
                    c.clearScreen(n[0]);
                    break;
                case 12:
                    c.showTitle(n[0], n[1], n[2]);
                    break;
                case 13:
                    c.fadeIn(n[0]);
                    break;
                case 14:
                    c.fadeOut(n[0]);
                    break;
                case 15:
                    c.showOffScreen();
                    break;
                case 16:
                    c.shadeScreen();
                    break;
                case 17:
                    c.readKey();
                    break;
                case 18:
                    c.keyReleaseStep();
                    break;
                case 19:
                    c.setUnitSprite(n[0], n[1], n[2], n[3], n[4]);
                    break;
                case 20:
                    c.setUnitMode(n[0], n[1]);
                    break;
                case 21:
                    c.setUnitDir(n[0], n[1]);
                    break;
                case 22:
                    c.setUnitPos(n[0], n[1], n[2]);
                    break;
                case 23:
                    c.setUnitScript(n[0], n[1]);
                    break;
                case 24:
                    c.clearUnits(n[0]);
                    break;
                case 25:
                    c.walkUnitTo(n[0], n[1], n[2]);
                    break;
                case 26:
                    c.setMapMask(n[0], n[1], n[2]);
                    break;
                case 27:
                    c.setViewOffset(n[0], n[1]);
                    break;
                case 28:
                    c.moveCamera(n[0], n[1]);
                    break;
                case 29:
                    c.drawMap();
                    c.nextFrame(n[0]);
                    break;
                case 30:
                    c.setPlayerStats(n[0], n[1]);
                    break;
                case 31:
                    c.enterFight(n[0]);
                    break;
                case 32:
                    c.addFighter(n[0], n[1]);
                    break;
                case 33:
                    c.fight(n[0], n[1]);
                    break;
                case 34:
                    c.leaveFight();
                    break;
            }
        }
        return 0;
    }
}
