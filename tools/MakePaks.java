import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Writes the game's nine data files into the folder given as the argument, run by the build as
 * {@code java tools/MakePaks.java target/classes}. Placeholder content: every image is a plain box
 * (one colour per kind of thing), every sound a MIDI file with no notes.
 */
public class MakePaks {
    // Layers per level, as Resources.levelTable lays out levels.pak (levels 4 and 5 have one).
    static final int[] LAYERS = {2, 2, 2, 1, 1, 2, 2};
    // Tile class of each tileset frame (Resources.solidFlags): floor, hiding place, wall, closed
    // door (solid), open door.
    static final int[] CLASSES = {0, 1, 2, 7, 0};

    public static void main(String[] args) throws IOException {
        // Without an argument the files go to the working folder.
        Path dir = Path.of(args.length > 0 ? args[0] : ".");
        Files.createDirectories(dir);
        // Order matters: level i gives actions entry i + 1, scripts entry i and text bank i.
        Lvl[] levels = {level1(), level2(), level3(), level4(), level5(), level6(), level7()};
        List<byte[]> actions = new ArrayList<>(), layers = new ArrayList<>();
        List<byte[]> scripts = new ArrayList<>(), texts = new ArrayList<>();
        // entry 0: shared paths (none), 1 + L: level L's paths, 8..42: one byte, skipped
        actions.add(new byte[1]);
        for(int i = 0; i < levels.length; i++) {
            actions.add(levels[i].paths());
            layers.addAll(levels[i].layers(LAYERS[i]));
            scripts.add(levels[i].records.toByteArray());
            texts.add(textBank(levels[i].texts));
        }
        // Pads actions.pak to 43 entries, indices 0..42.
        while(actions.size() < 43) {
            actions.add(new byte[1]);
        }
        // The fixed banks follow the seven level banks as text banks 7..11, in this order.
        for(String[] bank : new String[][] {BOOT, MENU, TITLE, CREDITS, ENDING}) {
            texts.add(textBank(bank));
        }
        // sprites.pak entry 0 holds banks 0..19 back to back (loadSprites); entry i repeats bank i
        // alone for the reload of bank 16 in runMenuCommand(0).
        byte[][] banks = spriteBanks();
        Out all = new Out();
        List<byte[]> sprites = new ArrayList<>();
        for(byte[] b : banks) {
            all.add(b);
        }
        // Entry 0 of sprites.pak is all twenty banks joined.
        sprites.add(all.toByteArray());
        // Bank 0 appears only in entry 0, so entry i holds bank i for i from 1 to 19.
        sprites.addAll(Arrays.asList(banks).subList(1, banks.length));
        write(dir, "actions.pak", actions);
        write(dir, "fonts.pak", List.of(fontTable()));
        write(dir, "levels.pak", layers);
        write(dir, "scripts.pak", scripts);
        // Seventeen identical silent sounds, one per sound entry.
        write(dir, "sounds.pak", Collections.nCopies(17, SILENT_MIDI));
        write(dir, "sprites.pak", sprites);
        write(dir, "sprites_fonts.pak", List.of(fontBank()));
        write(dir, "texts.pak", texts);
        write(dir, "tilesets.pak", List.of(tileset(INDOOR), tileset(YARD)));
    }

    // ---- containers and bytes -------------------------------------------------------------

