/*
 * Helpers for the tool tests. of swaps System.out for a UTF-8 buffer around one call and returns
 * what was printed. write creates the parent directories and then writes a file.
 */
package de.talvinor.platform.cmdTools.modules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs a tool's main and returns what it printed; writes the files the tools read. */
final class ToolOutput {

    /**
     * Like Runnable but allowed to throw checked exceptions, so a tool's main can be passed as a
     * lambda.
     */
    interface Main {
        void run() throws Exception;
    }

    private ToolOutput() {
    }

    static String of(Main main) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            // Restoring in finally keeps later output on the real console when main throws; the
            // exception then propagates and the buffer is dropped.
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // Returns the path it wrote and replaces any existing content, which lets tests pass the
        // result straight on.
        return Files.writeString(file, text);
    }
}
