import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes the resource packs /pak0.dat to /pak6.dat and the sound files into src/main/resources.
 * Every resource goes at the pack, offset and length that BaseCanvas.resourceTable gives it (read
 * from BaseCanvas.java), padded up to that length: a PNG with a tEXt chunk before IEND, a text
 * table or a script with trailing zeros that its reader never reaches. The art is flat-colour
 * placeholders and the sounds are silent. Texts, levels and scripts come from the readable files
 * beside this one. Run from the project folder: java tools/PackWriter.java
 */
public class PackWriter {

    static final Path OUT = Path.of("src/main/resources");
    static short[] cache;
    static byte[][] packs;

    public static void main(String[] args) throws IOException {
        String source = Files.readString(Path.of("src/main/java/BaseCanvas.java"));
        cache = shorts(source, "resourceTable");
        short[] packLength = shorts(source, "packLengths");
        packs = new byte[packLength.length][];
        for (int i = 0; i < packs.length; i++) {
            packs[i] = new byte[packLength[i]];
        }
        images();
        texts();
        levels();
        scripts();
        Files.createDirectories(OUT);
        for (int i = 0; i < packs.length; i++) {
            Files.write(OUT.resolve("pak" + i + ".dat"), packs[i]);
        }
        sounds();
    }

    static short[] shorts(String source, String name) {
        Matcher block = Pattern.compile(name + " = new short\\[\\] \\{([^}]*)\\}").matcher(source);
        if (!block.find()) {
            throw new IllegalStateException(name + " not found in BaseCanvas.java");
        }
        List<Short> values = new ArrayList<>();
        Matcher number = Pattern.compile("(-?\\d+)").matcher(block.group(1));
        while (number.find()) {
            values.add(Short.parseShort(number.group(1)));
        }
        short[] result = new short[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /** Copies bytes into the slot of resource index; the rest of the slot stays zero. */
    static void put(int index, byte[] bytes) {
        int length = cache[index * 3 + 2];
        if (bytes.length > length) {
            throw new IllegalStateException("resource " + index + " needs " + bytes.length + " bytes, its slot holds " + length);
        }
        System.arraycopy(bytes, 0, packs[cache[index * 3]], cache[index * 3 + 1], bytes.length);
    }

    // ---- images: cols x rows frames of w x h pixels in all, frame (c, r) in colours[r * cols + c]

    static void images() throws IOException {
        image(0, 176, 208, 1, 1, 0x1d3557);                     // first splash
        image(1, 176, 208, 1, 1, 0x2a9d8f);                     // title
        int[][] worldTint = {{0x9a9a9a}, {0x8c7b6b}, {0x7b8ca0}};
        for (int world = 0; world < 3; world++) {               // board cells: 5 frames x 8 kinds of 25 x 26
            int plain = worldTint[world][0];
            image(2 + world, 125, 208, 5, 8,
                    0xe63946, 0xa8323c, 0x5c1c21, 0, 0,         // colour 0: active, changing, inactive
                    0x43aa3b, 0x32802c, 0x1c4719, 0, 0,         // colour 1
                    0x3a6ee6, 0x2c53ad, 0x182e5f, 0, 0,         // colour 2
                    0xf2d22e, 0xb59d22, 0x635613, 0, 0,         // colour 3
                    plain, 0, 0, 0, 0,                          // plain floor
                    0x4a3b2a, 0x5a4b3a, 0x6a5b4a, 0x7a6b5a, 0x8a7b6a, // wall
                    0xc47a2c, 0xd48a3c, 0xe49a4c, 0xf4aa5c, 0xffba6c, // obstacle
                    0x000000, 0, 0, 0, 0);                      // empty
        }
        image(5, 8, 72, 1, 9, 0xe0e0e0);                         // frame border tiles
        image(6, 64, 120, 4, 5, 0xff8080, 0x80ff80, 0x8080ff, 0xffff80); // piece: one colour a direction
        image(7, 64, 120, 4, 5, 0xd06060, 0x60d060, 0x6060d0, 0xd0d060);
        image(8, 64, 120, 4, 5, 0xa04040, 0x40a040, 0x4040a0, 0xa0a040);
        image(9, 80, 14, 4, 1, 0xffffff, 0xa0f0ff, 0x60e0ff, 0x20d0ff); // exit pad
        image(10, 20, 40, 2, 4,                                  // marbles: one row a colour
                0xe63946, 0xff7080, 0x43aa3b, 0x80e070, 0x3a6ee6, 0x80a0ff, 0xf2d22e, 0xfff080);
        image(11, 176, 20, 1, 1, 0x264653);                     // soft-key panel
        image(12, 176, 24, 1, 1, 0x264653);                     // menu header
        image(13, 16, 160, 1, 10,                                // markers, progress arrows, world arrows
                0xffd700, 0xc0c0c0, 0x606060, 0x40c040, 0xf0a030, 0xe04040,
                0x909090, 0x40e040, 0xffffff, 0xffffff);
        image(14, 176, 208, 1, 1, 0x3b5e2b);                    // world maps
        image(15, 176, 208, 1, 1, 0x6b4e2b);
        image(16, 176, 208, 1, 1, 0x2b3e6b);
        image(58, 8, 8, 1, 1, 0xffffff);                         // "more text" mark
        image(59, 176, 144, 1, 1, 0x1b263b);                    // results and scene backdrop
        image(60, 40, 80, 1, 2, 0x8ecae6, 0x219ebc);
        image(61, 16, 108, 1, 6, 0xff8080, 0xff8080, 0xd06060, 0xd06060, 0xa04040, 0xa04040); // dropping piece
        image(62, 60, 40, 1, 1, 0xffb703);
        image(63, 24, 160, 1, 5, 0xf4a261, 0xe76f51, 0xf4a261, 0xe76f51, 0xf4a261); // map walker
        image(64, 40, 240, 1, 6, 0xffd700, 0xffe033, 0xffea66, 0xfff599, 0xffea66, 0xffe033); // full score
        image(65, 40, 160, 1, 4, 0x8d99ae, 0x9da9be, 0xadb9ce, 0x9da9be);   // partial score
        image(66, 30, 60, 1, 2, 0xe9c46a, 0xd4a373);
        image(67, 50, 30, 1, 1, 0xcdb4db);
        image(68, 40, 30, 1, 1, 0xffd700);                      // spinning prize
        image(69, 8, 132, 1, 11, 0xffffff, 0xffe0e0, 0xffc0c0, 0xffa0a0, 0xff8080, // digits 0-9, separator
                0xe0ffe0, 0xc0ffc0, 0xa0ffa0, 0x80ff80, 0x60ff60, 0x808080);
    }

    static void image(int index, int w, int h, int cols, int rows, int... colours) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                g.setColor(new Color(colours[(r * cols + c) % colours.length]));
                g.fillRect(c * w / cols, r * h / rows, w / cols, h / rows);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        put(index, padPng(png.toByteArray(), cache[index * 3 + 2]));
    }

    /** Inserts a tEXt chunk before IEND so the PNG is exactly length bytes. */
    static byte[] padPng(byte[] png, int length) {
        int fill = length - png.length - 12;
        if (fill < 2) {
            throw new IllegalStateException("PNG of " + png.length + " bytes does not pad to " + length);
        }
        byte[] data = new byte[fill];
        byte[] keyword = "Comment".getBytes(StandardCharsets.ISO_8859_1);
        java.util.Arrays.fill(data, (byte) ' ');
        System.arraycopy(keyword, 0, data, 0, Math.min(keyword.length, fill - 1));
        data[Math.min(keyword.length, fill - 1)] = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int iend = png.length - 12;
        out.write(png, 0, iend);
        chunk(out, "tEXt", data);
        out.write(png, iend, 12);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, data.length);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    // ---- text tables: "== N" then one string a line, written as an int count and readUTF strings

    static void texts() throws IOException {
        for (Section section : sections("texts.txt")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(section.lines.size());
            for (String line : section.lines) {
                out.writeUTF(line);
            }
            put(section.index, bytes.toByteArray());
        }
    }

    // ---- levels: 7 lines each of 7 tile characters, two spaces, 7 kind characters

    static final String TILES = "rgby.#o-";
    static final String KINDS = ".RGBYE123456";

    static void levels() throws IOException {
        List<String> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("tools/levels.txt"))) {
            if (!line.isBlank() && !line.startsWith("# ")) {
                rows.add(line);
            }
        }
        for (int level = 0; level * 7 < rows.size(); level++) {
            byte[] data = new byte[98];
            for (int y = 0; y < 7; y++) {
                String row = rows.get(level * 7 + y);
                for (int x = 0; x < 7; x++) {
                    data[x + 7 * y] = code(TILES, row.charAt(x), level);
                    data[49 + x + 7 * y] = code(KINDS, row.charAt(9 + x), level);
                }
            }
            put(17 + level, data);
        }
    }

    static byte code(String alphabet, char c, int level) {
        int value = alphabet.indexOf(c);
        if (value < 0) {
            throw new IllegalStateException("level " + (level + 1) + ": unknown cell '" + c + "'");
        }
        return (byte) value;
    }

    // ---- scripts: scenes as lines of five shorts (opcode tick sprite arg1 arg2), the demo as bytes

    static void scripts() throws IOException {
        for (Section section : sections("scripts.txt")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (String line : section.lines) {
                String[] values = line.trim().split("\\s+");
                if (section.index != 57 && values.length != 5) {
                    throw new IllegalStateException("script " + section.index + ": not five values: " + line);
                }
                for (String value : values) {
                    if (section.index == 57) {
                        out.writeByte(Integer.parseInt(value));
                    } else {
                        out.writeShort(Integer.parseInt(value));
                    }
                }
            }
            if (section.index != 57) {
                // Padding entries carry tick 0x7f7f, later than any script runs, so they never run.
                int length = cache[section.index * 3 + 2];
                while (bytes.size() < length) {
                    bytes.write(0x7f);
                }
            }
            put(section.index, bytes.toByteArray());
        }
    }

    record Section(int index, List<String> lines) {
    }

    /** "== N" starts resource N; "#" lines are comments; a comment after " #" is cut off. */
    static List<Section> sections(String file) throws IOException {
        List<Section> sections = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("tools", file), StandardCharsets.UTF_8)) {
            if (line.startsWith("== ")) {
                sections.add(new Section(Integer.parseInt(line.substring(3).trim()), new ArrayList<>()));
            } else if (!line.startsWith("#") && !sections.isEmpty()) {
                int comment = line.indexOf(" #");
                String text = comment < 0 ? line : line.substring(0, comment);
                if (!text.isBlank() || file.equals("texts.txt")) {
                    sections.get(sections.size() - 1).lines.add(text);
                }
            }
        }
        return sections;
    }

    // ---- silent sounds under the names SoundManager.loadSounds reads

    static void sounds() throws IOException {
        String[] amr = {"CollectingAllMarbles", "Boing", "TaaDaah", "BobDisappointment", "ByEck", "OOhh",
            "MissionAccomplished", "QuiteRight", "FallingIntoWorld", "PlayerJump", "Electrocute", "CollectingMarble"};
        for (String name : amr) {
            // AMR storage header, then half a second of NO_DATA frames (frame type 15).
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1));
            for (int frame = 0; frame < 25; frame++) {
                out.write(0x7c);
            }
            Files.write(OUT.resolve(name + ".amr"), out.toByteArray());
        }
        for (String name : new String[] {"RexJingle", "RexOtherMusic", "RexTitleMusic"}) {
            // One-track MIDI file: 96 ticks a beat, 120 bpm, two seconds of rest, end of track.
            byte[] track = {0x00, (byte) 0xff, 0x51, 0x03, 0x07, (byte) 0xa1, 0x20,
                (byte) 0x83, 0x00, (byte) 0xff, 0x2f, 0x00};
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write("MThd".getBytes(StandardCharsets.ISO_8859_1));
            writeInt(out, 6);
            out.write(new byte[] {0, 0, 0, 1, 0, 96}, 0, 6);
            out.write("MTrk".getBytes(StandardCharsets.ISO_8859_1));
            writeInt(out, track.length);
            out.write(track, 0, track.length);
            Files.write(OUT.resolve(name + ".mid"), out.toByteArray());
        }
    }
}