    // A growing byte buffer with the little- and big-endian writers the files need.
    static final class Out extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so u8(300) writes 44 and a
         * negative value its low byte.
         */
        Out u8(int v) { write(v); return this; }
        /**
         * Low byte first: u16(0x1234) writes 34 12.
         */
        Out u16(int v) { write(v); write(v >> 8); return this; }
        /**
         * High byte first, used for script records.
         */
        Out u16be(int v) { write(v >> 8); write(v); return this; }
        /**
         * Two little-endian halves: u32(0x10A18) writes 18 0A 01 00.
         */
        Out u32(int v) { return u16(v).u16(v >> 16); }
        Out add(byte[] b) { writeBytes(b); return this; }
    }

    // Container (loadPak): u16 LE count, one u32 LE offset per entry counted from the end of the
    // header, then the entries. An extra empty entry marks the end, so every real entry has a size.
    static void write(Path dir, String name, List<byte[]> entries) throws IOException {
        // The count includes the end marker: three entries are stored with a count of 4.
        Out o = new Out().u16(entries.size() + 1);
        int offset = 0;
        for(byte[] e : entries) {
            // Offsets count from the end of the header: entries of 5 and 3 bytes get 0 and 5.
            o.u32(offset);
            offset += e.length;
        }
        // The marker's offset is the total data length, 8 in that case, so the last real entry's
        // size is the difference and the marker's is 0.
        o.u32(offset);
        for(byte[] e : entries) {
            o.add(e);
        }
        Files.write(dir.resolve(name), o.toByteArray());
    }

    // Text bank (loadTexts): u16 LE count, the lengths, then the ASCII bytes.
    static byte[] textBank(String... s) {
        // Count and lengths are u16, so at most 65535 texts of up to 65535 characters each.
        Out o = new Out().u16(s.length);
        for(String t : s) {
            // length() counts chars; the texts here are ASCII, so it equals the number of bytes
            // written below.
            o.u16(t.length());
        }
        for(String t : s) {
            o.add(t.getBytes(StandardCharsets.US_ASCII));
        }
        return o.toByteArray();
    }

    // One track holding a tempo and its end: a valid MIDI file that plays no note.
    static final byte[] SILENT_MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, (byte)0xFF, 0x51, 3, 7, (byte)0xA1, 0x20, 0, (byte)0xFF, 0x2F, 0};

    // ---- sprite banks -----------------------------------------------------------------------

    // A frame: its size, its rect offset (where it lies relative to the sprite's position) and its
    // palette indices row by row.
    record Frame(int w, int h, int x, int y, int[] px) {}

    static int[] fill(int w, int h, int c) {
        return edged(w, h, c, c, false);
    }

    // A one-pixel border of colour c, transparent inside (bar frames painted over a filled bar).
    static int[] outline(int w, int h, int c) {
        return edged(w, h, 0, c, true);
    }

    // Colour c with a right and bottom edge of colour e (all four edges when all is set).
    static int[] edged(int w, int h, int c, int e, boolean all) {
        int[] p = new int[w * h];
        for(int i = 0; i < p.length; i++) {
            // Right column (i % w == w - 1) and bottom row (the last w entries); with all, also
            // the left column and top row. For w 3, h 2 without all, entries 2, 3, 4 and 5 are
            // edge.
            boolean edge = i % w == w - 1 || i >= p.length - w || all && (i % w == 0 || i < w);
            p[i] = edge ? e : c;
        }
        return p;
    }

    // A filled box centred on the sprite's position, as every world thing is.
    static Frame box(int w, int h, int c) { return new Frame(w, h, -w / 2, -h / 2, fill(w, h, c)); }
    static Frame at(int x, int y, int w, int h, int[] px) { return new Frame(w, h, x, y, px); }

    // One palette: entry 0 transparent, then the given ARGB4444 colours.
    static int[][] pal(int... colours) {
        int[] p = new int[colours.length + 1];
        // Entry 0 stays 0, so index 0 is transparent in every palette built here.
        System.arraycopy(colours, 0, p, 1, colours.length);
        return new int[][] {p};
    }

    // Sprite bank with flags 0x10A18 (alpha, sequences and rects, per-frame sizes, frame offsets,
    // index bits), as Sprite.load reads it. Pixels are run-length coded: high nibble r > 0 repeats
    // the low nibble's colour r + 1 times.
    static byte[] bank(int[][] palettes, Frame... frames) {
        Out data = new Out();
        int[] offsets = new int[frames.length];
        for(int i = 0; i < frames.length; i++) {
            offsets[i] = data.size();
            int[] px = frames[i].px();
            // Frames over 1280 pixels, 40 x 32 for example, are refused here.
            if(px.length > 1280) {
                throw new IllegalStateException("frame larger than Sprite.pixelBuffer");
            }
            for(int p = 0; p < px.length; ) {
                int run = 1;
                // Runs stop at 16 pixels, the most the high nibble can hold as r + 1.
                while(run < 16 && p + run < px.length && px[p + run] == px[p]) {
                    run++;
                }
                // The colour goes in unmasked, so indices must stay below 16. Ten pixels of colour
                // 2 give 0x92; twenty of colour 1 give 0xF1 then 0x31.
                data.u8((run - 1) << 4 | px[p]);
                p += run;
            }
        }
        // Header: flags, 4 index bits, data length as u16 (under 65536 bytes), palette count,
        // entries per palette; every palette must have as many entries as palettes[0].
        Out o = new Out().u32(0x10A18).u8(4).u16(data.size()).u8(palettes.length).u8(palettes[0].length);
        for(int[] p : palettes) {
            for(int c : p) {
                o.u16(c);
            }
        }
        // Frame count as u16, but width and height as u8, so frames stay within 255 pixels a side.
        o.add(data.toByteArray()).u16(frames.length);
        for(Frame f : frames) {
            o.u8(f.w()).u8(f.h());
        }
        // no sequences, the spare byte, then one rect per frame
        o.u8(0).u8(0).u16(frames.length);
        for(Frame f : frames) {
            // Negative offsets go out as their low byte: -3 as 0xFD.
            o.u8(f.x()).u8(f.y()).u8(f.w()).u8(f.h()).u8(0);
        }
        // One u16 offset per frame into the pixel data, taken before that frame was coded.
        for(int off : offsets) {
            o.u16(off);
        }
        return o.toByteArray();
    }

    static byte[][] spriteBanks() {
        // Twenty banks, 0..19; every slot is filled below, since main joins them all and a missing
        // one would fail there.
        byte[][] b = new byte[20][];
        b[0] = bank(pal(0xFFFF, 0xF558), box(6, 6, 1), box(6, 6, 2));             // hero: normal, hidden
        b[1] = bank(pal(0xF8F8), box(4, 2, 1));                                   // charge ready (above the hero)
        b[2] = bank(pal(0xFF80, 0xFF00, 0xF777), box(6, 6, 1), box(6, 6, 2), box(6, 6, 3)); // guard: patrol, alert, down
        b[3] = bank(pal(0xFF00), at(-4, -4, 8, 8, outline(8, 8, 1)));             // overdrive: a ring round the hero
        b[4] = bank(pal(0xFC00, 0xF0C0), box(4, 6, 1), box(4, 6, 2));             // switch: off, on
        // camera, noise trap, money, item, first aid
        b[5] = bank(pal(0xFF0F, 0xFA52, 0xFFF0, 0xF0FF, 0xFF8C),
                box(6, 6, 1), box(4, 4, 2), box(4, 4, 3), box(6, 6, 4), box(6, 6, 5));
        // scenery and effects: {bank, colour, w, h}
        int[][] scenery = {{6, 0xFA74, 8, 8}, {7, 0xFFF8, 4, 4}, {8, 0xF000, 8, 8}, {9, 0xF4A4, 8, 8},
                {10, 0xF2A2, 6, 6}, {11, 0xF862, 8, 8}, {12, 0xF4AF, 6, 6}, {14, 0xFFE8, 4, 4},
                {17, 0xFF22, 6, 6}, {18, 0xFAAA, 6, 6}};
        for(int[] s : scenery) {
            // Each scenery bank is one filled box in palette entry 1.
            b[s[0]] = bank(pal(s[1]), box(s[2], s[3], 1));
        }
        // HUD, rects relative to where drawHud / runMenuCommand / drawPauseMenu draw each frame;
        // entries: 1 frame colour, 2 health, 3 yellow, 4 grey, 5 charge / markers
        int[][] hud = {{0, 0xFFFF, 0xF0D0, 0xFFF0, 0xF777, 0xF48F}, {0, 0xFF00, 0xF0D0, 0xFFF0, 0xF777, 0xF48F},
                {0, 0xFFA0, 0xF0D0, 0xFFF0, 0xF777, 0xF48F}, {0, 0xFFFF, 0xF0D0, 0xFFF0, 0xF777, 0xF0CF}};
        // Four palettes of six entries, entry 0 written as 0 by hand; the rows differ only in
        // entries 1 and 5.
        b[13] = bank(hud,
                at(1, 1, 30, 6, outline(30, 6, 1)),      // 0 health bar frame, top image at 0
                at(34, 1, 20, 6, fill(20, 6, 5)),        // 1 charge bar, screen at x 8: 42..62
                at(-7, 1, 6, 6, fill(6, 6, 3)),          // 2 seen eye, top image at x 112
                at(-7, 1, 6, 6, fill(6, 6, 4)),          // 3 hidden eye
                at(0, 1, 40, 6, outline(40, 6, 1)),      // 4 energy bar frame, at x 56 (image) / 64 (screen)
                at(20, -7, 4, 6, fill(4, 6, 3)),         // 5 money, bottom image at (2, 8)
                at(68, -6, 2, 5, fill(2, 5, 1)),         // 6 item held, bottom image at (i * 3 + 8, 8)
                at(68, -6, 2, 5, fill(2, 5, 4)),         // 7 item slot empty
                at(-8, -7, 6, 6, fill(6, 6, 5)),         // 8 marker, bottom image at (112, 8)
                at(2, -7, 16, 6, fill(16, 6, 5)));       // 9 select key (left soft), screen at y 160
        b[15] = bank(pal(0xF0F0), box(8, 8, 1));                                  // exit
        Frame[] logo = new Frame[4], title = new Frame[4];
        // Four identical frames per logo.
        for(int i = 0; i < 4; i++) {
            logo[i] = at(0, 0, 30, 20, edged(30, 20, 1, 2, false));
            title[i] = at(0, 0, 28, 16, edged(28, 16, 2, 1, false));
        }
        b[16] = bank(pal(0xF6C6, 0xF252), logo);                                  // menu logo
        b[19] = bank(pal(0xF030, 0xF0F0), title);                                 // title logo: entry 2 fades
        return b;
    }

    // Font (bank 20): glyph i is character 32 + i, a box of ink (entry 1). Lower case boxes are
    // shorter and some signs narrow, so words keep a shape.
    static byte[] fontBank() {
        Frame[] glyphs = new Frame[95];
        for(char c = 32; c < 127; c++) {
            // Widths: 3 for space, 2 for the listed narrow signs, 4 otherwise.
            int w = c == ' ' ? 3 : ".,:;!'|il".indexOf(c) >= 0 ? 2 : 4;
            // Ink starts at row 4 for '.' and ',', at row 2 for '-' and lower case without
            // ascenders; b d f h k l t keep full height.
            int top = ".,".indexOf(c) >= 0 ? 4 : c == '-' ? 2 : Character.isLowerCase(c) && "bdfhklt".indexOf(c) < 0 ? 2 : 0;
            // '-' ends at row 4, so it is a two-row bar.
            int bottom = c == '-' ? 4 : 6;
            int[] px = new int[w * 6];
            // Space gets no ink. For 'a' (width 4, rows 2..5) pixels 8..23 are ink.
            for(int i = top * w; c != ' ' && i < bottom * w; i++) {
                px[i] = 1;
            }
            // Glyph index is the character code minus 32.
            glyphs[c - 32] = at(0, 0, w, 6, px);
        }
        return bank(pal(0xFFFF, 0xF888), glyphs);
    }

    // fonts.pak entry (loadFont): glyph count, highest code, gap after a glyph, line height,
    // space width, then the character code of each glyph.
    static byte[] fontTable() {
        // 95 glyphs for codes 32..126; the space width 3 matches the space glyph.
        Out o = new Out().u16(95).u16(127).u16(1).u16(8).u16(3);
        for(int c = 32; c < 127; c++) {
            o.u16(c);
        }
        return o.toByteArray();
    }

    // Tileset palette, one per tileset: 1 floor, 2 hiding place, 3 wall, 4 wall edge, 5 door, 6 open
    // door. Every layer uses slot 0, the palette that built-in 1003's Sprite.reset() selects again.
    static final int[][] INDOOR = {{0, 0xF333, 0xF112, 0xF888, 0xF555, 0xFA60, 0xF444}};
    static final int[][] YARD = {{0, 0xF132, 0xF020, 0xF676, 0xF343, 0xF960, 0xF243}};

    // Frames 0 floor, 1 hiding place, 2 wall, 3 closed door, 4 open door, 8x8 each.
    static byte[] tileset(int[][] palettes) {
        // Frame order must follow ".h#Do" and CLASSES: a map char's index is its frame.
        return bank(palettes, at(0, 0, 8, 8, fill(8, 8, 1)), at(0, 0, 8, 8, fill(8, 8, 2)),
                at(0, 0, 8, 8, edged(8, 8, 3, 4, false)), at(0, 0, 8, 8, edged(8, 8, 5, 4, false)), at(0, 0, 8, 8, fill(8, 8, 6)));
    }

    // ---- levels -----------------------------------------------------------------------------

    // Pixel centre of a cell.
    static int c(int cell) { return cell * 8 + 4; }

    /**
     * A level: its map (one char per cell: '.' floor, 'h' hiding place, '#' wall, 'D' closed door,
     * 'o' open door, the spare cells a door script copies), tileset, patrol paths, script records
     * (scripts.pak, as loadScripts reads them) and texts (bank L).
     */
    static final class Lvl {
        final String[] map;
        final int key;
        final List<int[]> paths = new ArrayList<>();
        final Out records = new Out();
        String[] texts;

        // tileset entry, map rows
        Lvl(int key, String... map) {
            this.key = key;
            this.map = map;
        }

        // Two layers: all floor, then walls, hiding places and doors (255 elsewhere). One layer
        // holds everything. Only the last layer blocks and hides.
        List<byte[]> layers(int count) {
            if(count == 1) {
                // One layer: every cell gets its frame 0..4.
                return List.of(layer(key, ch -> ".h#Do".indexOf(ch)));
            }
            // Two layers: the base is frame 0 everywhere; the top skips floor with 255 and carries
            // the rest, since only the last layer blocks and hides.
            return List.of(layer(key, ch -> 0), layer(key, ch -> ch == '.' ? 255 : ".h#Do".indexOf(ch)));
        }

        // TileLayer.load: mode 11, tileset key, palette slot 0, tile size, classes packed two per
        // byte (low nibble first) after 0x18, cell format 0x10, width, height, cells.
        byte[] layer(int key, java.util.function.IntUnaryOperator frame) {
            // Mode 11, tileset key, palette slot 0, 8 x 8 tiles, class count, 0x18: 8 bytes before
            // the classes, 16 before the cells.
            Out o = new Out().u8(11).u8(key).u8(0).u8(8).u8(8).u16(CLASSES.length).u8(0x18);
            for(int i = 0; i < CLASSES.length; i += 2) {
                // An odd count leaves the last high nibble 0: {0, 1, 2, 7, 0} packs as 0x10, 0x72,
                // 0x00.
                o.u8(CLASSES[i] | (i + 1 < CLASSES.length ? CLASSES[i + 1] : 0) << 4);
            }
            // Width and height come from the map itself.
            o.u8(0x10).u16(map[0].length()).u16(map.length);
            for(String row : map) {
                // Every row must match the first, or the cell count would not be width x height.
                if(row.length() != map[0].length()) {
                    throw new IllegalStateException("ragged map row: " + row);
                }
                for(char ch : row.toCharArray()) {
                    // Checked before the frame function, so an unknown char never reaches it.
                    if(".h#Do".indexOf(ch) < 0) {
                        throw new IllegalStateException("unknown map char " + ch);
                    }
                    // Frames go out as u8; 255 marks floor cells in the top layer.
                    o.u8(frame.applyAsInt(ch));
                }
            }
            return o.toByteArray();
        }

        // actions.pak entry: path count, then per path its byte length and (cellX, cellY) pairs.
        byte[] paths() {
            Out o = new Out().u8(paths.size());
            for(int[] p : paths) {
                // A path's length is its byte count, two per cell, so at most 127 cells.
                o.u8(p.length);
                for(int v : p) {
                    o.u8(v);
                }
            }
            return o.toByteArray();
        }

        // A record: u8 word count (type included), u16 BE type, u16 BE args.
        Lvl add(int type, int... a) {
            // At most 16 args keep the word count at 17.
            if(a.length > 16) {
                throw new IllegalStateException("record of " + a.length + " args");
            }
            // The word count includes the type: guard() has 7 args, so its record starts 8, 00 02
            // and runs 17 bytes.
            records.u8(a.length + 1).u16be(type);
            for(int v : a) {
                // Negative args go out as their low 16 bits: -1 as FF FF.
                records.u16be(v);
            }
            return this;
        }

        // Visible things take the cell they are centred on; invisible boxes (triggers 10/11/12,
        // the alarm sensor 50) their top-left cell and size in cells.
        Lvl path(int... cells) { paths.add(cells); return this; }
        /**
         * c() turns a cell into its pixel centre: c(3) = 28, c(12) = 100. Path points stay in
         * cells.
         */
        Lvl hero(int id, int x, int y) { return add(1, id, c(x), c(y), 0, 0, 0, 0); }
        Lvl guard(int id, int x, int y, int path) { return add(2, id, c(x), c(y), 0, 0, 0, path); }
        Lvl camera(int id, int x, int y) { return add(5, id, c(x), c(y)); }
        Lvl scenery(int id, int x, int y, int slot, int bank, int frame) { return add(6, id, c(x), c(y), slot, bank, frame); }
        Lvl deco(int id, int x, int y, int bank) { return add(55, id, c(x), c(y), 0, bank, 0); }
        /**
         * Triggers and sensors take pixel corners: trigger(10, 60, 1, 10, 6, 4, 0) covers x 8..55,
         * y 80..111.
         */
        Lvl trigger(int type, int id, int x, int y, int w, int h, int script) { return add(type, id, x * 8, y * 8, w * 8, h * 8, 0, script); }
        Lvl sensor(int id, int x, int y, int w, int h) { return add(50, id, x * 8, y * 8, w * 8, h * 8); }
        Lvl noise(int id, int x, int y) { return add(51, id, c(x), c(y)); }
        Lvl money(int id, int x, int y, int amount) { return add(52, id, c(x), c(y), 0, 0, 0, amount); }
        Lvl item(int id, int x, int y) { return add(53, id, c(x), c(y)); }
        Lvl aid(int id, int x, int y) { return add(54, id, c(x), c(y)); }
        Lvl exit(int id, int x, int y, int items) { return add(56, id, c(x), c(y), 0, 0, 0, items); }
        Lvl run(int n) { return add(99, n); }
        Lvl texts(String... t) { texts = t; return this; }

        // Level script n (record 100): the body starts with its kind.
        Lvl script(int n, int... body) {
            // Record 100 holds n first, then the body, so a body has at most 15 words.
            int[] a = new int[body.length + 1];
            a[0] = n;
            System.arraycopy(body, 0, a, 1, body.length);
            return add(100, a);
        }

        // Kind 20: texts[text] in white (0xFFFF), centred at the top of the view, for 90 frames.
        Lvl hint(int n, int text) {
            return script(n, 20, 64, 14, text, -1, 17, 17, 90);
        }
    }

    // Level 1: teaches moving, the hint overlay (kind 20 from start and walk-in triggers), one
    // guard whose patrol stays far from the way through, a hiding place (trigger 11), money and
    // the exit. Records 1, 2, 10, 11, 52, 55, 56, 100.
    static Lvl level1() {
        // 28 x 15 cells, two screens of 14 across; trigger 60 at (1..6, 10..13) covers the hero's
        // start (3, 12).
        return new Lvl(0,
                "############################",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "#..##........#.............#",
                "#..##........#......##.....#",
                "#............#......##.....#",
                "#............#.............#",
                "#..........................#",
                "#..........................#",
                "#............#.............#",
                "#........hh..#.............#",
                "#........hh..#.............#",
                "#............#.............#",
                "############################")
                .hero(1, 3, 12)
                .path(15, 2, 25, 2).guard(20, 15, 2, 0)
                .exit(99, 25, 12, 0)
                .money(70, 6, 2, 25).money(71, 22, 11, 25).money(72, 24, 5, 50)
                .deco(80, 26, 1, 6).deco(81, 11, 1, 10)
                .hint(0, 0).hint(1, 1).hint(2, 2).hint(3, 3)
                .trigger(10, 60, 1, 10, 6, 4, 0).trigger(10, 61, 12, 7, 3, 4, 1)
                .trigger(11, 62, 9, 11, 2, 2, 2).trigger(10, 63, 5, 1, 3, 3, 3)
                .texts("Use the arrow keys to move. Walk to the green exit on the right.",
                        "A guard! Guards see four cells around them. Keep your distance.",
                        "Dark tiles hide you. Guards cannot see you there.",
                        "Yellow boxes are money. Pick them up on your way.");
    }

    // Level 2: a switch (record 6, trigger 10) opens the door with kind 1 (copying the spare
    // open-door cells at the top left), flips its own frame (kind 5) and plays a sound (kind 11),
    // all through kind 0. The exit needs the item (53); a noise trap (51), first aid (54), hiding
    // places beside the guard's line, and an exit hint on every entry (trigger 11).
    static Lvl level2() {
        // The door is at column 13, rows 6 and 7; script 1 copies the open-door cells at (1, 1..2)
        // over it. Trigger 61 at (4..8, 7..11) covers the start (6, 9).
        return new Lvl(0,
                "############################",
                "#o#..........#.............#",
                "#o#..........#.............#",
                "###..........#.............#",
                "#............#..hh.........#",
                "#............#..hh.........#",
                "#............D.............#",
                "#............D.............#",
                "#............#.............#",
                "#............#..hh.........#",
                "#............#..hh.........#",
                "#..####......#.............#",
                "#..#.........#.............#",
                "#..#.........#.............#",
                "############################")
                .hero(1, 6, 9)
                .path(20, 2, 20, 12).guard(20, 20, 2, 0)
                .scenery(50, 11, 1, 0, 4, 0)
                .item(71, 26, 2).exit(99, 26, 12, 1)
                .noise(72, 25, 7).aid(73, 15, 13).money(74, 5, 13, 25).money(75, 15, 1, 25)
                .script(0, 0, 4, 1, 2, 3, 4)            // the switch: run 1..4
                .script(1, 1, 13, 6, 1, 1, 1, 2)        // copy the 1x2 open door at (1, 1) onto the door
                .script(2, 11, 4, 1, 100)               // sound 4
                .script(3, 5, 50, 1)                    // switch 50 shows frame 1 (on)
                .hint(4, 1).hint(5, 0).hint(6, 2)
                .trigger(10, 60, 10, 1, 3, 2, 0).trigger(10, 61, 4, 7, 5, 5, 5).trigger(11, 62, 24, 10, 3, 4, 6)
                .texts("The door is locked. Step on the switch in the top corner of this room.",
                        "Click! The door is open. Hide on dark tiles when the guard comes near.",
                        "The exit only works when you carry the cyan item.");
    }

    // Level 3 (two screens high): a camera (5) and an alarm sensor (50) guard the gap up; a
    // trigger 12 there runs built-in 1002. The switch on the left turns both off (kind 4), flips
    // (kind 5), puts smoke on the camera (kind 42) and plays a sound (kind 11).
    static Lvl level3() {
        // 14 x 30: one screen across, two high. The gap is row 16, columns 7..10, which sensor 40
        // and trigger 61 both cover.
        return new Lvl(1,
                "##############",
                "#............#",
                "#............#",
                "#............#",
                "#..hh........#",
                "#............#",
                "#.....##.....#",
                "#.....##.....#",
                "#.....##.....#",
                "#............#",
                "#............#",
                "#..hh........#",
                "#............#",
                "#............#",
                "#............#",
                "#............#",
                "#######....###",
                "#............#",
                "#............#",
                "#............#",
                "#..#######...#",
                "#............#",
                "#............#",
                "#............#",
                "#.......##...#",
                "#.......##...#",
                "#............#",
                "#............#",
                "#............#",
                "##############")
                .hero(1, 3, 27)
                .camera(30, 11, 18).sensor(40, 7, 15, 4, 2).trigger(12, 61, 7, 15, 4, 2, 1002)
                .scenery(50, 1, 17, 0, 4, 0)
                .path(2, 1, 2, 13).guard(20, 2, 1, 0)
                .item(71, 12, 27).exit(99, 11, 2, 1)
                .money(72, 5, 8, 25).money(73, 6, 22, 25)
                .script(0, 0, 6, 1, 2, 3, 4, 6, 8)      // the switch
                .script(1, 4, 30, 1)                    // camera 30 off (flag 0x1)
                .script(2, 4, 40, 1)                    // sensor 40 off
                .script(3, 5, 50, 1)                    // switch 50 on
                .script(4, 42, c(11), c(18), 3, 18, 0, 45) // smoke (bank 18) on the camera, 45 frames
                .hint(5, 0).hint(6, 1).hint(7, 2)
                .script(8, 11, 6, 1, 100)               // sound 6
                .trigger(10, 60, 1, 17, 2, 2, 0).trigger(10, 62, 1, 24, 6, 5, 5).trigger(10, 63, 7, 12, 4, 2, 7)
                .texts("A camera watches the way up and an alarm guards the gap. Find the switch on the left.",
                        "Camera and alarm are off. Go up!",
                        "Stay on the right: the guard patrols the left wall.");
    }

    // Level 4 (one layer): two heroes. The first one is shut in the left screen, which record 99
    // makes the only view (kind 6). Its radio (55, trigger 10) switches the player to the second
    // hero (kind 3), opens the whole map to the view (kind 6) and moves the camera (kind 7).
    static Lvl level4() {
        // Columns 13..14 are wall on every row, so hero 1 cannot reach the right screen; bounds of
        // 112 and 224 are one and two screens of 14 cells.
        return new Lvl(1,
                "############################",
                "#............##............#",
                "#............##............#",
                "#..hh........##....##......#",
                "#............##....##......#",
                "#............##............#",
                "#....##......##............#",
                "#....##......##............#",
                "#............##............#",
                "#............##hh..........#",
                "#............##.......##...#",
                "#............##.......##...#",
                "#............##............#",
                "#............##............#",
                "############################")
                // the second agent first: the hero written last is the player at the start
                .hero(2, 16, 2).hero(1, 3, 11)
                .deco(50, 11, 2, 12)
                .path(15, 7, 26, 7).guard(20, 15, 7, 0)
                .exit(99, 25, 12, 0)
                .money(70, 2, 1, 25).money(71, 26, 1, 50)
                .script(0, 0, 4, 1, 2, 3, 4)            // the radio
                .script(1, 3, 2)                        // the player is now hero 2
                .script(2, 6, 0, 0, 224, 120)           // the view may show the whole map
                .script(3, 7, 112, 0)                   // camera on the right screen
                .hint(4, 1)
                .script(5, 6, 0, 0, 112, 120)           // at the start: the left screen only
                .hint(6, 0)
                .trigger(10, 60, 10, 1, 3, 3, 0).trigger(10, 61, 1, 9, 6, 5, 6)
                .run(5)
                .texts("This room has no way out. Step on the radio to call the second agent.",
                        "You now control the second agent. Slip past the guard to the exit.");
    }

    // Level 5 (one layer): taking the item in the vault spawns a guard (kind 8) above it. A red
    // button (trigger 12, built-in 1004) starts overdrive: 1004 adds 1000 energy and overdrive needs
    // more than 1000, so it is run every frame the hero stands there. A green pad heals (trigger
    // 12, built-in 1005).
    static Lvl level5() {
        // Each trigger 12 is one cell, on the same cell as its deco.
        return new Lvl(0,
                "############################",
                "#............#.............#",
                "#............#..####..####.#",
                "#..hh........#..#........#.#",
                "#............#..#........#.#",
                "#...............#........#.#",
                "#...............#........#.#",
                "#............#..##########.#",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "############################")
                .hero(1, 3, 2)
                .path(2, 11, 11, 11).guard(20, 2, 11, 0)
                .path(26, 1, 14, 1)
                .item(71, 18, 4).exit(99, 21, 12, 1)
                .deco(51, 26, 13, 9).trigger(12, 61, 26, 13, 1, 1, 1005)
                .deco(52, 17, 10, 17).trigger(12, 62, 17, 10, 1, 1, 1004)
                .aid(72, 12, 1).money(73, 23, 5, 50).money(74, 11, 13, 25)
                .script(0, 0, 3, 1, 2, 3)               // the item is taken
                .script(1, 8, c(26), c(1), 0, 0, 0, 1)  // a guard (id 8) at (26, 1) walks path 1
                .script(2, 11, 7, 1, 100)               // sound 7
                .hint(3, 1).hint(4, 0)
                .trigger(10, 60, 17, 3, 3, 3, 0).trigger(10, 63, 1, 1, 5, 4, 4)
                .texts("Steal the item from the vault. Red buttons raise the alarm, green pads heal you.",
                        "Reinforcements! Wait at the bottom of the vault until the guard walks away.");
    }

    // Level 6 (four screens, the long one): three guards and a camera, two pits (55 and trigger 10
    // with built-in 1001), a noise trap, and a checkpoint (kind 2) before the passage down. The
    // exit needs two items.
    static Lvl level6() {
        // Row 14 is open only at columns 25..26; the item at (208, 116) is cell (26, 14), the
        // checkpoint at (208, 100) cell (26, 12) just above.
        return new Lvl(1,
                "############################",
                "#............#.............#",
                "#............#..........hh.#",
                "#............#.............#",
                "#..hh........#.............#",
                "#............#.........##..#",
                "#............#.........##..#",
                "#............#.............#",
                "#............#.............#",
                "#..........................#",
                "#..........................#",
                "#............#.............#",
                "#............#..hh.........#",
                "#............#.............#",
                "#########################..#",
                "#............#.............#",
                "#............#.............#",
                "#..........................#",
                "#..........................#",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "#....##......#.............#",
                "#....##......#.............#",
                "#............#.............#",
                "#............#.........hh..#",
                "#............#.............#",
                "#............#.............#",
                "############################")
                .hero(1, 3, 12)
                .path(2, 2, 11, 2).guard(20, 2, 2, 0)
                .path(19, 1, 19, 13).guard(21, 19, 1, 1)
                .path(15, 23, 26, 23).guard(22, 15, 23, 2)
                .camera(30, 19, 28)
                .add(53, 71, 208, 116)                  // the item lies across the passage down
                .item(72, 26, 28).exit(99, 2, 27, 2)
                .deco(50, 7, 7, 8).trigger(10, 60, 7, 7, 1, 1, 1001)
                .deco(51, 8, 22, 8).trigger(10, 61, 8, 22, 1, 1, 1001)
                .noise(73, 9, 18).aid(74, 11, 27).money(75, 2, 6, 25).money(76, 26, 3, 50)
                .script(0, 0, 2, 1, 2)
                .script(1, 2, 208, c(12), 0, 0, 0, 0)   // checkpoint before the passage: no items yet
                .hint(2, 1).hint(3, 0).hint(4, 2)
                .trigger(10, 62, 24, 11, 3, 3, 0).trigger(10, 63, 1, 10, 6, 4, 3).trigger(10, 64, 10, 17, 3, 2, 4)
                .texts("A long night. Black holes are pits: do not fall in.",
                        "Checkpoint! If you are caught, you start again here.",
                        "Almost there. The exit is in the far corner.");
    }

    // Level 7 (four screens, the finale): record 99 starts the music (kind 10). A switch turns
    // the camera and the alarm sensor off (kind 4, 5, 42, 11), a second one opens the door to the
    // exit (kind 1). Four guards, three items needed, a lamp drawn on top (record 6, slot 3).
    static Lvl level7() {
        // Row 14 is open at columns 15..16, under sensor 40 at (15..16, 13..15); the door script
        // copies (1, 1..2) onto (13, 6..7) as on level 2.
        return new Lvl(0,
                "############################",
                "#o#..........#.............#",
                "#o#..........#.............#",
                "###..........#.............#",
                "#...hh.......#.............#",
                "#............#......##.....#",
                "#............D......##.....#",
                "#............D.............#",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "#............#.........hh..#",
                "#............#.............#",
                "#............#.............#",
                "###############..###########",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "#..hh........#.............#",
                "#............#.............#",
                "#..........................#",
                "#..........................#",
                "#............#.......hh....#",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "#............#.............#",
                "############################")
                .hero(1, 3, 26)
                .path(2, 17, 11, 17).guard(20, 2, 17, 0)
                .path(20, 19, 20, 28).guard(21, 20, 19, 1)
                .path(15, 7, 26, 7).guard(22, 15, 7, 2)
                .path(2, 10, 11, 10).guard(23, 2, 10, 3)
                .camera(30, 19, 16).sensor(40, 15, 13, 2, 3)
                .scenery(51, 26, 17, 0, 4, 0).scenery(52, 26, 1, 0, 4, 0).scenery(53, 7, 20, 3, 14, 0)
                .item(71, 2, 15).item(72, 26, 28).item(73, 15, 1).exit(99, 6, 2, 3)
                .noise(74, 7, 24).aid(75, 16, 12).money(76, 10, 27, 25).money(77, 24, 12, 50).money(78, 9, 4, 100)
                .script(0, 0, 6, 1, 2, 3, 4, 5, 6)      // the camera switch
                .script(1, 4, 30, 1)                    // camera 30 off
                .script(2, 4, 40, 1)                    // sensor 40 off
                .script(3, 5, 51, 1)                    // switch 51 on
                .script(4, 42, c(19), c(16), 3, 7, 0, 30) // sparks (bank 7) on the camera, 30 frames
                .script(5, 11, 6, 1, 100)               // sound 6
                .hint(6, 1).hint(7, 0).hint(8, 3)
                .script(9, 10, 1, 1, 100)               // music, run at the start (record 99)
                .script(10, 0, 4, 11, 12, 13, 5)        // the door switch
                .script(11, 1, 13, 6, 1, 1, 1, 2)       // copy the open door at (1, 1) onto the door
                .script(12, 5, 52, 1)                   // switch 52 on
                .hint(13, 2)
                .trigger(10, 60, 25, 16, 2, 3, 0).trigger(10, 61, 25, 1, 2, 2, 10)
                .trigger(10, 62, 1, 24, 6, 5, 7).trigger(10, 63, 10, 5, 3, 4, 8)
                .run(9)
                .texts("The last job: three items, a camera and a locked door. Good luck, agent.",
                        "The camera is off. Take the way up.",
                        "The door to the exit is open.",
                        "Here is the exit. It opens with all three items.");
    }

    // ---- texts ------------------------------------------------------------------------------

    // Bank 7: splash and loading.
    static final String[] BOOT = {"Stealth Game", "Loading..."};

    // Bank 8, the menus. 0/1: status bar right/left (exit from the main menu: right exits).
    static final String[] MENU = {
        "Yes", "No", "5: select", "", "",
        "Continue", "Play", "Options", "Help", "Credits", "Exit", "Back", "New game", "Select level",
        "Level ",                                                                    // 14, then 01..07
        "First steps", "Locked door", "Eyes on the wall", "Two agents", "The vault", "Long night", "Final job",
        "", "Sound: ", "Music: ", "Vibrate: ", "On", "Off",                          // 22..27
        "Mission", "",                                                               // 28 intro header
        "<", ">", "Help",                                                            // 30..32
        "Sneak past the guards and reach the green exit of every level.",           // 33..41 help pages
        "Move with the arrow keys or 2, 4, 6 and 8.",
        "Guards and cameras see about four cells around them. Stand on dark tiles to hide.",
        "When the bar next to your health is full, press 5 beside a guard to knock him out.",
        "Noise and alarms fill the alert bar. When it is full, every guard hunts you for a while.",
        "Pick up money, items and first aid. Some exits need items.",
        "Switches on the floor open doors or turn off cameras and alarms.",
        "The right soft key pauses. From the pause menu you can restart or quit.",
        "Good luck, agent!",
        "Goodbye!"};                                                                 // 42

    // Bank 9: status bar labels (0/1 pause confirm right/left, 2/3 fail screen right/left), fail
    // and level-done wipes, the pause panel (8) and its rows (10..18), the sound question (20..24).
    static final String[] TITLE = {
        "Yes", "No", "Retry", "Quit", "Caught!", "The mission failed", "Level done!", "Well sneaked",
        "Resume\nRestart\nSound\nVibrate\nMain menu\nExit game", "",
        "Resume", "Restart", "Sound: ", "Vibrate: ", "Main menu", "Exit game", "Next level", "On", "Off", "",
        "Do you want", "to play", "with sound?", "Yes", "No"};

    // Bank 10: five pages (creditPages); creditHeadings lists the headings. Text 2 gets the version.
    static final String[] CREDITS = {
        "CREDITS", "Stealth Game", "Version ", "for MIDP 2.0 phones", "Game design", "The game team",
        "Level layout", "The game team", "Programming", "The game team",
        "Graphics", "Placeholder boxes", "made by MakePaks", "Sound", "Silent MIDI files", "made by MakePaks",
        "Music and effects", "still to come", "Fonts", "Box glyphs",
        "Platform", "MIDP 2.0", "CLDC 1.1", "MMAPI", "Emulator", "MicroEmulator", "2.0.4", "Testing", "The game team",
        "Levels", "Seven missions", "up to four screens", "Thanks", "To everyone who", "plays phone games",
        "in the dark", "Tools", "Java and Maven",
        "", "Thank you", "for playing", "", "Press any key",
        "Any key: menu"};

    // Bank 11: the ending.
    static final String[] ENDING = {"Well done!", "All seven missions", "are complete."};
}
