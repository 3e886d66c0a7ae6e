/*
 * Runs JpmsUpgradeAnalyzer.main end to end on a two-row CSV in a JUnit temporary directory and
 * checks the CSV it writes: a header plus one row per input artifact. The first artifact is looked
 * up on Maven Central, so the test needs network access. The second artifact gets a
 * METADATA_UNAVAILABLE row.
 */
package de.talvinor.platform.cmdTools.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads Maven Central for real. */
class JpmsUpgradeAnalyzerTest {

    @TempDir
    Path dir;

    @Test
    void writesOneRowPerArtifact() throws Exception {
        Path input = ToolOutput.write(dir.resolve("in.csv"),
                "groupId,artifactId,version\norg.slf4j,slf4j-api,2.0.17\n"
                + "de.talvinor.absent,absent,1.0\n");
        Path output = dir.resolve("out.csv");

        // The cache directory lies inside the fresh temporary directory, so nothing cached by an
        // earlier run can answer the lookups.
        JpmsUpgradeAnalyzer.main(new String[] {input.toString(), output.toString(),
            "--cache", dir.resolve("cache").toString(), "--delay-ms", "100", "--max-candidates", "2"});

        List<String> rows = Files.readAllLines(output);
        // Three lines means the header plus one row for each of the two artifacts. rows.toString()
        // is the failure message.
        assertEquals(3, rows.size(), rows.toString());
        assertTrue(rows.get(1).startsWith("org.slf4j,slf4j-api,2.0.17,2.0.17,2.0.17,EXPLICIT,org.slf4j,"
                + "MULTI_RELEASE_MODULE_INFO,"), rows.get(1));
        assertTrue(rows.get(1).endsWith(",1,FOUND_EXPLICIT,"), rows.get(1));
        // The missing artifact keeps its three input columns, leaves the next six empty and shows
        // a count of 0.
        assertTrue(rows.get(2).startsWith("de.talvinor.absent,absent,1.0,,,,,,,0,METADATA_UNAVAILABLE,"), rows.get(2));
    }
}
