/* Stand-in for the host's client channel: every action a plugin sends to the client prints one line, "<pageId> <kind> <text>". */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public final class Client {
    private static final List<String> LINES = new ArrayList<>();

    private Client() {
    }

    public static void show(String pageId, String kind, String text) {
        // one action, one line: line breaks in the text are shown escaped
        String line = pageId + " " + kind + (text == null ? "" : " " + text.replace("\r", "\\r").replace("\n", "\\n"));
        LINES.add(line);
        System.out.println(line);
    }

    public static List<String> lines() {
        return LINES;
    }
}
