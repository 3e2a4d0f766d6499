// Builds the game's resource files ("/0" .. "/12") from the plain sources in src/data.
// Run by the build: java tools/MakePacks.java src/data target/classes
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class MakePacks {
    static File src, out;
    static Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        Files.write(new File(out, "0").toPath(), mimeList("audio/x-wav"));
        Bytes ints = new Bytes();
        for (int k = 0; k < 256; k++) ints.i32(k);
        put("1", 0, ints.toArray());
        for (int t = 0; t <= 8; t++) put("2", t, textTable(new File(src, "text/" + t + ".txt")));
        for (int s = 1; s < 23; s++) put("3", s, silentWav());
        for (String line : lines(new File(src, "sprites.txt"))) sprite(line.trim().split("\\s+"));
        File levels = new File(src, "levels");
        for (int l = 0; l < 6; l++) {
            File f = new File(levels, l + ".txt");
            if (f.exists()) Level.build(l, lines(f));
        }
        for (Map.Entry<String, TreeMap<Integer, byte[]>> e : packs.entrySet())
            Files.write(new File(out, e.getKey()).toPath(), pack(e.getValue()));
    }

    static void put(String pack, int entry, byte[] data) {
        packs.computeIfAbsent(pack, k -> new TreeMap<>()).put(entry, data);
    }

    static List<String> lines(File f) throws IOException {
        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            if (!l.trim().isEmpty() && !l.trim().startsWith("#")) r.add(l);
        return r;
    }

    // short count, short chunkCount, short chunkStart, int offsets[count + 1], entries (type byte + data)
    static byte[] pack(TreeMap<Integer, byte[]> entries) {
        int count = entries.lastKey() + 1;
        Bytes b = new Bytes();
        b.i16(count).i16(1).i16(0);
        int at = 6 + 4 * (count + 1);
        for (int k = 0; k <= count; k++) {
            b.i32(at);
            if (k < count) at += 1 + (entries.containsKey(k) ? entries.get(k).length : 0);
        }
        for (int k = 0; k < count; k++) {
            b.u8(0);
            if (entries.containsKey(k)) b.raw(entries.get(k));
        }
        return b.toArray();
    }

    static byte[] mimeList(String... types) {
        Bytes b = new Bytes();
        b.u8(types.length);
        for (String t : types) {
            byte[] s = t.getBytes(StandardCharsets.UTF_8);
            b.u8(s.length).raw(s);
        }
        return b.toArray();
    }

    // short count, short offsets[count + 1], UTF-8 texts; a literal \n in a line is a line break
    static byte[] textTable(File f) throws IOException {
        List<String> texts = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Bytes b = new Bytes();
        b.i16(texts.size());
        for (String t : texts) {
            b.i16(data.size());
            data.write(t.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
        }
        b.i16(data.size());
        return b.raw(data.toByteArray()).toArray();
    }

    // 0.1 s of 8 kHz 8-bit mono silence
    static byte[] silentWav() {
        int n = 800;
        Bytes b = new Bytes();
        b.raw("RIFF".getBytes()).i32(36 + n).raw("WAVEfmt ".getBytes()).i32(16).i16(1).i16(1).i32(8000).i32(8000).i16(1).i16(8);
        b.raw("data".getBytes()).i32(n);
        for (int k = 0; k < n; k++) b.u8(128);
        return b.toArray();
    }

    // pack entry width height origin(c|tl) frames anims framesPerAnim colour...   or   pack entry font size
    static void sprite(String[] f) throws IOException {
        if (f[2].equals("font")) {
            put(f[0], Integer.parseInt(f[1]), font(Integer.parseInt(f[3])));
            return;
        }
        int w = Integer.parseInt(f[2]), h = Integer.parseInt(f[3]);
        boolean centred = f[4].equals("c");
        int frames = Integer.parseInt(f[5]), anims = Integer.parseInt(f[6]), perAnim = Integer.parseInt(f[7]);
        int colours = f.length - 8;
        BufferedImage img = new BufferedImage(w * colours, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int c = 0; c < colours; c++) {
            Color col = new Color(Integer.parseInt(f[8 + c], 16));
            g.setColor(col);
            g.fillRect(c * w, 0, w, h);
            if (w > 2 && h > 2) {
                g.setColor(col.darker());
                g.drawRect(c * w, 0, w - 1, h - 1);
            }
        }
        int[][] modules = new int[colours][];
        for (int c = 0; c < colours; c++) modules[c] = new int[]{c * w, 0, w, h};
        int[][] frameParts = new int[frames][];
        for (int k = 0; k < frames; k++)
            frameParts[k] = new int[]{k % colours, centred ? -w / 2 : 0, centred ? -h / 2 : 0, 0};
        int[][] animFrames = new int[anims][];
        for (int a = 0; a < anims; a++) {
            animFrames[a] = new int[perAnim * 3];
            for (int t = 0; t < perAnim; t++) animFrames[a][t * 3] = (a * perAnim + t) % frames;
        }
        put(f[0], Integer.parseInt(f[1]), sprite(img, modules, frameParts, animFrames, new int[]{0}));
    }

    // glyphs ' '..'\u00ff' drawn from a system font, white with a black outline; palettes recolour the white
    static byte[] font(int size) throws IOException {
        Font awt = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(awt);
        int h = fm.getAscent() + fm.getDescent() + 1;
        int[][] modules = new int[224][];
        int x = 0;
        for (int c = 0; c < 224; c++) {
            int w = fm.charWidth((char) (c + 32)) + 1;
            modules[c] = new int[]{x, 0, w, h};
            x += w;
        }
        BufferedImage img = new BufferedImage(x, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(awt);
        for (int pass = 0; pass < 2; pass++) {
            g.setColor(pass == 0 ? Color.BLACK : Color.WHITE);
            for (int c = 0; c < 224; c++) {
                String s = String.valueOf((char) (c + 32));
                if (pass == 0) {
                    for (int d = 0; d < 4; d++)
                        g.drawString(s, modules[c][0] + (d == 0 ? -1 : d == 1 ? 1 : 0), fm.getAscent() + (d == 2 ? -1 : d == 3 ? 1 : 0));
                } else {
                    g.drawString(s, modules[c][0], fm.getAscent());
                }
            }
        }
        return sprite(img, modules, new int[0][], new int[0][], new int[]{0xFFFFFF, 0xFFE040, 0x606060, 0xFFFFFF, 0xFF5020});
    }

    // int pngLength, png, short modules {x, y, w, h}, short frames {byte parts {module, dx, dy, byte flags}},
    // short anims {byte count {frame, dx, dy}}, byte palettes {int colour}
    static byte[] sprite(BufferedImage img, int[][] modules, int[][] frames, int[][] anims, int[] palettes) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Bytes b = new Bytes();
        b.i32(png.size()).raw(png.toByteArray());
        b.i16(modules.length);
        for (int[] m : modules) b.i16(m[0]).i16(m[1]).i16(m[2]).i16(m[3]);
        b.i16(frames.length);
        for (int[] f : frames) {
            b.u8(f.length / 4);
            for (int k = 0; k < f.length; k += 4) b.i16(f[k]).i16(f[k + 1]).i16(f[k + 2]).u8(f[k + 3]);
        }
        b.i16(anims.length);
        for (int[] a : anims) {
            b.u8(a.length / 3);
            for (int v : a) b.i16(v);
        }
        b.u8(palettes.length);
        for (int p : palettes) b.i32(p);
        return b.toArray();
    }

    static class Level {
        static void build(int level, List<String> lines) {
        }
    }

    static class Bytes {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Bytes u8(int v) { o.write(v); return this; }
        Bytes i16(int v) { return u8(v).u8(v >> 8); }
        Bytes i32(int v) { return i16(v).i16(v >> 16); }
        Bytes raw(byte[] b) { o.write(b, 0, b.length); return this; }
        byte[] toArray() { return o.toByteArray(); }
    }
}
