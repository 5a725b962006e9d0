import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host and plays it by keys. Each test class
 * runs in a JVM of its own, because the game keeps its state in statics.
 */
public class Phone {
    // The key codes of MicroEmulator's default device.
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT1 = -6;
    static final int SOFT2 = -7;

    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "BJGame"});
        waitUntil(() -> BJGame.canvas != null);
    }

    /**
     * Starts the game and waits for the title menu.
     */
    static void toTitleMenu() {
        start();
        waitFor("titleMenu");
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sleep(120);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void hold(int key, int ms) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sleep(120);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    interface Check {
        boolean holds();
    }

    static void waitUntil(Check c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() >= end) {
                // Where the game was, for the failure's message.
                Thread t = BJGame.canvas == null ? null : gameThread();
                throw new AssertionError("timed out in " + (t == null ? null : java.util.Arrays.toString(t.getStackTrace())));
            }
            sleep(5);
        }
    }

    static Thread gameThread() {
        return (Thread) get(BJGame.canvas, "gameThread");
    }

    /**
     * True while the game thread runs inside the named GameCanvas or BJGame method.
     */
    static boolean in(String method) {
        Thread t = gameThread();
        if (t == null) {
            return false;
        }
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    static void waitFor(String method) {
        waitUntil(() -> in(method));
    }

    /**
     * A field of GameCanvas, static or of the canvas.
     */
    static Object get(String name) {
        return get(BJGame.canvas, name);
    }

    static Object get(Object o, String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(BJGame.canvas, value);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static byte at(String name, int i) {
        return ((byte[]) get(name))[i];
    }

    /**
     * The player's column and row.
     */
    static int x() {
        return at("unitCol", 0);
    }

    static int y() {
        return at("unitRow", 0);
    }

    /**
     * An RGB pixel of the frame being drawn.
     */
    static int pixel(int x, int y) {
        int[] p = new int[1];
        ((Image) get("offScreen")).getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /**
     * From the title menu to level 1's map.
     */
    static void newGame() {
        press(FIRE);
        waitFor("walkMap");
        waitUntil(() -> !in("fadeIn"));
    }
}
