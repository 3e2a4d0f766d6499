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

/**
 * Every generated entry is gathered in packs, and main writes each pack file at the end. A sprite
 * or level can therefore add entries to any pack in any order, and a later put to the same pack
 * and entry replaces the earlier data.
 */
public class MakePacks {
    static File src, out;
    /**
     * Maps a pack file name to its entries by index. TreeMap keeps the entries sorted, so pack()
     * can take the highest index as the count.
     */
    static Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        // Headless mode lets the AWT drawing in flat() and font() run without a display.
        System.setProperty("java.awt.headless", "true");
        src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // Pack 0 is written directly as a MIME list rather than through packs, so it has no pack
        // header.
        Files.write(new File(out, "0").toPath(), mimeList("audio/x-wav"));
        Bytes ints = new Bytes();
        // Entry 0 of pack 1 holds the values 0 to 255 as little-endian ints, 1024 bytes in all.
        for (int k = 0; k < 256; k++) ints.i32(k);
        put("1", 0, ints.toArray());
        for (int t = 0; t <= 8; t++) put("2", t, textTable(new File(src, "text/" + t + ".txt")));
        // Pack 3 gets entries 1 to 22. Entry 0 is never put, so pack() writes it as an empty
        // entry.
        for (int s = 1; s < 23; s++) put("3", s, silentWav());
        sprites(lines(new File(src, "sprites.txt")));
        File levels = new File(src, "levels");
        for (int l = 0; l < 6; l++) {
            File f = new File(levels, l + ".txt");
            // A missing level file is skipped, and its pack file is then not written at all.
            if (f.exists()) Level.build(l, Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, TreeMap<Integer, byte[]>> e : packs.entrySet())
            Files.write(new File(out, e.getKey()).toPath(), pack(e.getValue()));
    }

    static void put(String pack, int entry, byte[] data) {
        packs.computeIfAbsent(pack, k -> new TreeMap<>()).put(entry, data);
    }

    static List<String> lines(File f) throws IOException {
        List<String> r = new ArrayList<>();
        // Drops blank lines and lines that begin with '#' plus a space. A '#' followed by anything
        // else is kept, and kept lines are not trimmed.
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            if (!l.trim().isEmpty() && !l.startsWith("# ")) r.add(l);
        return r;
    }

    // short count, short chunkCount, short chunkStart, int offsets[count + 1], entries (type byte + data)
    static byte[] pack(TreeMap<Integer, byte[]> entries) {
        // Entries run from 0 to the highest key, and a missing index becomes an entry holding only
        // its type byte. A pack exists only after a put, so lastKey always finds a key.
        int count = entries.lastKey() + 1;
        Bytes b = new Bytes();
        b.i16(count).i16(1).i16(0);
        // Offsets count from the start of the file, and the extra final offset marks the end of
        // the last entry. For entries 0 (3 bytes) and 2 (5 bytes): count is 3, the first offset is
        // 6 + 16 = 22, then 26, 27 and 33.
        int at = 6 + 4 * (count + 1);
        for (int k = 0; k <= count; k++) {
            b.i32(at);
            if (k < count) at += 1 + (entries.containsKey(k) ? entries.get(k).length : 0);
        }
        for (int k = 0; k < count; k++) {
            // Every entry gets type byte 0 in front of its data.
            b.u8(0);
            if (entries.containsKey(k)) b.raw(entries.get(k));
        }
        return b.toArray();
    }

    static byte[] mimeList(String... types) {
        Bytes b = new Bytes();
        // The count and each length are single bytes, so u8 keeps only their low 8 bits.
        b.u8(types.length);
        for (String t : types) {
            byte[] s = t.getBytes(StandardCharsets.UTF_8);
            b.u8(s.length).raw(s);
        }
        return b.toArray();
    }

