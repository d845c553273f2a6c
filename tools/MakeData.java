import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes every data file of the game into src/main/resources: the strings, the menu table, the
 * sprites, the pictures, the sounds, the moves and fire patterns, the scenes and the pack with the
 * stage maps. Run by hand from the project's root: java tools/MakeData.java
 * The art is placeholder: flat colours only.
 */
public class MakeData {

    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        // The output folder is made first, because every writer opens its file there without
        // checking.
        new File(OUT).mkdirs();
        writeStrings();
        writeMenu();
        writeSprites();
        writePictures();
        writeSounds();
        writeMoves();
        writeFirePatterns();
        writeScene();
        writePack();
    }

    // ------------------------------------------------------------------ strings

    static final String[] STRINGS = new String[209];

    static {
        // Slots never set stay null and are written as empty strings.
        String[] s = STRINGS;
        s[5] = "/flash.bin";
        for (int i = 0; i < 6; i++) {
            s[6 + i] = "/tiles" + i + ".png";
        }
        s[14] = "/pilot.png";
        s[15] = "/rival.png";
        s[16] = "/commander.png";
        s[22] = "/moves.bin";
        s[23] = "/fire.bin";
        s[25] = "/menu.bin";
        for (int i = 0; i < 4; i++) {
            s[26 + i] = "/more" + i + ".png";
        }
        s[30] = "/logo.png";
        s[32] = "/more4.png";
        s[35] = "PRESS ANY KEY";
        s[36] = "Do you want to^";
        s[37] = "enable sound?";
        s[38] = "play the tutorial?";
        s[39] = "quit to the main menu?";
        s[40] = "exit the game?";
        s[41] = "A new game will erase^your saved progress.^Start anyway?";
        s[42] = "Skip";
        s[43] = "GAME OVER";
        s[46] = "Continue?";
        s[47] = "Give up?";
        s[48] = "Continues:";
        s[49] = "Back to stage select";
        s[50] = "Unlimited";
        s[52] = "Destroyed";
        s[53] = "No damage";
        s[54] = "Lives left";
        s[55] = "Formations";
        s[56] = "Squadrons";
        s[57] = "Rank";
        s[58] = "Score";
        s[59] = "Total";
        s[60] = "Paused";
        s[61] = "Loading...";
        s[62] = "GAME OVER";
        s[63] = "Enter your name";
        s[64] = "complete!";
        s[65] = "#";
        s[66] = "Total score";
        s[67] = "Thank you for playing!";
        s[68] = "Low";
        s[69] = "Medium";
        s[70] = "High";
        s[71] = "More action games^from our studio.";
        s[72] = "Get the best games^on your phone.";
        s[73] = "New games every month.";
        s[74] = "Visit our game shop^for new titles.";
        s[75] = "Pilots wanted!^Play our other^flight games.";
        s[76] = "Select^to visit";
        s[77] = "Get it now!";
        s[84] = "Loading...";
        s[97] = "Congratulations!";
        s[98] = "All stages cleared!";
        s[100] = "Stage ";
        String[][] briefings = {
            {"Mission 1", "Dawn", "Enemy scouts cross the coast. Stop them before they reach the harbour."},
            {"Mission 2", "Storm", "A storm hides their fleet at sea. Watch for lightning and sink the ships."},
            {"Mission 3", "Noon", "Their bombers fly over the desert. Break up the formations."},
            {"Mission 4", "Dusk", "The mountain pass is full of guns. Fly low and strike fast."},
            {"Mission 5", "Night", "Their airbase lies ahead. Destroy everything on the runways."},
            {"Mission 6", "Dawn", "The enemy fortress. End this war today, pilot."},
        };
        String[] stageNames = {"Coast", "Open Sea", "Desert", "Mountains", "Airbase", "Fortress"};
        // Stage i's three briefing lines go at 101 + spacing[i] * 3 and its name at 132 +
        // spacing[i]. Stage 2 takes 110 to 112 and 135; the gaps stay empty. The highest briefing
        // slot, 124, is below the difficulty names at 128.
        int[] spacing = {0, 1, 3, 4, 6, 7};
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 3; j++) {
                s[101 + spacing[i] * 3 + j] = briefings[i][j];
            }
            s[132 + spacing[i]] = stageNames[i];
        }
        s[128] = "Easy";
        s[129] = "Normal";
        s[130] = "Hard";
        s[131] = "Expert";
        s[141] = "Results";
        s[143] = "Confirm";
        s[144] = "Difficulty";
        s[145] = "Select stage";
        s[146] = "Commander: A storm is coming in from the sea. Stay low.";
        s[147] = "Pilot: I see a ship under the clouds. It is huge!";
        s[148] = "Commander: That is their flagship. Sink it before the storm breaks.";
        s[149] = "Pilot: Understood. Going in.";
        s[150] = "Rival: So you made it across the sea. Impressive.";
        s[151] = "Pilot: Who is this? Show yourself!";
        s[152] = "Rival: Look down, pilot. My fortress on wheels is waiting for you.";
        s[153] = "Pilot: Then I will bring it to a halt.";
        s[154] = "Commander: This is it. The fortress is right ahead.";
        s[155] = "Pilot: Their guns are everywhere. I will need all I have.";
        s[156] = "Commander: Destroy the core and this war is over.";
        s[157] = "Pilot: For everyone who flew before me. Attack!";
        s[171] = "Version ";
        s[172] = "AIRSTRIKE";
        s[173] = "(c) 2026 AirStrike Team";
        s[174] = "Design and code^The AirStrike Team";
        s[175] = "Art^The AirStrike Team";
        s[176] = "Music and sound^The AirStrike Team";
        s[177] = "Testing^Our friends";
        s[178] = "Arrows or 2 4 6 8: fly";
        s[179] = "Fire or 5: shoot";
        s[180] = "0: drop a bomb";
        s[181] = "Left soft key: pause";
        s[182] = "Tutorial";
        s[183] = "Fly with the arrows or 2 4 6 8.";
        s[184] = "Press fire or 5 to shoot.";
        s[185] = "Press 0 to drop a bomb.";
        s[186] = "This closes the game and opens the browser.";
        s[187] = "Continue?";
        s[188] = "On";
        s[189] = "Off";
        s[190] = "Sound";
        s[191] = "Next";
        s[196] = "Continue";
        s[197] = "New game";
        s[198] = "Help";
        s[199] = "More games";
        s[200] = "Options";
        s[201] = "High scores";
        s[202] = "About";
        s[203] = "Exit";
        s[204] = "Volume";
        s[205] = "Sound";
        s[206] = "Resume";
        s[207] = "Main menu";
        s[208] = "AIRSTRIKE";
    }

    /** GameWorld keeps count - 1 strings: the file's entry 206 is read and then replaced by 207. */
    static void writeStrings() throws IOException {
        // The count, 210, is one more than STRINGS.length because of the blank written below.
        DataOutputStream out = file("string.bin");
        out.writeShort(STRINGS.length + 1);
        for (int i = 0; i < STRINGS.length; i++) {
            // The blank goes out just before STRINGS[206]. Once the reader replaces file entry 206
            // by 207, STRINGS[206] lands at index 206.
            if (i == 206) {
                out.writeUTF("");
            }
            // writeUTF takes at most 65535 encoded bytes per string.
            out.writeUTF(STRINGS[i] == null ? "" : STRINGS[i]);
        }
        out.close();
    }

    // ------------------------------------------------------------------ menu table

    /**
     * 7 bytes a row. Header row of a menu: [3] parent, [4] parent cursor, [5] entries. Entry rows:
     * [0] label (strings[196 + label]), [2] right soft key (2 back, 3 no, 255 none), [3] left soft key
     * (255 none), [4] type (1 submenu [5], 2 action [5], 3 option: [5] list header, [6] value).
     */
    static void writeMenu() throws IOException {
        // Every row starts with both soft keys at 255 (none) and zeros elsewhere.
        int[][] rows = new int[28][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new int[] {0, 0, 255, 255, 0, 0, 0};
        }
        // Main menu header: 8 entries, rows 4 to 11.
        rows[3] = new int[] {0, 0, 0, 0, 0, 8, 0};
        rows[4] = entry(0, 255, 2, 7);
        rows[5] = entry(1, 255, 2, 1);
        // Label 4 is strings[200] "Options", a submenu whose header is row 12.
        rows[6] = entry(4, 255, 1, 12);
        rows[7] = entry(2, 255, 2, 3);
        rows[8] = entry(6, 255, 2, 4);
        rows[9] = entry(5, 255, 2, 5);
        rows[10] = entry(3, 255, 2, 6);
        rows[11] = entry(7, 255, 2, 2);
        // Options header: parent row 3, cursor 2 there, 2 entries (rows 13 and 14).
        rows[12] = new int[] {0, 0, 0, 3, 2, 2, 0};
        rows[13] = new int[] {8, 0, 2, 0, 3, 23, 0};
        rows[14] = new int[] {9, 0, 2, 0, 3, 20, 0};
        // Header of 4 entries, rows 16 to 19.
        rows[15] = new int[] {0, 0, 0, 0, 0, 4, 0};
        rows[16] = entry(10, 2, 2, 8);
        rows[17] = entry(4, 2, 1, 12);
        rows[18] = entry(2, 2, 2, 3);
        rows[19] = entry(11, 2, 2, 0);
        rows[20] = new int[] {0, 0, 0, 0, 0, 2, 0};
        rows[21] = new int[] {0, 0, 0, 0, 0, 0, 0};
        rows[22] = new int[] {1, 0, 0, 0, 0, 0, 0};
        rows[23] = new int[] {0, 0, 0, 0, 0, 4, 0};
        rows[24] = new int[] {1, 0, 0, 0, 0, 0, 0};
        rows[25] = new int[] {0, 0, 0, 0, 0, 0, 0};
        rows[26] = new int[] {0, 0, 0, 0, 0, 0, 0};
        rows[27] = new int[] {0, 0, 0, 0, 0, 0, 0};
        DataOutputStream out = file("menu.bin");
        out.writeShort(rows.length);
        for (int[] row : rows) {
            for (int b : row) {
                // writeByte keeps the low 8 bits, so 255 goes out as one byte.
                out.writeByte(b);
            }
        }
        out.close();
    }

    static int[] entry(int label, int back, int type, int value) {
        return new int[] {label, 0, back, 0, type, value, 0};
    }

    // ------------------------------------------------------------------ sprites

    /** A sprite file as Sprite.parse reads it. Colours are ARGB 4444. */
    static final class Spr {
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> pieces = new ArrayList<>();
        final List<int[]> parts = new ArrayList<>();
        final List<int[]> anchors = new ArrayList<>();
        final List<int[]> tags = new ArrayList<>();
        final int[][] palettes;

        Spr(int[]... palettes) {
            this.palettes = palettes;
        }

        /**
         * Identical frames are shared: the same size and colour return the earlier index, so a
         * sprite can have fewer frames than parts.
         */
        int frame(int w, int h, int color) {
            for (int i = 0; i < frames.size(); i++) {
                int[] f = frames.get(i);
                if (f[0] == w && f[1] == h && f[2] == color) {
                    return i;
                }
            }
            frames.add(new int[] {w, h, color});
            return frames.size() - 1;
        }

        /** A part of one flat rectangle whose top left is (dx, dy) from the drawing point. */
        int rect(int w, int h, int color, int dx, int dy) {
            return part(new int[] {frame(w, h, color), dx, dy});
        }

        /** A part of pieces {frame, dx, dy}; its box covers all of them. */
        int part(int[]... ps) {
            // Starts at the extremes of a signed byte so the first piece sets the box.
            int x0 = 127, y0 = 127, x1 = -128, y1 = -128;
            parts.add(new int[] {ps.length, pieces.size(), 0, 0, 0, 0});
            for (int[] p : ps) {
                // A piece stores its frame index in one byte, so a sprite takes at most 256
                // frames.
                pieces.add(new int[] {p[0], p[1], p[2], 0});
                int[] f = frames.get(p[0]);
                x0 = Math.min(x0, p[1]);
                y0 = Math.min(y0, p[2]);
                x1 = Math.max(x1, p[1] + f[0]);
                y1 = Math.max(y1, p[2] + f[1]);
            }
            int[] part = parts.get(parts.size() - 1);
            part[2] = x0;
            part[3] = y0;
            // The box is written as bytes. A width of 176 goes out above 127 and must be read
            // unsigned.
            part[4] = x1 - x0;
            part[5] = y1 - y0;
            return parts.size() - 1;
        }

        /** An animation: each step {part, frames it lasts, dx, dy}. */
        int tag(int[]... steps) {
            tags.add(new int[] {steps.length, anchors.size()});
            for (int[] st : steps) {
                // The file stores the duration minus 1: a 4-frame step is stored as 3, and a step
                // without a duration as 0.
                anchors.add(new int[] {st[0], st.length > 1 ? st[1] - 1 : 0, st.length > 2 ? st[2] : 0, st.length > 3 ? st[3] : 0, 0});
            }
            return tags.size() - 1;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Six zero bytes, then each table preceded by its u16 LE count.
            b.write(new byte[6]);
            le(b, frames.size());
            fields(b, frames, 0, 2);
            le(b, pieces.size());
            fields(b, pieces, 0, 4);
            le(b, parts.size());
            index(b, parts);
            fields(b, parts, 2, 6);
            le(b, anchors.size());
            fields(b, anchors, 0, 5);
            le(b, tags.size());
            index(b, tags);
            // Without frames there are no palettes or pixels to write.
            if (frames.isEmpty()) {
                return b.toByteArray();
            }
            b.write(0);
            b.write(0);
            b.write(palettes.length);
            b.write(palettes[0].length);
            for (int[] pal : palettes) {
                for (int c : pal) {
                    le(b, c);
                }
            }
            le(b, 0xFFFF);
            // run-length pixels: low bits the colour index, high bits the extra repeats
            int bits = 0;
            // bits is the smallest count that indexes the palette: 8 colours give 3.
            while ((1 << bits) < palettes[0].length) {
                bits++;
            }
            // With 3 bits, 255 >> 3 = 31 extra repeats, so one byte covers up to 32 pixels. A 176
            // x 184 frame of one colour takes 32384 / 32 = 1012 bytes.
            int maxRepeat = 255 >> bits;
            for (int[] f : frames) {
                ByteArrayOutputStream px = new ByteArrayOutputStream();
                int left = f[0] * f[1];
                while (left > 0) {
                    int run = Math.min(left, maxRepeat + 1);
                    // The colour index must stay below 1 << bits, or it spills into the repeat
                    // bits.
                    px.write(f[2] | (run - 1) << bits);
                    left -= run;
                }
                le(b, px.size());
                b.write(px.toByteArray());
            }
            return b.toByteArray();
        }

        /** Bytes from..to-1 of each row. */
        static void fields(ByteArrayOutputStream b, List<int[]> rows, int from, int to) {
            for (int[] row : rows) {
                for (int i = from; i < to; i++) {
                    b.write(row[i]);
                }
            }
        }

        /** Per row its count, a spare byte and its first entry (u16). */
        static void index(ByteArrayOutputStream b, List<int[]> rows) {
            for (int[] row : rows) {
                b.write(row[0]);
                b.write(0);
                le(b, row[1]);
            }
        }

        void save(int id) throws IOException {
            FileOutputStream out = new FileOutputStream(OUT + id + ".bsprite");
            out.write(bytes());
            out.close();
        }
    }

    static final int CLEAR = 0x0000;

    /** Four palettes of eight colours: the base one and three tints of it. */
    static int[][] tints(int... colors) {
        int[][] p = new int[4][8];
        for (int i = 0; i < 8; i++) {
            // Colours not given are opaque black.
            int c = i < colors.length ? colors[i] : 0xF000;
            p[0][i] = c;
            // In ARGB 4444 each tint sets one colour nibble to F and keeps the rest: 0xF126 gives
            // 0xFF26, 0xF1F6 and 0xF12F. Index 0 stays clear in all of them.
            p[1][i] = i == 0 ? CLEAR : (c & 0xF0FF) | 0x0F00;
            p[2][i] = i == 0 ? CLEAR : (c & 0xFF0F) | 0x00F0;
            p[3][i] = i == 0 ? CLEAR : (c & 0xFFF0) | 0x000F;
        }
        return p;
    }

    static void writeSprites() throws IOException {
        writeFont();
        writeMenuPieces();
        writeHud();
        writeLetterbox();
        writeEffects();
        writeShots();
        writePlayer();
        int[][] actors = {
            // id, width, height, colour
            {3, 12, 12, 0xF888}, {6, 14, 12, 0xFC44}, {9, 18, 16, 0xF8A4}, {10, 10, 10, 0xF4CF},
            {11, 16, 16, 0xFA84}, {13, 20, 14, 0xF6A8}, {14, 14, 14, 0xFE84}, {15, 24, 24, 0xF886},
            {17, 12, 12, 0xFC84}, {20, 18, 18, 0xF8C4}, {21, 32, 28, 0xFA48}, {23, 40, 32, 0xF966},
            {24, 16, 14, 0xF7A7}, {25, 36, 28, 0xFA66}, {26, 20, 20, 0xF6AA}, {27, 16, 16, 0xFCA4},
            {31, 14, 14, 0xF8AC}, {32, 22, 18, 0xFB77}, {34, 18, 18, 0xF99C}, {35, 44, 36, 0xFC66},
            {36, 18, 16, 0xFE22},
        };
        for (int[] a : actors) {
            writeActor(a[0], a[1], a[2], a[3]);
        }
    }

    /** Sprite 16: one rectangle a character from '!' to 'z', the soft keys and the bar pieces. */
    static void writeFont() throws IOException {
        Spr s = new Spr(
            new int[] {CLEAR, 0xFFFF, 0xF4E4, 0xFE44, 0xF666, 0xFFE0, 0xF226, 0xF000},
            new int[] {CLEAR, 0xFFE0, 0xF4E4, 0xFE44, 0xF666, 0xFFE0, 0xF226, 0xF000},
            new int[] {CLEAR, 0xF6CF, 0xF4E4, 0xFE44, 0xF666, 0xFFE0, 0xF226, 0xF000});
        // Part ids follow the characters: '!' is part 0 and 'z' is part 89.
        for (int c = 33; c <= 122; c++) {
            // an invisible cell sets the advance (its width - 1) and the line height; the glyph is
            // drawn inside it
            int w = "!.,:;'|il".indexOf(c) >= 0 ? 4 : "mwMW@%#".indexOf(c) >= 0 ? 9 : 7;
            // Lowercase letters without a rising stroke get a glyph 5 high, starting 3 down. All
            // others are 7 high, starting 1 down.
            boolean small = c >= 'a' && c <= 'z' && "bdfhklt".indexOf(c) < 0;
            s.part(new int[] {s.frame(w, 10, 0), 0, 0}, new int[] {s.frame(w - 3, small ? 5 : 7, 1), 0, small ? 3 : 1});
        }
        // Parts 90 to 119 are filled so the fixed ids 93 to 99 land on their numbers.
        while (s.parts.size() < 120) {
            int id = s.parts.size();
            if (id == 93) {
                s.rect(10, 8, 3, 0, 1);            // back
            } else if (id == 94) {
                s.rect(10, 8, 2, 2, 1);            // select
            } else if (id == 95) {
                s.rect(10, 8, 3, 0, 1);            // no
            } else if (id == 96) {
                s.rect(8, 8, 4, 0, 0);             // empty bar piece
            } else if (id == 97) {
                s.rect(8, 8, 5, 0, 0);             // filled bar piece, and '{'
            } else if (id == 98) {
                s.rect(8, 8, 6, 0, 0);             // backdrop tile
            } else if (id == 99) {
                s.rect(10, 8, 3, 0, 1);            // clear
            } else {
                s.part(new int[] {s.frame(7, 10, 0), 0, 0}, new int[] {s.frame(4, 7, 1), 0, 1}); // spare, '©', '¡'
            }
        }
        // the third palette is drawn for frames 0-21
        while (s.frames.size() < 22) {
            s.frames.add(new int[] {1, 1, 0});
        }
        s.save(16);
    }

    /** Sprite 28: the menu pieces, tags 0-11. */
    static void writeMenuPieces() throws IOException {
        Spr s = new Spr(tints(CLEAR, 0xF126, 0xFFE0, 0xFE44, 0xF4E4, 0xF8CF, 0xFCCC, 0xF888));
        s.tag(new int[] {s.rect(176, 184, 1, -119, -105)});                              // 0 menu background
        s.tag(new int[] {s.rect(6, 40, 7, 0, -20)});                                     // 1 left rail
        int right = s.rect(7, 9, 2, -4, 0);
        s.tag(new int[] {right, 4}, new int[] {right, 4, 2});                            // 2 arrow right
        int left = s.rect(7, 9, 2, -3, 0);
        s.tag(new int[] {left, 4}, new int[] {left, 4, -2});                             // 3 arrow left
        int[] rankColors = {4, 5, 2, 3};
        for (int i = 0; i < 4; i++) {
            s.tag(new int[] {s.rect(12 - i * 2, 12 - i * 2, rankColors[i], -6, -1)});   // 4-7 ranks
        }
        int mark = s.rect(8, 8, 3, -4, 1);
        s.tag(new int[] {mark, 5}, new int[] {s.rect(6, 6, 2, -3, 2), 5});               // 8 new mark
        int arrows = s.part(new int[] {s.frame(6, 10, 2), -85, -5}, new int[] {s.frame(6, 10, 2), 79, -5});
        s.tag(new int[] {arrows, 5}, new int[] {s.rect(1, 1, 0, 0, 0), 5});              // 9 page arrows
        s.tag(new int[] {s.rect(6, 40, 7, -6, -20)});                                    // 10 right rail
        s.tag(new int[] {s.rect(176, 2, 6, 0, 0)});                                      // 11 separator
        s.save(28);
    }

    /** Sprite 12: the HUD strip, parts 0-5; tag 2 the life icon appearing. */
    static void writeHud() throws IOException {
        Spr s = new Spr(tints(CLEAR, 0xF224, 0xF4E4, 0xFFE0, 0xF666, 0xF111, 0xFE44));
        // Parts are referred to by number, so their order here is fixed.
        s.rect(176, 12, 1, -50, 0);      // 0 strip
        int life = s.rect(8, 8, 2, 0, 2); // 1 life icon
        int flash = s.rect(8, 8, 3, 0, 2);
        s.rect(58, 9, 6, 0, 0);          // 3 warning
        s.rect(58, 9, 4, 37, 0);         // 4 gauge cover, slides in and out
        s.rect(60, 11, 5, 58, 1);        // 5 gauge frame
        s.tag(new int[] {life, 1});
        s.tag(new int[] {flash, 1});
        s.tag(new int[] {flash, 1}, new int[] {life, 1}, new int[] {flash, 1}, new int[] {life, 1});
        s.save(12);
    }

    /** Sprite 19: the letterbox bars of a scripted sequence, tags 3 and 4. */
    static void writeLetterbox() throws IOException {
        Spr s = new Spr(tints(CLEAR, 0xF000, 0xF333));
        int top = s.rect(176, 20, 1, -60, 0);
        int bottom = s.rect(176, 20, 1, -60, -20);
        int line = s.rect(176, 1, 2, -60, 20);
        // Tags 0 to 2 come first so the top and bottom bars also sit at tags 3 and 4.
        s.tag(new int[] {top});
        s.tag(new int[] {bottom});
        s.tag(new int[] {line});
        s.tag(new int[] {top});
        s.tag(new int[] {bottom});
        s.save(19);
    }

    /** Sprite 7: explosions and hit sparks; tag 26 is the muzzle flash the tutorial shows. */
    static void writeEffects() throws IOException {
        Spr s = new Spr(tints(CLEAR, 0xFFE0, 0xFF80, 0xFE40, 0xFA20, 0xF666));
        for (int t = 0; t < 30; t++) {
            // The size cycles 6, 10, ... 26 with t % 6, so tag 26 is 14 pixels.
            int size = 6 + (t % 6) * 4;
            s.tag(new int[] {s.rect(size / 2, size / 2, 1, -size / 4, -size / 4), 2},
                new int[] {s.rect(size, size, 2, -size / 2, -size / 2), 2},
                new int[] {s.rect(size, size, 3, -size / 2, -size / 2), 2},
                new int[] {s.rect(size * 3 / 4, size * 3 / 4, 4, -size * 3 / 8, -size * 3 / 8), 2},
                new int[] {s.rect(size / 2, size / 2, 5, -size / 4, -size / 4), 2});
        }
        s.save(7);
    }

    /** Sprite 22: shots and bomb blasts; tag 17 is the bomb blast, 29 an empty one. */
    static void writeShots() throws IOException {
        Spr s = new Spr(tints(CLEAR, 0xFFF8, 0xFFC0, 0xFF64, 0xFE4E, 0xFFFF));
        for (int t = 0; t < 30; t++) {
            if (t == 17) {
                int[][] steps = new int[6][];
                for (int i = 0; i < 6; i++) {
                    // The blast grows from 20 to 140 pixels in steps of 24, alternating colours 5
                    // and 4.
                    int size = 20 + i * 24;
                    steps[i] = new int[] {s.rect(size, size, 5 - i % 2, -size / 2, -size / 2), 2};
                }
                s.tag(steps);
            } else if (t == 29) {
                s.tag(new int[] {s.rect(1, 1, 0, 0, 0), 1});
            } else if (t < 8) {
                // the player's shots
                int w = 2 + t / 2;
                // Widths 2 to 5, two tags per width, with the first step's colour alternating by
                // t.
                s.tag(new int[] {s.rect(w, 8, 1 + t % 2, -w / 2, -4), 2}, new int[] {s.rect(w, 8, 2, -w / 2, -4), 2});
            } else {
                // enemy shots
                s.tag(new int[] {s.rect(4, 4, 3, -2, -2), 2}, new int[] {s.rect(4, 4, 4, -2, -2), 2});
            }
        }
        s.save(22);
    }

    /** Sprite 5: the player's plane; tags 0 level, 1 banking left, 2 banking right, 3 hit. */
    static void writePlayer() throws IOException {
        Spr s = new Spr(tints(CLEAR, 0xF8AF, 0xF46A, 0xFFFF, 0xFE44));
        int body = s.frame(6, 20, 1);
        int wing = s.frame(20, 5, 2);
        int level = s.part(new int[] {body, -3, -10}, new int[] {wing, -10, -2});
        int leftBank = s.part(new int[] {body, -3, -10}, new int[] {s.frame(16, 5, 2), -8, -2});
        int rightBank = s.part(new int[] {body, -3, -10}, new int[] {s.frame(16, 5, 2), -8, -2});
        int hit = s.part(new int[] {s.frame(6, 20, 4), -3, -10}, new int[] {s.frame(20, 5, 3), -10, -2});
        s.tag(new int[] {level, 1});
        s.tag(new int[] {leftBank, 1});
        s.tag(new int[] {rightBank, 1});
        s.tag(new int[] {hit, 2}, new int[] {level, 2});
        s.save(5);
    }

    /** An actor's sprite: tags 0 idle, 1 moving, 2 firing, 3 hit; eight frames of sizes. */
    static void writeActor(int id, int w, int h, int color) throws IOException {
        // 0xFBBB clears one bit of each colour nibble: 0xFC44 gives 0xF800 for the moving frame.
        Spr s = new Spr(tints(CLEAR, color, color & 0xFBBB, 0xFFFF, 0xF000));
        int idle = s.rect(w, h, 1, -w / 2, -h / 2);
        int move = s.rect(w, h, 2, -w / 2, -h / 2);
        int fire = s.rect(w - 2, h - 2, 1, 1 - w / 2, 1 - h / 2);
        int hit = s.rect(w, h, 3, -w / 2, -h / 2);
        // Pads the sprite to eight frames with rectangles from w - 4 down to w - 7. The narrowest
        // actor, 10 wide, gets one 3 wide.
        for (int i = 0; s.frames.size() < 8; i++) {
            s.rect(w - 4 - i, h - 4 - i, 4, 0, 0);
        }
        s.tag(new int[] {idle, 1});
        s.tag(new int[] {idle, 4}, new int[] {move, 4});
        s.tag(new int[] {fire, 3}, new int[] {idle, 3});
        s.tag(new int[] {hit, 2}, new int[] {idle, 2});
        s.save(id);
    }

    // ------------------------------------------------------------------ pictures

    static void writePictures() throws IOException {
        png("splash.png", 176, 204, 0x203060);
        png("logo.png", 120, 60, 0x4080C0);
        png("pilot.png", 54, 54, 0x6080A0);
        png("rival.png", 54, 54, 0xA06060);
        png("commander.png", 54, 54, 0x80A060);
        int[] more = {0x804040, 0x408040, 0x404080, 0x808040};
        for (int i = 0; i < 4; i++) {
            png("more" + i + ".png", 100, 70, more[i]);
        }
        png("more4.png", 60, 30, 0x806080);
        int[][] sheets = {
            {0x2060C0, 0xC0B080, 0x40A040, 0x606060},
            {0x103080, 0x184090, 0x205098, 0x505050},
            {0xD0B070, 0xC0A060, 0xA08050, 0x807060},
            {0x508040, 0x707070, 0x909090, 0x405030},
            {0x505050, 0x404040, 0xC0C0C0, 0x306030},
            {0x403040, 0x604050, 0x806060, 0x202020},
        };
        for (int i = 0; i < 6; i++) {
            // Each sheet is four 16 by 16 tiles, one flat colour per tile.
            BufferedImage img = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 16; y++) {
                    img.setRGB(x, y, sheets[i][x / 16]);
                }
            }
            ImageIO.write(img, "png", new File(OUT + "tiles" + i + ".png"));
        }
        writeFlashSheet();
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(img, "png", new File(OUT + name));
    }

    /**
     * Stage 1's second tile sheet in two palettes, as GameWorld.makeImage reads it: u16 LE lengths of
     * the PNG's head, tail and palette, the head, the tail, two spare bytes, then the palettes (the
     * PLTE chunk's data and CRC), the normal one first and the lightning one second.
     */
    static void writeFlashSheet() throws IOException {
        byte[] dark = {0x10, 0x30, (byte) 0x80, 0x18, 0x40, (byte) 0x90, 0x20, 0x50, (byte) 0x98, 0x50, 0x50, 0x50};
        byte[] light = {(byte) 0xC0, (byte) 0xD0, (byte) 0xFF, (byte) 0xD0, (byte) 0xE0, (byte) 0xFF,
            (byte) 0xE0, (byte) 0xF0, (byte) 0xFF, (byte) 0xF0, (byte) 0xF0, (byte) 0xF0};
        // Four entries, so the PNG's PLTE chunk holds 12 bytes.
        IndexColorModel model = new IndexColorModel(8, 4, rgb(dark, 0), rgb(dark, 1), rgb(dark, 2));
        BufferedImage img = new BufferedImage(64, 16, BufferedImage.TYPE_BYTE_INDEXED, model);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 16; y++) {
                img.getRaster().setSample(x, y, 0, x / 16);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        byte[] png = b.toByteArray();
        // Skips the 8-byte PNG signature. Each chunk is length, type, data and CRC, so the next
        // one starts 12 + length further on.
        int at = 8;
        while (!new String(png, at + 4, 4, "ISO-8859-1").equals("PLTE")) {
            at += 12 + be32(png, at);
        }
        int dataStart = at + 8;
        int dataLength = be32(png, at);
        byte[] head = java.util.Arrays.copyOfRange(png, 0, dataStart);
        // The tail starts after the PLTE CRC, so head + palette + tail rebuilds the PNG.
        byte[] tail = java.util.Arrays.copyOfRange(png, dataStart + dataLength + 4, png.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, head.length);
        le(out, tail.length);
        // The palette's length counts its 4 CRC bytes.
        le(out, dataLength + 4);
        out.write(head);
        out.write(tail);
        out.write(0);
        out.write(0);
        out.write(plte(dark, dataLength));
        out.write(plte(light, dataLength));
        FileOutputStream f = new FileOutputStream(OUT + "flash.bin");
        f.write(out.toByteArray());
        f.close();
    }

    static byte[] rgb(byte[] palette, int channel) {
        byte[] c = new byte[palette.length / 3];
        for (int i = 0; i < c.length; i++) {
            c[i] = palette[i * 3 + channel];
        }
        return c;
    }

    static byte[] plte(byte[] palette, int length) {
        // copyOf pads or cuts the palette to the chunk's length, so both palettes fit it.
        byte[] data = java.util.Arrays.copyOf(palette, length);
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and its data, and is written big-endian as PNG stores it.
        crc.update("PLTE".getBytes());
        crc.update(data);
        byte[] out = java.util.Arrays.copyOf(data, length + 4);
        long v = crc.getValue();
        for (int i = 0; i < 4; i++) {
            out[length + i] = (byte) (v >> (24 - 8 * i));
        }
        return out;
    }

    static int be32(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    // ------------------------------------------------------------------ sounds

    /** u16 (unused), the end offset of each sound, then the MIDI files. */
    static void writeSounds() throws IOException {
        soundFile("sound.bin", new int[][] {
            {72, 76, 79, 84},          // 0 stage start
            {60, 64, 67, 64, 62, 65},  // 1 stage music, loops
            {48, 43},                  // 2 explosion
            {84, 88},                  // 3 hit
        });
        soundFile("sound1.bin", new int[][] {
            {60, 67, 72, 67, 64, 60},  // 4 menu music
            {72, 74, 76, 77, 79, 84},  // 5 ending
        });
    }

    static void soundFile(String name, int[][] tunes) throws IOException {
        List<byte[]> midis = new ArrayList<>();
        for (int[] tune : tunes) {
            midis.add(midi(tune));
        }
        DataOutputStream out = file(name);
        // The offsets are running ends, so the first sound starts right after the table.
        out.writeShort(0);
        int end = 0;
        for (byte[] m : midis) {
            end += m.length;
            out.writeShort(end);
        }
        for (byte[] m : midis) {
            out.write(m);
        }
        out.close();
    }

    /** A format-0 MIDI file playing the notes one after another. */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            // Note on at velocity 100 with no delay, note off 60 ticks later. The note must fit
            // one byte below 128.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 60, (byte) 0x80, (byte) note, 0});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        // 96 ticks per quarter note, so each note lasts 60/96 of one.
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        d.write(track.toByteArray());
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ moves

    /**
     * Moves: u16 count, the end offset of each move, then per move a header (length byte, then
     * [0] 1 when the move repeats), u16 part count, the parts' end offsets and the parts. A part is
     * one leg of the path: x and y speed in 1/8 pixels a frame, the frames it lasts, and the
     * animation to show (-1 keeps the one shown).
     */
    static final int[][][] MOVES = {
        {{0, 16, 200, -1}},                                         // 0 straight down
        {{0, 12, 40, -1}, {8, 4, 30, -1}, {-8, 4, 30, -1}},          // 1 weave down
        {{12, 8, 60, -1}, {0, 12, 200, -1}},                        // 2 in from the left
        {{-12, 8, 60, -1}, {0, 12, 200, -1}},                       // 3 in from the right
        {{0, 8, 40, -1}, {0, 0, 60, 2}, {0, -12, 100, -1}},         // 4 come, stop and fire, leave
        {{16, 0, 200, -1}},                                         // 5 across to the right
        {{0, 0, 30, -1}},                                           // 6 hold still
        {{6, 0, 30, 2}, {-6, 0, 30, 1}, {-6, 0, 30, 1}, {6, 0, 30, 2}}, // 7 the ending's sway
        {{-16, 0, 200, -1}},                                        // 8 across to the left
        {{0, -4, 200, -1}},                                         // 9 slowly up
        {{0, 8, 50, -1}},                                           // 10 down into view, then stay
    };

    static void writeMoves() throws IOException {
        List<byte[]> blocks = new ArrayList<>();
        for (int m = 0; m < MOVES.length; m++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(1);
            // Only move 1 repeats.
            b.write(m == 7 ? 0 : m == 1 ? 1 : 0);
            be(b, MOVES[m].length);
            for (int p = 1; p <= MOVES[m].length; p++) {
                // Each part is 4 bytes, so its end offset is 4 times its number. Move 1 gets 4, 8
                // and 12, and a 22-byte block.
                be(b, p * 4);
            }
            for (int[] part : MOVES[m]) {
                for (int v : part) {
                    // write keeps the low byte: -1 goes out as 0xFF, and 200 as one byte above
                    // 127.
                    b.write(v);
                }
            }
            blocks.add(b.toByteArray());
        }
        DataOutputStream out = file("moves.bin");
        out.writeShort(blocks.size());
        int end = 0;
        for (byte[] b : blocks) {
            end += b.length;
            out.writeShort(end);
        }
        for (byte[] b : blocks) {
            out.write(b);
        }
        out.close();
    }

    // ------------------------------------------------------------------ fire patterns

    /**
     * The transition table: u16 n, n u16 (unused), then 59 fire patterns, each a row count and 13
     * bytes a row: [0] frames to wait, [1] shot animation (sprite 22), [2] x and [3] y speed in 1/8
     * pixels a frame, [4] 1 to aim at the player, [5] shots, [6] spread between them in 1/8 pixels a
     * frame of x speed, [7] sound (-1 none), [8] damage, [9] x and [10] y of the muzzle in pixels,
     * [11] 1 to start the pattern again after its last row, [12] frames a shot lives (0 until it
     * leaves the screen).
     */
    static void writeFirePatterns() throws IOException {
        DataOutputStream out = file("fire.bin");
        // n is 1, so one unused u16 follows.
        out.writeShort(1);
        out.writeShort(0);
        for (int i = 0; i < 59; i++) {
            int kind = i % 5;
            // Waits shorten by 3 every five patterns: patterns 0 to 4 wait 50, and 55 to 58 wait
            // 17.
            int wait = 50 - (i / 5) * 3;
            int[][] rows;
            if (kind == 0) {
                rows = new int[][] {{wait, 8, 0, 24, 1, 1, 0, -1, 1, 0, 6, 1, 0}};
            } else if (kind == 1) {
                rows = new int[][] {{wait, 9, 0, 20, 0, 3, 8, -1, 1, 0, 6, 1, 0}};
            } else if (kind == 2) {
                // Only the second row sets [11], so both shots fire before the pattern starts
                // again.
                rows = new int[][] {{wait, 8, 0, 28, 1, 1, 0, -1, 1, 0, 6, 0, 0}, {6, 8, 0, 28, 1, 1, 0, -1, 1, 0, 6, 1, 0}};
            } else if (kind == 3) {
                rows = new int[][] {{wait, 10, 0, 16, 0, 5, 6, -1, 1, 0, 8, 1, 0}};
            } else {
                rows = new int[][] {{wait, 9, 16, 16, 0, 1, 0, -1, 1, 0, 0, 0, 0}, {4, 9, -16, 16, 0, 1, 0, -1, 1, 0, 0, 1, 0}};
            }
            out.writeByte(rows.length);
            for (int[] row : rows) {
                for (int v : row) {
                    out.writeByte(v);
                }
            }
        }
        out.close();
    }

    // ------------------------------------------------------------------ scenes

    /**
     * A scene record, after its length byte: [0] kind, [1] action, [2] flags (1 frozen: only a
     * spawner brings it, 2 blocking, 4 pinned: heads a chain, 8 flipped), [3] draw layer (-1 none),
     * [4..5] x and [6..7] y in pixels (in the world; a frozen record's from the camera's top left),
     * [8..11] visibility box left, top, right, bottom in pixels, [12..13] target record (-1 none),
     * [14] health (index in SpriteTable.healthTable, -1 none), [15] fire pattern (-1 none), [16] move
     * (-1 none), then the kind's own bytes (attrs).
     */
    static final class Scene {
        final List<byte[]> records = new ArrayList<>();

        int add(int kind, int action, int flags, int group, int x, int y, int box, int target, int health, int seq,
                int move, int... attrs) {
            byte[] r = new byte[17 + attrs.length];
            r[0] = (byte) kind;
            r[1] = (byte) action;
            r[2] = (byte) flags;
            r[3] = (byte) group;
            // x and y are big-endian u16, so world heights up to 2240 pixels fit.
            r[4] = (byte) (x >> 8);
            r[5] = (byte) x;
            r[6] = (byte) (y >> 8);
            r[7] = (byte) y;
            // The visibility box reaches box pixels on each side of the record.
            r[8] = (byte) -box;
            r[9] = (byte) -box;
            r[10] = (byte) box;
            r[11] = (byte) box;
            // -1 goes out as 0xFFFF, meaning no target.
            r[12] = (byte) (target >> 8);
            r[13] = (byte) target;
            r[14] = (byte) health;
            r[15] = (byte) seq;
            r[16] = (byte) move;
            for (int i = 0; i < attrs.length; i++) {
                // Attrs keep only their low byte, so a record index placed in them must be below
                // 256.
                r[17 + i] = (byte) attrs[i];
            }
            records.add(r);
            // This index is what targets and attrs refer to.
            return records.size() - 1;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            be(b, records.size());
            for (byte[] r : records) {
                b.write(r.length);
                b.write(r);
            }
            return b.toByteArray();
        }
    }

    static final int FROZEN = 1, BLOCKING = 2, PINNED = 4, PERSISTENT = 16;
    static final int MAP_COLS = 12;
    static final int[] MAP_ROWS = {110, 120, 120, 130, 130, 140};

    /** Checkpoint bytes after attrs[0]: [6] y speed and [8] x speed in 1/8 pixels a frame, [10] flags. */
    static int[] checkpoint(int speedY, int speedX, int flags) {
        return new int[] {0, 0, 0, 0, 0, 0, 0, speedY, 0, speedX, 0, flags};
    }

    static void writeScene() throws IOException {
        List<byte[]> blocks = new ArrayList<>();
        List<byte[]> chunks = new ArrayList<>();
        for (int stage = 0; stage < 6; stage++) {
            blocks.add(stageScene(stage, chunks).bytes());
        }
        DataOutputStream out = file("scene.bin");
        out.writeShort(blocks.size());
        int end = 0;
        for (byte[] b : blocks) {
            end += b.length;
            out.writeShort(end);
        }
        for (byte[] b : blocks) {
            out.write(b);
        }
        // The chunks of all stages follow the scene blocks, each with a u16 length, and their
        // indices are shared by all stages.
        out.writeShort(chunks.size());
        for (byte[] c : chunks) {
            out.writeShort(c.length);
            out.write(c);
        }
        out.close();
    }

    /**
     * A stage: record 0 the first checkpoint (the camera starts there, at the map's bottom), the
     * chain of checkpoints up the map, the six fixed slots, then the enemies.
     */
    static Scene stageScene(int stage, List<byte[]> chunks) {
        Scene s = new Scene();
        // Stage 0: 110 rows of 16 pixels make 1760. The start is at 1650, and the checkpoints sit
        // at 1650, 1150, 650 and 110.
        int height = MAP_ROWS[stage] * 16;
        // Half of 12 columns of 16 pixels: the map's middle, 96.
        int x = MAP_COLS * 8;
        int bottom = height - 110;
        int flags = stage == 1 ? 0x10 : 0;
        int[] ys = {bottom, bottom - 500, bottom - 1000, 110};
        int[] speeds = {-16, -16, -20, 0};
        for (int i = 0; i < ys.length; i++) {
            // Each checkpoint targets the next. The last one, at the top with speed 0, has none.
            s.add(1, 0, FROZEN, -1, x, ys[i], 0, i + 1 < ys.length ? i + 1 : -1, -1, -1, -1,
                checkpoint(speeds[i], 0, flags));
        }
        // The six fixed slots follow the four checkpoints, so they are records 4 to 9.
        s.add(0, 0, FROZEN, -1, x, bottom, 0, -1, -1, -1, -1);
        s.add(3, 0, FROZEN, -1, 0, 0, 0, -1, -1, -1, -1);
        s.add(5, 0, FROZEN, 4, x, bottom + 60, 12, -1, 5, -1, -1);
        s.add(7, 0, BLOCKING, -1, 0, 0, 0, -1, -1, -1, -1);
        s.add(10, 0, FROZEN, -1, 0, 0, 0, -1, -1, -1, -1);
        s.add(10, 0, FROZEN, -1, 0, 0, 0, -1, -1, -1, -1);
        stageEnemies(s, stage, bottom, chunks);
        return s;
    }

    /**
     * The enemies of a stage, on the way up from the start (y falls as the camera climbs); each
     * stage ends with a boss that must be destroyed, placed in the world so that a continue at the
     * last checkpoint brings it back (a spawner in view there is dropped). Stages 1, 2 and 5 have a dialog after which
     * the stage's second part (and its sprites) is loaded.
     */
    static void stageEnemies(Scene s, int stage, int bottom, List<byte[]> chunks) {
        // Stage 0's enemies start at 1390 and go up from there.
        int y = bottom - 260;
        switch (stage) {
            case 0:
                chain(s, 6, 40, y, 3, 0, 0);
                spawner(s, 96, y - 150, fighter(s, 17, 30, -10, 2, 1), fighter(s, 17, 146, -10, 3, 1));
                turret(s, 9, 60, y - 330);
                owner(s, 11, 120, y - 470);
                chain(s, 6, 130, y - 620, 4, 1, 2);
                spawner(s, 96, y - 800, fighter(s, 17, 40, -10, 0, 0), fighter(s, 17, 136, -10, 0, 0));
                body25(s, 13, 96, 60, PERSISTENT, 3);
                break;
            case 1:
                chain(s, 17, 40, y, 3, 0, 0);
                turret(s, 11, 120, y - 160);
                spawner(s, 96, y - 320, body23(s, 13, 0, 4));
                owner(s, 13, 60, y - 480);
                spawner(s, 96, y - 560, fighter(s, 9, 30, -10, 2, 1), fighter(s, 9, 146, -10, 3, 1));
                dialog(s, y - 760, 146, 4, 1);
                chain(s, 15, 50, y - 900, 3, 0, 1);
                boss(s, 21, 96, 60, 3);
                break;
            case 2:
                chain(s, 6, 40, y, 4, 0, 0);
                spawner(s, 96, y - 150, fighter(s, 24, 30, -10, 2, 1), fighter(s, 17, 146, -10, 3, 1));
                owner(s, 20, 100, y - 300);
                chain(s, 31, 120, y - 450, 3, 1, 2);
                spawner(s, 96, y - 600, fighter(s, 32, 88, -10, 4, 3));
                dialog(s, y - 780, 150, 4, 1);
                body25(s, 26, 96, 60, PERSISTENT, 3);
                break;
            case 3:
                chain(s, 6, 40, y, 3, 0, 0);
                turret(s, 9, 130, y - 150);
                spawner(s, 96, y - 300, fighter(s, 15, 30, -10, 2, 1), fighter(s, 15, 146, -10, 3, 1));
                sequence(s, y - 420, chunks);
                chain(s, 6, 120, y - 600, 4, 1, 2);
                turret(s, 9, 50, y - 750);
                body35(s, 34, 96, 60, PERSISTENT, 3);
                break;
            case 4:
                chain(s, 17, 40, y, 4, 0, 0);
                owner(s, 11, 120, y - 150);
                body25(s, 26, 70, y - 330, 0, 2);
                chain(s, 6, 130, y - 480, 3, 1, 2);
                spawner(s, 96, y - 620, fighter(s, 20, 30, -10, 2, 1), fighter(s, 9, 146, -10, 3, 1));
                owner(s, 13, 60, y - 780);
                body35(s, 13, 96, 60, PERSISTENT, 3);
                break;
            default:
                chain(s, 6, 40, y, 4, 0, 0);
                spawner(s, 96, y - 150, fighter(s, 15, 30, -10, 2, 1), fighter(s, 17, 146, -10, 3, 1));
                owner(s, 13, 110, y - 300);
                chain(s, 24, 120, y - 450, 3, 1, 2);
                spawner(s, 96, y - 600, fighter(s, 32, 88, -10, 4, 3), fighter(s, 11, 40, -10, 0, 0));
                dialog(s, y - 800, 154, 4, 1);
                body35(s, 31, 96, 60, PERSISTENT, 3);
                break;
        }
    }


    /** A chain (kind 6 or any other) heading count copies of itself, each dx, dy from the one before. */
    static void chain(Scene s, int kind, int x, int y, int count, int move, int seq) {
        s.add(kind, 1, PINNED, 3, x, y, 12, -1, 1, seq, move, count, 20, -16);
    }

    /** A frozen record a spawner brings, placed from the camera's top left. */
    static int fighter(Scene s, int kind, int x, int y, int move, int seq) {
        return s.add(kind, 1, FROZEN, 3, x, y, 12, -1, 1, seq, move);
    }

    /** Kind 2: brings up to four frozen records when the camera reaches it. */
    static void spawner(Scene s, int x, int y, int... records) {
        int[] attrs = {-1, -1, -1, -1};
        // arraycopy throws for more than four records; unused slots stay -1.
        System.arraycopy(records, 0, attrs, 0, records.length);
        s.add(2, 0, 0, 3, x, y, 8, -1, -1, -1, -1, attrs);
    }

    /** Kind 14 riding on a ground vehicle (its target), aiming at the player. */
    static void turret(Scene s, int vehicle, int x, int y) {
        // The vehicle is added first so the turret can name it as its target.
        int target = s.add(vehicle, 0, FROZEN, 1, x, y, 14, -1, 2, -1, 9);
        s.add(14, 0, 0, 2, x, y, 14, target, 1, 0, -1);
    }

    /** Kind 27 towing its target, which keeps its place below it. */
    static void owner(Scene s, int childKind, int x, int y) {
        // The child is added first for the same reason. Its 0, 20 is a frozen placement.
        int child = s.add(childKind, 0, FROZEN, 3, 0, 20, 12, -1, 1, 5, -1);
        s.add(27, 1, 0, 3, x, y, 14, child, 2, -1, 1);
    }

    /** Kind 23, which only a spawner brings, shielded by five children of SpriteTable.hitBase health. */
    static int body23(Scene s, int childKind, int flags, int move) {
        int[] attrs = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[][] places = {{-16, -8}, {16, -8}, {-24, 8}, {24, 8}, {0, 16}};
        for (int i = 0; i < 5; i++) {
            // The children's record indices go into attrs[4..8], so they must be added before the
            // body.
            attrs[4 + i] = s.add(childKind, 0, FROZEN, 3, places[i][0], places[i][1], 10, -1, 1, 3, -1);
        }
        return s.add(23, 0, FROZEN | flags, 3, 88, -16, 24, -1, 4, 1, move, attrs);
    }

    /** Kind 25, shielded by its children (attrs[1] and attrs[2..]). */
    static void body25(Scene s, int childKind, int x, int y, int flags, int group) {
        int a = s.add(childKind, 0, FROZEN, group, -20, 0, 12, -1, 2, 2, -1);
        int b = s.add(childKind, 0, FROZEN, group, 20, 0, 12, -1, 2, 2, -1);
        int c = s.add(childKind, 0, FROZEN, group, 0, 18, 12, -1, 2, 0, -1);
        // Only a body in group 3 gets move 10, which brings it down into view.
        s.add(25, 0, flags, group, x, y, 24, -1, 4, 1, group == 3 ? 10 : -1, 0, a, b, c);
    }

    /** Kind 35, whose children (attrs[3..5]) stay active off the screen. */
    static void body35(Scene s, int childKind, int x, int y, int flags, int group) {
        int a = s.add(childKind, 0, FROZEN, group, -24, 6, 12, -1, 2, 2, -1);
        int b = s.add(childKind, 0, FROZEN, group, 24, 6, 12, -1, 2, 2, -1);
        int c = s.add(childKind, 0, FROZEN, group, 0, 22, 12, -1, 2, 4, -1);
        s.add(35, 0, flags, group, x, y, 28, -1, 4, 3, 10, 0, 0, 0, a, b, c);
    }

    /** A boss of its own kind that comes down into view and stays until it is destroyed. */
    static void boss(Scene s, int kind, int x, int y, int seq) {
        s.add(kind, 2, PERSISTENT, 3, x, y, 20, -1, 4, seq, 10);
    }

    /** Kind 4 with action 0: a dialog of pages strings from textBase; load 1 runs the stage's extra load. */
    static void dialog(Scene s, int y, int textBase, int pages, int load) {
        s.add(4, 0, 0, 3, 96, y, 8, -1, -1, -1, -1, textBase, pages, load);
    }

    /**
     * A scripted sequence: kind 4 with action 1, brought by a spawner; its script is a chunk (see
     * GameActor.updateSlots): an enemy ace (kind 36) crosses the screen while the camera climbs, waits,
     * jumps back a stretch of the map that looks the same, and climbs on.
     */
    static void sequence(Scene s, int y, List<byte[]> chunks) {
        // The ace is added first so its record index can go, big-endian, into the first step's
        // bytes.
        int ace = s.add(36, 1, FROZEN, 3, -20, 50, 16, -1, -1, -1, 5);
        // One count byte, 5, then five steps of six bytes each.
        chunks.add(new byte[] {5,
            2, (byte) (ace >> 8), (byte) ace, 0, 0, 0,
            0, 0, -24, 1, 0, 0,
            1, 30, 0, 0, 0, 0,
            3, 24, 0, 0, 0, 0,
            0, 0, -16, 2, 0, 0});
        // chunks.size() - 1 is the chunk just added, so this must follow chunks.add.
        int script = s.add(4, 1, FROZEN, 3, 0, 0, 8, -1, -1, -1, -1, 0, 0, 0, chunks.size() - 1);
        spawner(s, 96, y, script);
    }

    // ------------------------------------------------------------------ pack

    /**
     * The pack: pack.idx holds u8 count, then per entry u8 chunk and a UTF name; pack.bin holds the
     * chunks in order, each a varint length (7 bits a byte, high bit = more), a type byte, and the
     * data. It serves the stage maps, whose names have no leading '/'.
     */
    static void writePack() throws IOException {
        List<byte[]> chunks = new ArrayList<>();
        for (int stage = 0; stage < 6; stage++) {
            chunks.add(stageMap(stage));
        }
        DataOutputStream idx = file("pack.idx");
        // The count is one byte, so at most 255 entries.
        idx.writeByte(chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            idx.writeByte(i);
            idx.writeUTF(i + ".bin");
        }
        idx.close();
        DataOutputStream bin = file("pack.bin");
        for (byte[] c : chunks) {
            // The length counts the type byte too.
            int length = c.length + 1;
            int shift = 28;
            // Skips leading empty 7-bit groups. Stage 0's map is 2648 bytes, so the length 2649
            // goes out as 0x94 0x59.
            while (shift > 0 && (length >> shift) == 0) {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7) {
                bin.writeByte(0x80 | (length >> shift) & 0x7F);
            }
            bin.writeByte(length & 0x7F);
            bin.writeByte(0);
            bin.write(c);
        }
        bin.close();
    }

    /**
     * A stage map: u16 string index of the tile sheet, u16 of the second sheet, u16 columns, u16
     * rows, then per cell a flags byte (0x80 flip x, 0x40 flip y, 0x20 second sheet, low 5 bits solid)
     * and the tile number. Stripes of land and sea; tile 3 is solid ground.
     */
    static byte[] stageMap(int stage) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // 6 + stage is "/tiles<stage>.png" in STRINGS. Stage 1's second sheet, 5, is "/flash.bin".
        be(b, 6 + stage);
        be(b, stage == 1 ? 5 : 6 + stage);
        be(b, MAP_COLS);
        be(b, MAP_ROWS[stage]);
        for (int row = 0; row < MAP_ROWS[stage]; row++) {
            for (int col = 0; col < MAP_COLS; col++) {
                // Bands change every six rows and are shifted by the stage.
                int band = (row / 6 + stage) % 4;
                // Only the edge columns in band 3 get the solid tile 3; all other cells take tiles
                // 0 to 2.
                int tile = (col == 0 || col == MAP_COLS - 1) && band == 3 ? 3 : (band + col / 4) % 3;
                // Tile 3 is marked solid in the low bits. Stage 1's band 1 draws from the second
                // sheet.
                int flagsByte = (tile == 3 ? 1 : 0) | (stage == 1 && band == 1 ? 0x20 : 0);
                b.write(flagsByte);
                b.write(tile);
            }
        }
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    static DataOutputStream file(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(OUT + name));
    }

    static void le(ByteArrayOutputStream b, int v) {
        // Only the low 16 bits are written.
        b.write(v & 0xFF);
        b.write(v >> 8 & 0xFF);
    }

    static void be(ByteArrayOutputStream b, int v) {
        b.write(v >> 8 & 0xFF);
        b.write(v & 0xFF);
    }
}
