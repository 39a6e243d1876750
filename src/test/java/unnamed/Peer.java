/*
 * Runs a second game in a child JVM and drives it through its stdin and stdout, one command per
 * line. The constructor launches main with the parent's class path and Online.url. ask writes a
 * command and reads lines until one starts with "@@ " (the answer) or "@! " (an error, rethrown as
 * AssertionError). In the child, run dispatches each line to one of four handlers: Emulator.press,
 * the reflective walk in value, a polling wait, or a static Online method found by name. Newlines
 * in answers are sent as \n and restored by ask.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import torriVex.TorriVex;

/**
 * A second game instance: GameCanvas's state is static, so it runs in a JVM of its own (main),
 * against the same stand-in, and takes one command a line on stdin, answering "@@ result" on
 * stdout: "press CODE", "get PATH" (a GameCanvas field, then fields or array items of its value: "currentDialog.text", "tileMap.2.37"),
 * "until PATH VALUE" (waits for it) and "Online METHOD ARGS" (a static method of Online).
 */
public final class Peer {

    private final Process process;
    private final BufferedReader in;
    private final PrintStream out;

    /** Starts the instance on the Multiplayer page with its client pointed at the stand-in. */
    public Peer(String name) throws Exception {
        // Under Surefire the test class path is in its own property, which can differ from
        // java.class.path.
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", path,
                "unnamed.Peer", Online.url);
        // The child's stderr goes to target/NAME.log. This also holds its System.out output, which
        // main redirects there.
        builder.redirectError(new File("target/" + name + ".log"));
        process = builder.start();
        in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        out = new PrintStream(process.getOutputStream(), true);
        // The hook destroys the child when the test JVM exits, so a test that fails before stop
        // leaves no process running.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                process.destroy();
            }
        });
        // This first command blocks until the child has started and answered, so the new instance
        // is ready for use.
        ask("get gameMode");
    }

    /** Ends the instance at once, as a phone that went silent. */
    public void stop() {
        process.destroy();
    }

    public String ask(String command) {
        out.println(command);
        try {
            String line;
            // Lines without either prefix are skipped. End of stream means the child exited, which
            // is reported after the loop.
            while ((line = in.readLine()) != null) {
                if (line.startsWith("@@ ")) return line.substring(3).replace("\\n", "\n");
                if (line.startsWith("@! ")) throw new AssertionError(command + ": " + line.substring(3));
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError(command + ": the instance ended");
    }

    public void press(int code) {
        ask("press " + code);
    }

    public String get(String path) {
        return ask("get " + path);
    }

    public void until(String path, Object value) {
        ask("until " + path + " " + value);
    }

    public String online(String call) {
        return ask("Online " + call);
    }

    public static void main(String[] args) throws Exception {
        PrintStream answers = System.out;
        // From here on, game output goes to stderr, so only answers reach the pipe; answers keeps
        // the real stdout.
        System.setOut(System.err);
        Online.url = args[0];
        Online.open();
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = commands.readLine()) != null) {
            try {
                answers.println("@@ " + run(line.split(" "), line).replace("\n", "\\n"));
            } catch (Throwable e) {
                e.printStackTrace();
                answers.println("@! " + e);
            }
        }
        // exit ends the JVM once stdin closes, even if game threads are still running.
        System.exit(0);
    }

    private static String run(String[] words, String line) throws Exception {
        if (words[0].equals("press")) {
            Emulator.press(Integer.parseInt(words[1]));
            return "";
        }
        if (words[0].equals("get")) return value(words[1]);
        if (words[0].equals("until")) {
            // The expected value is the rest of the line after "until PATH ", so it may contain
            // spaces. For example, "until x.y a b" waits for "a b".
            final String path = words[1], value = line.substring(words[0].length() + path.length() + 2);
            Online.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    // The comparison is on printed form, so "until currentDialog null" matches
                    // when value returns "null".
                    return value.equals(value(path));
                }
            });
            return value;
        }
        // Any other first word is treated as Online. The first public Online method named by the
        // second word, with one parameter per remaining word, is invoked with no receiver.
        Method[] methods = Online.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] types = methods[i].getParameterTypes();
            if (!methods[i].getName().equals(words[1]) || types.length != words.length - 2) continue;
            Object[] values = new Object[types.length];
            for (int j = 0; j < types.length; j++) {
                String word = words[j + 2];
                // A word becomes an Integer or Boolean for int or boolean parameters, and "null"
                // becomes null. Anything else stays a String.
                values[j] = types[j] == int.class ? (Object) Integer.valueOf(word)
                        : types[j] == boolean.class ? (Object) Boolean.valueOf(word) : word.equals("null") ? null : word;
            }
            // String.valueOf turns a void result (null) into "null".
            return String.valueOf(methods[i].invoke(null, values));
        }
        throw new IllegalArgumentException("no command " + words[0]);
    }

    /**
     * Walks the path from TorriVex.game. A leading digit means an array index; any other name is a
     * public field of the current type. For example, "tileMap.2.37" reads tileMap, then its
     * element 2, then element 37 of that.
     */
    static String value(String path) {
        String[] names = path.split("\\.");
        Object value = TorriVex.game;
        // The first field is looked up on GameCanvas, and Field.get ignores its argument for
        // static fields.
        Class type = GameCanvas.class;
        try {
            for (int i = 0; i < names.length; i++) {
                // A null met partway through ends the walk as "null" instead of failing on the
                // next name.
                if (value == null && i > 0) return "null";
                value = Character.isDigit(names[i].charAt(0)) ? Array.get(value, Integer.parseInt(names[i]))
                        : type.getField(names[i]).get(value);
                type = value == null ? null : value.getClass();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Arrays are printed item by item with deepToString, so nested arrays show their contents
        // rather than identity hashes.
        if (value != null && value.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(value)];
            for (int i = 0; i < items.length; i++) items[i] = Array.get(value, i);
            return Arrays.deepToString(items);
        }
        return String.valueOf(value);
    }
}
