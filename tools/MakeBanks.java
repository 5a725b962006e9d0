// Makes the game's bank files, bank0.bin .. bank4.bin: blank placeholder images and the scripts,
// written as the operations of SoundDecoder.OPS. Run as the README says, after mvn compile.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class MakeBanks {
    /**
     * Flat colour image; with several colours, cells of cell pixels across take them in turn.
     */
    static byte[] png(int w, int h, int cell, int... rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, rgb[x / cell % rgb.length]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void put(ByteArrayOutputStream out, int v) {
        out.write(v & 255);
        out.write(v >> 8 & 255);
    }

    static void put(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    /**
     * The first 19 bytes of a PNG less than 256 wide, then a record (length, offset) for each
     * entry, then the entries.
     */
    static void bank(String dir, int id, byte[]... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(png(1, 1, 1, 0), 0, 19);
        int at = 19 + 4 * entries.length;
        for (byte[] e : entries) {
            put(out, e.length);
            put(out, at);
            at += e.length;
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        try (FileOutputStream f = new FileOutputStream(dir + "/bank" + id + ".bin")) {
            out.writeTo(f);
        }
    }

    /**
     * One program: a table of entry offsets, then the operations. Entries not given run "end 0".
     */
    static class Prog {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] entries;
        Map<String, Integer> labels = new HashMap<>();
        Map<Integer, String> fixups = new HashMap<>();

        Prog(int count) {
            entries = new int[count];
            for (int i = 0; i < count; i++) {
                put(out, 0);
            }
            Arrays.fill(entries, out.size());
            op("end", 0);
        }

        Prog entry(int n) {
            entries[n] = out.size();
            return this;
        }

        Prog label(String name) {
            labels.put(name, out.size());
            return this;
        }

        /**
         * Numbers are ints, chars (the comparisons of "if") or "@label" strings.
         */
        Prog op(String name, Object... args) {
            int code = 0;
            while (!SoundDecoder.OPS[code].startsWith(name + ":")) {
                code++;
            }
            String kinds = SoundDecoder.OPS[code].substring(name.length() + 1);
            out.write(code);
            for (int k = 0; k < kinds.length(); k++) {
                Object a = args[k];
                if (kinds.charAt(k) == 's') {
                    byte[] b = ((String) a).getBytes(StandardCharsets.UTF_8);
                    put(out, b.length);
                    out.write(b, 0, b.length);
                } else if (a instanceof String) {
                    fixups.put(out.size(), ((String) a).substring(1));
                    put(out, 0);
                } else {
                    put(out, a instanceof Character ? (Character) a : (Integer) a);
                }
            }
            return this;
        }

        byte[] bytes() {
            byte[] b = out.toByteArray();
            for (int i = 0; i < entries.length; i++) {
                put(b, 2 * i, entries[i]);
            }
            for (Map.Entry<Integer, String> f : fixups.entrySet()) {
                put(b, f.getKey(), labels.get(f.getValue()));
            }
            return b;
        }
    }

    /**
     * Legend: '#' wall, '.' grass, '=' path, '~' water, 'T' tree top over the units, 'f' flowers
     * under them, 'G' a closed gate, a digit the trigger tile of that script entry. Gives the
     * stage (tile and overlay layers) and the mask, each after its width and height.
     */
    static byte[][] map(String... rows) {
        int w = rows[0].length();
        int h = rows.length;
        ByteArrayOutputStream stage = new ByteArrayOutputStream();
        ByteArrayOutputStream mask = new ByteArrayOutputStream();
        put(stage, w);
        put(stage, h);
        put(mask, w);
        put(mask, h);
        byte[] over = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = rows[y].charAt(x);
                int tile = "#.=~".indexOf(c);
                int m = c == '#' || c == '~' ? 128 : 0;
                if (c == 'T' || c == 'f') {
                    tile = 0;
                    over[y * w + x] = (byte) (c == 'T' ? 4 : 5);
                    m = c == 'T' ? 96 : 64;
                } else if (c == 'G') {
                    tile = 1;
                    over[y * w + x] = 2;
                    m = 128 | 64;
                } else if (Character.isDigit(c)) {
                    tile = 6;
                    m = 0x10 | (c - '0');
                } else {
                    // Tileset columns: 0 grass, 1 path, 2 wall, 3 water.
                    tile = new int[] {2, 0, 1, 3}[tile];
                }
                stage.write(tile);
                mask.write(m);
            }
        }
        stage.write(over, 0, over.length);
        return new byte[][] {stage.toByteArray(), mask.toByteArray()};
    }

    public static void main(String[] args) throws Exception {
        String dir = args.length > 0 ? args[0] : "src/main/resources";

        // Slot 0 once at startup, slot 1 for a new game.
        Prog main = new Prog(2);
        main.entry(0)
            .op("label", 0, "新的游戏").op("label", 1, "继续游戏")
            .op("label", 2, "游戏帮助").op("label", 3, "退出游戏")
            .op("item", 0, "金创药", "生命+10").op("item", 1, "大还丹", "生命+20")
            .op("item", 2, "玉露丸", "生命+30").op("item", 3, "小还丹", "内力+10")
            .op("item", 4, "人参", "内力+20")
            .op("icon", 0).op("end", 0);
        main.entry(1).op("level", 1);
        bank(dir, 0, main.bytes(), new byte[0]);

        bank(dir, 1, png(128, 16, 128, 0xd03030), png(32, 16, 32, 0x3030d0), png(32, 32, 32, 0x202020),
            png(64, 16, 64, 0x8030a0), png(32, 16, 32, 0xf0f0f0));
        bank(dir, 2, png(96, 48, 96, 0xd03030), png(96, 48, 96, 0x404040), png(96, 48, 96, 0x806020));

        // The startup logo, held for 25 calls of 50 ms, counted in values[90].
        Prog startup = new Prog(1);
        startup.entry(0).op("clear", 1).op("title", 6, 32, 48).op("add", 90, 1)
            .op("if", 90, '<', 25, "@done").op("end", 0).label("done").op("end", 1);
        // 0 the frame, 1 a key pressed, 2 a key released.
        Prog events = new Prog(3);
        events.entry(0).op("flush").op("shade").op("end", 0);
        events.entry(1).op("readkey").op("end", 0);
        events.entry(2).op("keyup").op("end", 0);
        bank(dir, 3, startup.bytes(), png(128, 8, 128, 0x303060), png(116, 80, 116, 0xa05020),
            png(128, 128, 128, 0x506040), png(116, 50, 116, 0x804020), png(128, 100, 128, 0x603018),
            png(64, 32, 64, 0x2040a0), png(128, 128, 128, 0xf0e0c0),
            png(128, 16, 16, 0x4a9c3a, 0xc8b070, 0x707070, 0x3060c0, 0x1e5a1e, 0xe080a0, 0xe0c040, 0),
            png(75, 16, 75, 0x807060), png(64, 64, 64, 0x905050), events.bytes());

        byte[][] map1 = map(
            "################",
            "#..............#",
            "#.........TT...#",
            "#..ff..........#",
            "#...#...#......#",
            "#..............#",
            "#..............#",
            "#~~~...........#",
            "#~~~.......TT..#",
            // Open at the west edge, where the map itself ends.
            "...............#",
            "#.............5#",
            "################");
        Prog level1 = new Prog(6);
        level1.entry(0).op("clearunits", 0)
            .op("sprite", 0, 0, 2, 16, 16).op("mode", 0, 0x10).op("pos", 0, 2, 2)
            // A wanderer penned between two walls, a tall fighter and a wide one.
            .op("sprite", 1, 1, 2, 16, 16).op("mode", 1, 0x11).op("pos", 1, 6, 4).op("script", 1, 1)
            .op("sprite", 2, 2, 2, 16, 32).op("mode", 2, 0x10).op("pos", 2, 10, 6).op("script", 2, 3)
            .op("sprite", 3, 3, 2, 32, 16).op("mode", 3, 0x10).op("pos", 3, 12, 4).op("script", 3, 4)
            .op("view", 0, 0).op("fadein", 1).op("end", 0);
        level1.entry(1).op("msg", 0, "少侠请留步。前方山贼横行，东边的大汉最是凶狠，南边的洞口通往师父的住处。")
            .op("script", 1, 2).op("end", 0);
        level1.entry(2).op("msg", 0, "一路小心！").op("end", 0);
        level1.entry(3).op("if", 21, '=', 0, "@beaten")
            .op("msg", 0, "来者何人？看招！")
            .op("enterfight", 0).op("fighter", 0, 1).op("fighter", 1, 2).op("fighter", 2, 0)
            .op("fightmsg", 0, 0, "两名山贼拦住了去路。").op("fight", 0, 10).op("leavefight")
            .op("if", 10, '=', 8, "@lost").op("set", 21, 1).op("jump", "@beaten")
            .label("lost").op("end", 7)
            .label("beaten").op("msg", 0, "好身手，佩服！").op("end", 0);
        level1.entry(4).op("msg", 0, "接我一招！")
            .op("enterfight", 0).op("fighter", 1, 1).op("fighter", 2, 0)
            .op("fight", 1, 10).op("leavefight")
            .op("if", 10, '=', 8, "@lost").op("msg", 0, "后会有期。").op("end", 0)
            .label("lost").op("end", 7);
        level1.entry(5).op("fadeout", 1).op("level", 2);

        byte[][] map2 = map(
            "################",
            "#......#.......#",
            "#......#.......#",
            "#..f...#...T...#",
            "#......#.......#",
            "#......G.......#",
            "#......#.......#",
            "#......#.......#",
            // A save keeps no mask, so after a continue the gate is shut again: a way round.
            "#..............#",
            "################");
        Prog level2 = new Prog(2);
        // The gate opens, and the player is walked up to it and grows stronger.
        level2.entry(0).op("clearunits", 0)
            .op("sprite", 0, 0, 2, 16, 16).op("mode", 0, 0x10).op("pos", 0, 2, 5).op("dir", 0, 3)
            .op("sprite", 1, 4, 2, 16, 16).op("mode", 1, 0x10).op("pos", 1, 11, 5).op("script", 1, 1)
            .op("view", 0, 1).op("fadein", 1)
            .op("camera", 6, 1).op("mask", 7, 5, 0).op("map", 500).op("camera", 0, 1)
            .op("walk", 0, 5, 4).op("stats", 1, 40)
            .op("msg", 0, "石门开了，你的功力也大有长进。").op("end", 0);
        level2.entry(1).op("msg", 0, "好徒儿，今日就到这里，回去吧。").op("end", 1);

        bank(dir, 4, map1[0], map1[1], level1.bytes(), map2[0], map2[1], level2.bytes());
    }
}
