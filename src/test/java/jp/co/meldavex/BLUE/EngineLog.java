package jp.co.meldavex.BLUE;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** What the engine stand-in received: it appends one line per call to the file that GameClient.log names. */
final class EngineLog {
    private static File file;

    /** Points the engine stand-in at a new, empty log file. */
    static void start() {
        try {
            file = File.createTempFile("engine", ".log");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.setProperty("GameClient.log", file.getPath());
    }

    static List<String> lines() {
        try {
            return Files.readAllLines(file.toPath());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /** The calls whose line starts with the method name. */
    static List<String> calls(String method) {
        List<String> found = new ArrayList<>();
        for (String line : lines()) {
            if (line.equals(method) || line.startsWith(method + " ")) found.add(line);
        }
        return found;
    }
}