    // short count, short offsets[count + 1], UTF-8 texts; a literal \n in a line is a line break
    static byte[] textTable(File f) throws IOException {
        // Every line becomes a text, blank ones included, so text k is line k of the file.
        List<String> texts = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Bytes b = new Bytes();
        b.i16(texts.size());
        for (String t : texts) {
            // Offsets are 16-bit byte positions in the UTF-8 data, not character counts. For the
            // lines "Hi" and "Yes", the table is count 2 with offsets 0, 2, 5.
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
        // The RIFF size 36 + n is the file's total of 44 + n bytes minus the 8-byte RIFF header.
        // The format chunk says PCM, one channel, 8000 samples and 8000 bytes per second, block
        // align 1, 8 bits.
        b.raw("RIFF".getBytes()).i32(36 + n).raw("WAVEfmt ".getBytes()).i32(16).i16(1).i16(1).i32(8000).i32(8000).i16(1).i16(8);
        b.raw("data".getBytes()).i32(n);
        // 128 is the zero level of unsigned 8-bit PCM, and 800 samples at 8000 Hz fill the 0.1 s.
        for (int k = 0; k < n; k++) b.u8(128);
        return b.toArray();
    }

    // sprite PACK ENTRY ORIGIN(c centred | b bottom-centre | tl top-left) FRAMES ANIMS FRAMES-PER-ANIM, then its
    // modules ("module W H RRGGBB") and frames that differ from the rule "frame k = module k % modules at the origin"
    // ("frame K MODULE DX DY"; a sprite that lists one has module 0 in its other frames); anim a shows frames
    // a * FRAMES-PER-ANIM ... ;   or:  font PACK ENTRY SIZE
    static void sprites(List<String> lines) throws IOException {
        for (int k = 0; k < lines.size(); k++) {
            // A sprite header's fields are pack, entry, origin, frame count, anim count and frames
            // per anim. A font line's fields are pack, entry and size.
            String[] f = lines.get(k).trim().split("\\s+");
            if (f[0].equals("font")) {
                put(f[1], Integer.parseInt(f[2]), font(Integer.parseInt(f[3])));
                continue;
            }
            List<int[]> modules = new ArrayList<>();
            List<Integer> colours = new ArrayList<>();
            Map<Integer, int[]> explicit = new TreeMap<>();
            // Consumes the following lines up to the next sprite or font header. A module line
            // adds a module, and any other line is read as an explicit frame.
            while (k + 1 < lines.size() && !lines.get(k + 1).trim().matches("(sprite|font) .*")) {
                String[] m = lines.get(++k).trim().split("\\s+");
                if (m[0].equals("module")) {
                    modules.add(new int[]{0, 0, Integer.parseInt(m[1]), Integer.parseInt(m[2])});
                    colours.add(Integer.parseInt(m[3], 16));
                } else {
                    // An explicit frame becomes a single part {module, dx, dy, flags 0}.
                    explicit.put(Integer.parseInt(m[1]), new int[]{Integer.parseInt(m[2]), Integer.parseInt(m[3]), Integer.parseInt(m[4]), 0});
                }
            }
            int frames = Integer.parseInt(f[4]), anims = Integer.parseInt(f[5]), perAnim = Integer.parseInt(f[6]);
            int[][] parts = new int[frames][];
            for (int n = 0; n < frames; n++) {
                // Needs at least one module. A default frame's offset places its origin: tl gives
                // 0, 0; c gives -w/2, -h/2; b gives -w/2, -h. A 16x24 module with origin b is
                // drawn at -8, -24.
                int mod = explicit.isEmpty() ? n % modules.size() : 0;
                int[] m = modules.get(mod);
                parts[n] = explicit.containsKey(n) ? explicit.get(n) : new int[]{mod,
                        f[3].equals("tl") ? 0 : -m[2] / 2, f[3].equals("c") ? -m[3] / 2 : f[3].equals("b") ? -m[3] : 0, 0};
            }
            int[][] animFrames = new int[anims][];
            for (int a = 0; a < anims; a++) {
                // Each anim step is a {frame, dx, dy} triple with zero offsets, and the frame
                // numbers cycle. With 6 frames and 4 per anim, anim 1 shows 4, 5, 0, 1.
                animFrames[a] = new int[perAnim * 3];
                for (int t = 0; t < perAnim; t++) animFrames[a][t * 3] = (a * perAnim + t) % frames;
            }
            // Arguments are evaluated left to right, so flat() fills in each module's x before
            // modules.toArray collects the module arrays.
            put(f[1], Integer.parseInt(f[2]), sprite(flat(modules, colours), modules.toArray(new int[0][]), parts, animFrames, new int[]{0}));
        }
    }

    // the modules side by side, each a flat colour with a darker edge
    static BufferedImage flat(List<int[]> modules, List<Integer> colours) {
        // h starts at 1, so the image is never zero rows high. An empty module list still gives
        // width 0, which BufferedImage rejects.
        int w = 0, h = 1;
        for (int[] m : modules) {
            // Lays the modules left to right at y 0 and stores each one's x in m[0]. Modules 8x8
            // and 16x24 land at x 0 and 8 in a 24x24 image.
            m[0] = w;
            w += m[2];
            h = Math.max(h, m[3]);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int k = 0; k < modules.size(); k++) {
            int[] m = modules.get(k);
            Color col = new Color(colours.get(k));
            g.setColor(col);
            g.fillRect(m[0], 0, m[2], m[3]);
            // Modules of 2 pixels or less in either direction get no edge, since the edge would
            // cover them completely.
            if (m[2] > 2 && m[3] > 2) {
                g.setColor(col.darker());
                g.drawRect(m[0], 0, m[2] - 1, m[3] - 1);
            }
        }
        return img;
    }

    // glyphs ' '..'\u00ff' drawn from a system font, white with a black outline; palettes recolour the white
    static byte[] font(int size) throws IOException {
        Font awt = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(awt);
        // Glyph c is character c + 32, so 'A' (65) is module 33. Modules sit side by side, each
        // one pixel wider than the character's advance.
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
        // Pass 0 draws each glyph in black, shifted one pixel left, right, up and down. Pass 1
        // then draws it in white unshifted on top, which leaves a one-pixel black outline.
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
        // A font sprite carries only modules and the five palette colours; its frame and anim
        // lists are empty.
        return sprite(img, modules, new int[0][], new int[0][], new int[]{0xFFFFFF, 0xFFE040, 0x606060, 0xFFFFFF, 0xFF5020});
    }

    // int pngLength, png, short modules {x, y, w, h}, short frames {byte parts {module, dx, dy, byte flags}},
    // short anims {byte count {frame, dx, dy}}, byte palettes {int colour}
    static byte[] sprite(BufferedImage img, int[][] modules, int[][] frames, int[][] anims, int[] palettes) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Bytes b = new Bytes();
        // The image is embedded as PNG bytes, preceded by their length.
        b.i32(png.size()).raw(png.toByteArray());
        b.i16(modules.length);
        for (int[] m : modules) b.i16(m[0]).i16(m[1]).i16(m[2]).i16(m[3]);
        b.i16(frames.length);
        for (int[] f : frames) {
            // A frame array is a run of 4-int parts and an anim array a run of 3-int steps. Their
            // counts are single bytes.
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

    // A level pack: entry 0 its data (objects in GameCanvas.readObject's form), 1 its front tiles, 2 its back tiles.
    // Source: "size COLS ROWS BACKWIDTH", "map" + ROWS lines ('#' '=' 'x' '-' solid tiles; '.' empty: the back layer
    // shows, or a dark wall where BACKWIDTH is 0), "back" + ROWS lines, then one line per zone, actor, trigger and
    // script track (positions in tiles); see src/data/levels/0.txt.
    static class Level {
        /**
         * A character's index in FRONT or BACK is its tile number. Front tile 4, the fifth colour
         * in build's front tile set, is the wall used when BACKWIDTH is 0. KINDS order matches the
         * kind codes in record().
         */
        static final String FRONT = "#=x-", BACK = "wbp";
        static final String[] KINDS = {"enemy", "boss", "pickup", "trigger"};

        static void build(int level, List<String> lines) throws IOException {
            // A size line must come before map and back, because those sections write into the
            // arrays it allocates.
            int cols = 0, rows = 0, backWidth = 1, px = 0, py = 0;
            byte[] front = null, back = null, grid = null;
            List<int[]> zones = new ArrayList<>();
            Bytes records = new Bytes();
            int recordCount = 0;
            TreeMap<Integer, List<byte[]>> scripts = new TreeMap<>();
            for (int k = 0; k < lines.size(); k++) {
                String[] f = lines.get(k).trim().split("\\s+");
                switch (f[0]) {
                    // Lines are trimmed and split on whitespace, so a blank line gives "" and a
                    // comment needs '#' as its own first token.
                    case "":
                    case "#":
                        break;
                    case "size":
                        cols = num(f[1]); rows = num(f[2]); backWidth = num(f[3]);
                        front = new byte[cols * rows];
                        grid = new byte[cols * rows];
                        // At least one back byte is kept even when BACKWIDTH is 0.
                        back = new byte[Math.max(1, backWidth * rows)];
                        break;
                    case "map":
                    case "back":
                        boolean isFront = f[0].equals("map");
                        int w = isFront ? cols : backWidth;
                        for (int r = 0; r < rows; r++) {
                            // Each section reads its next ROWS lines itself, so map rows never
                            // reach the switch. Short rows are padded with '.'.
                            String row = lines.get(++k);
                            for (int c = 0; c < w; c++) {
                                int t = (isFront ? FRONT : BACK).indexOf(c < row.length() ? row.charAt(c) : '.');
                                // Only front rows mark grid, with 1 for a solid character; for
                                // back rows the index and value are both 0, so grid is unchanged.
                                // A character outside the string gives -1, stored as byte 255,
                                // except an empty front tile when BACKWIDTH is 0, which becomes 4.
                                // '=' gives 1.
                                grid[isFront ? r * w + c : 0] |= (byte) (isFront && t >= 0 ? 1 : 0);
                                (isFront ? front : back)[r * w + c] = (byte) (t < 0 && isFront && backWidth == 0 ? 4 : t);
                            }
                        }
                        break;
                    case "zone":
                        // A zone becomes a pixel rectangle {left, top, right, bottom, 0}: zone 2 3
                        // 4 5 gives 20, 30, 60, 80.
                        zones.add(new int[]{num(f[1]) * 10, num(f[2]) * 10, (num(f[1]) + num(f[3])) * 10, (num(f[2]) + num(f[4])) * 10, 0});
                        break;
                    case "player":
                        // The player sits at the tile's horizontal middle and bottom edge: player
                        // 2 13 gives 25, 140.
                        px = num(f[1]) * 10 + 5; py = num(f[2]) * 10 + 10;
                        break;
                    case "enemy":
                    case "boss":
                    case "pickup":
                    case "trigger":
                        records.raw(record(f));
                        recordCount++;
                        break;
                    default:
                        // Any other first word starts a script track, grouped by the script id in
                        // f[1]. The TreeMap orders the scripts by id.
                        scripts.computeIfAbsent(num(f[1]), n -> new ArrayList<>()).add(track(f));
                }
            }
            Bytes b = new Bytes();
            // The level data is a fixed sequence of headed values. It holds the sizes and player
            // position, the front tiles, and a zeroed block per layer of one byte per four tiles
            // rounded up (80 x 15 tiles give 300). Then come the back tiles, the solid grid, the
            // zones, the script tracks, the script ids and the records.
            ints(b, new int[]{cols, rows, backWidth, px, py});
            bytes(b, front);
            bytes(b, new byte[(cols * rows + 3) / 4]);
            bytes(b, back);
            bytes(b, new byte[(backWidth * rows + 3) / 4]);
            bytes(b, grid);
            header(b, 2, 6, zones.size());
            for (int[] z : zones) ints(b, z);
            header(b, 3, 4, scripts.size());
            for (List<byte[]> tracks : scripts.values()) {
                header(b, 2, 4, tracks.size());
                for (byte[] t : tracks) bytes(b, t);
            }
            // The ids come in the same ascending order as the track lists above, so the k-th id
            // belongs to the k-th script.
            header(b, 1, 1, scripts.size());
            for (int id : scripts.keySet()) b.i16(id);
            bytes(b, records.toArray());
            // Level l goes to pack 7 + l, so levels 0 to 5 fill packs 7 to 12.
            String pack = String.valueOf(7 + level);
            put(pack, 0, b.toArray());
            // Front tile k has colour k, matching FRONT's four characters plus the wall at 4. The
            // three back colours match BACK's characters.
            put(pack, 1, tiles(new int[]{0x707070, 0x8a5a2a, 0xb08040, 0x9a6a3a, 0x181c28}));
            put(pack, 2, tiles(new int[]{0x203050, 0x302820, 0x404858}));
        }

        static int num(String s) {
            return Integer.parseInt(s);
        }

        // 10x10 tiles, frame k = tile k with its origin at the top left
        static byte[] tiles(int[] colours) throws IOException {
            // Builds one plain 10x10 module per colour, which flat() lays out as a strip 10 pixels
            // high, and gives each its own single-part frame.
            List<int[]> modules = new ArrayList<>();
            List<Integer> c = new ArrayList<>();
            int[][] frames = new int[colours.length][];
            for (int k = 0; k < colours.length; k++) {
                modules.add(new int[]{0, 0, 10, 10});
                c.add(colours[k]);
                frames[k] = new int[]{k, 0, 0, 0};
            }
            return sprite(flat(modules, c), modules.toArray(new int[0][]), frames, new int[0][], new int[]{0});
        }

        // 14 bytes: kind, state, x, y (short, pixels: feet of actors, top left of triggers), flags, param2,
        // sprite (255: none), param1, width or health, height
        static byte[] record(String[] f) {
            // Kind codes follow the KINDS order: enemy 9, boss 21, pickup 17, trigger 22.
            int kind = new int[]{9, 21, 17, 22}[java.util.Arrays.asList(KINDS).indexOf(f[0])];
            int x = num(f[1]) * 10, y = num(f[2]) * 10, state = 0, flags = 0, sprite = 255, p1 = 0, p2 = 0, w = 0, h = 0;
            switch (f[0]) {
                case "enemy":
                    // Actors move to the middle of their tile's bottom edge. An enemy line with a
                    // fifth field gets state 38 and flag 0x20, otherwise state 2. Its param1 is
                    // f[3], and its health is 200 when that is 2, else 100. "enemy 30 13 1" gives
                    // x 305, y 140, health 100.
                    x += 5; y += 10; sprite = 1; state = f.length > 4 ? 38 : 2; flags = state == 38 ? 0x20 : 0;
                    p1 = num(f[3]);
                    w = p1 == 2 ? 200 : 100;
                    break;
                case "boss":
                    x += 5; y += 10; sprite = 2; state = 1; w = 1500;
                    break;
                case "pickup":
                    // life, ammo and coin give states 10, 11 and 12; any other word gives 9.
                    x += 5; y += 10; sprite = 3; state = 10 + java.util.Arrays.asList("life", "ammo", "coin").indexOf(f[3]);
                    p1 = f.length > 4 ? num(f[4]) : 0;
                    break;
                default:
                    // Trigger fields are X Y W H TYPE [P1 [P2]], in tiles. TYPE maps to states 1
                    // to 6 in list order, and an unknown type to 0.
                    w = num(f[3]) * 10; h = num(f[4]) * 10;
                    state = 1 + java.util.Arrays.asList("exit", "checkpoint", "timer", "dialog", "script", "region").indexOf(f[5]);
                    p1 = f.length > 6 ? num(f[6]) : 0;
                    p2 = f.length > 7 ? num(f[7]) : 0;
            }
            // u8 keeps the low byte, so param values above 255 wrap, while x, y, w and h are
            // 16-bit.
            return new Bytes().u8(kind).u8(state).i16(x).i16(y).u8(flags).u8(p2).u8(sprite).u8(p1).i16(w).i16(h).toArray();
        }

        // "track SCRIPT camera|actor RECORD|spawn SPRITE: TICK CMD ARGS, CMD ARGS; TICK ..."
        static byte[] track(String[] f) {
            // Rejoining the tokens collapses runs of spaces. Everything before ':' is the head,
            // and everything after it holds the frames.
            String line = String.join(" ", f);
            String[] head = line.substring(0, line.indexOf(':')).trim().split("\\s+");
            // op is 1 for camera, 2 for actor, 3 for spawn and 0 otherwise, and it also picks the
            // move opcode below. The following short is the record or sprite number, 0 if absent.
            int op = java.util.Arrays.asList("camera", "actor", "spawn").indexOf(head[2]) + 1;
            // "track 1 camera: 0 move 30 0" gives 01 00 and short 0, then tick 0, count 1, opcode
            // 11, 300, 0, and finally the closing 4.
            Bytes b = new Bytes().u8(op).u8(0).i16(head.length > 3 ? num(head[3]) : 0);
            // Each ';'-separated frame must hold a tick and at least one command. first[0] is the
            // tick and first[1] the first command, and each frame is written as tick, command
            // count, commands.
            for (String frame : line.substring(line.indexOf(':') + 1).split(";")) {
                String[] cmds = frame.trim().split(",");
                String[] first = cmds[0].trim().split("\\s+", 2);
                cmds[0] = first[1];
                b.i16(num(first[0])).u8(cmds.length);
                for (String cmd : cmds) {
                    String[] a = cmd.trim().split("\\s+");
                    int args = a.length - 1;
                    switch (a[0]) {
                        // Move and center positions are given in tiles and stored as pixels, times
                        // 10. Sound and hint arguments are stored as given.
                        case "move": b.u8(op == 1 ? 11 : 21).i16(num(a[1]) * 10).i16(num(a[2]) * 10); break;
                        case "center": b.u8(12).i16(num(a[1]) * 10).i16(num(a[2]) * 10); break;
                        case "state": b.u8(22).u8(num(a[1])); break;
                        case "flags": b.u8(23).i16(num(a[1])).i16(0); break;
                        case "unflags": b.u8(24).i16(num(a[1])).i16(0); break;
                        // A sys opcode is 36 plus its argument count, followed by the arguments as
                        // shorts: "sys 5 7" gives 38, 5, 7.
                        case "sys": b.u8(36 + args); break;
                        case "sound": b.u8(102).i16(num(a[1])); break;
                        case "stopsound": b.u8(103); break;
                        case "hint": b.u8(107).i16(num(a[1])).i16(num(a[2])); break;
                        // An unknown command stops the build with the command's text.
                        default: throw new IllegalArgumentException(cmd);
                    }
                    if (a[0].equals("sys")) for (int k = 1; k < a.length; k++) b.i16(num(a[k]));
                }
            }
            // A closing short 4 ends the track after its last frame.
            return b.i16(4).toArray();
        }

        static void header(Bytes b, int type, int bits, int length) {
            // The byte holds the type in its high four bits, bit 3 as the long-length flag, and
            // bits in the low three. A length over 255 takes a short, so a 300-byte array with
            // type 0 becomes 08, 2C, 01.
            b.u8(type << 4 | (length > 255 ? 8 : 0) | bits);
            if (length > 255) b.i16(length); else b.u8(length);
        }

        static void ints(Bytes b, int[] v) {
            header(b, 2, 2, v.length);
            for (int x : v) b.i32(x);
        }

        static void bytes(Bytes b, byte[] v) {
            header(b, 0, 0, v.length);
            b.raw(v);
        }
    }

    static class Bytes {
        /**
         * Values are written little-endian: i16(300) gives 2C 01 and i16(-8) gives F8 FF. u8 keeps
         * only the low 8 bits of its argument.
         */
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Bytes u8(int v) { o.write(v); return this; }
        Bytes i16(int v) { return u8(v).u8(v >> 8); }
        Bytes i32(int v) { return i16(v).i16(v >> 16); }
        Bytes raw(byte[] b) { o.write(b, 0, b.length); return this; }
        byte[] toArray() { return o.toByteArray(); }
    }
}
