/*
 * Generates a public.xml that fixes resource ids: every type/name key found in the second R.java
 * gets the id it has in the first R.java. ids() reads an R.java line by line and remembers the
 * current inner class, so each int field is keyed as type/name. main walks the second file's keys
 * in order and looks each one up in the first file. Any key that is missing there is collected and
 * printed, and the run then exits with status 1 before anything is written.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step between the two aapt passes: writes a public.xml that pins every resource that res/
 * defines (as listed in the R.java of aapt's first pass) to its id in the committed R.java.
 * Usage: java PublicXml.java <committed R.java> <pass-1 R.java> <out public.xml>
 */
public class PublicXml {
    private static final Pattern CLASS = Pattern.compile("class (\\w+) \\{");
    /**
     * Matches only single-line int fields with a hex or decimal literal, so int[] arrays such as
     * styleable ones never match.
     */
    private static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");

    /** type/name -> id literal, for every int field of R's inner classes except styleable. */
    static Map<String, String> ids(Path r) throws IOException {
        Map<String, String> ids = new LinkedHashMap<>();
        String type = null;
        for (String line : Files.readAllLines(r)) {
            Matcher c = CLASS.matcher(line);
            // The outer R class line is skipped, so type stays null until the first inner class,
            // for example "class drawable {".
            if (c.find() && !line.contains("class R ")) {
                type = c.group(1);
                continue;
            }
            Matcher f = FIELD.matcher(line);
            if (type != null && !type.equals("styleable") && f.find()) {
                // Long.decode accepts both literal forms and %08x pads to eight hex digits, so
                // 0x7f020001 and its decimal 2130837505 both become "0x7f020001".
                ids.put(type + "/" + f.group(1), String.format("0x%08x", Long.decode(f.group(2))));
            }
        }
        return ids;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> committed = ids(Path.of(args[0]));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder unknown = new StringBuilder();
        for (String key : ids(Path.of(args[1])).keySet()) {
            String id = committed.get(key);
            if (id == null) {
                unknown.append(' ').append(key);
                continue;
            }
            String[] typeAndName = key.split("/");
            if (typeAndName[0].equals("id")) { // ids made by "@+id/" in a layout count as defined only here
                xml.append("  <item type=\"id\" name=\"").append(typeAndName[1]).append("\"/>\n");
            }
            xml.append("  <public type=\"").append(typeAndName[0]).append("\" name=\"").append(typeAndName[1])
                    .append("\" id=\"").append(id).append("\"/>\n");
        }
        if (unknown.length() > 0) {
            System.err.println("Resources not in the committed R.java:" + unknown);
            System.exit(1);
        }
        Path out = Path.of(args[2]);
        Files.createDirectories(out.getParent());
        Files.writeString(out, xml.append("</resources>\n"));
    }
}
