import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Build step: writes the name resources u0.txt ... u31.txt into the directory given as the only
 * argument. Block b covers codepoints b*2048 to b*2048+2047; each entry is the character, its name
 * from the JDK's table and '\n', in ascending order, UTF-8. Surrogates cannot be written and are
 * left out.
 */
public class UnicodeNames {
    /**
     * Block b covers codepoints b*2048 to b*2048+2047, so 32 blocks span exactly 0 to 0xFFFF and
     * the char cast never truncates.
     */
    public static void main(String[] args) throws IOException {
        new File(args[0]).mkdirs();
        for (int block = 0; block < 32; block++) {
            try (Writer out = new OutputStreamWriter(
                    new FileOutputStream(args[0] + "/u" + block + ".txt"), StandardCharsets.UTF_8)) {
                for (int cp = block * 2048; cp < (block + 1) * 2048; cp++) {
                    String name = Character.getName(cp);
                    // Unassigned codepoints have no name and are skipped, and a lone surrogate
                    // cannot be encoded in UTF-8.
                    if (name != null && !Character.isSurrogate((char) cp))
                        out.write((char) cp + name + "\n");
                }
            }
        }
    }
}
