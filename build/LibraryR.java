/*
 * Generates R sources for libraries. It indexes the app's R.txt by resource type and name. Then it
 * goes through each AAR folder that has both an R.txt and a manifest package other than the app's
 * own. For each, it writes an R class with one nested class per resource type, holding the
 * library's symbols with the Java type and value the app's R.txt gives them. Symbols missing from
 * the app's R.txt are dropped.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: writes, for each unpacked AAR, the R class of its package with the symbols of its
 * R.txt and the values that aapt gave them in the app's R.txt.
 * Usage: java LibraryR.java APP_R_TXT OUT_DIR AAR_DIR...
 */
public class LibraryR {
    public static void main(String[] args) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] p = line.split(" ", 4);
            // The key is type plus name, e.g. "id foo", and the whole app line is kept so its type
            // and value can be reused; lines with fewer than four fields are skipped, and a
            // repeated key keeps the last line.
            if (p.length == 4) values.put(p[1] + " " + p[2], line);
        }
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (int i = 2; i < args.length; i++) {
            Path dir = Paths.get(args[i]);
            Path rTxt = dir.resolve("R.txt");
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(rTxt) || !Files.exists(manifest)) continue;
            Matcher m = pkg.matcher(Files.readString(manifest));
            if (!m.find() || m.group(1).equals("com.evlalor.o_pitdev")) continue;
            // Sorted by resource type, so the nested classes come out in the same order on every
            // run.
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(rTxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String app = values.get(p[1] + " " + p[2]);
                if (app == null) continue;
                String[] a = app.split(" ", 4);
                // Arrays are rewrapped: "{ 1, 2 }" loses its braces, is trimmed and becomes "{ 1,
                // 2 }" again with even spacing; other values are copied as written.
                String value = a[0].equals("int[]") ? "{ " + a[3].replaceAll("[{}]", "").trim() + " }" : a[3];
                types.computeIfAbsent(p[1], k -> new StringBuilder())
                        .append("        public static ").append(a[0]).append(' ').append(p[2])
                        .append(" = ").append(value).append(";\n");
            }
            StringBuilder out = new StringBuilder("package " + m.group(1) + ";\n\npublic final class R {\n");
            types.forEach((type, body) -> out.append("    public static final class ").append(type)
                    .append(" {\n").append(body).append("    }\n"));
            out.append("}\n");
            // Package com.a.b goes to OUT_DIR/com/a/b/R.java, and a later folder with the same
            // package overwrites it.
            Path file = Paths.get(args[1], m.group(1).replace('.', '/'), "R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, out);
        }
    }
}
