/*
 * Lays out three projects with pom.xml files and small jars, runs ModuleNameInspector.main on the
 * root, and checks its table, its candidate count and its duplicate warning. The jar helper writes
 * jars that hold only a manifest. Cases covered: a name from the project's own manifest, a name
 * from a jar manifest, a name derived from the file name, an ERROR row, an excluded sources jar,
 * and one name used by two projects. Each out.matches uses (?s) so that ".*" spans the lines
 * around the expected row.
 */
package de.talvinor.platform.cmdTools.modules;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleNameInspectorTest {

    @TempDir
    Path root;

    @Test
    void reportsModuleNamesWithDuplicatesAndErrors() throws Exception {
        ToolOutput.write(root.resolve("alpha/pom.xml"), "<project/>");
        ToolOutput.write(root.resolve("alpha/META-INF/MANIFEST.MF"),
                "Manifest-Version: 1.0\nAutomatic-Module-Name: com.example.alpha\n");
        // alpha's project manifest and its jar name the same module; the sources jar carries no
        // name and must not be listed.
        jar(root.resolve("alpha/target/alpha-1.0.jar"), "com.example.alpha");
        jar(root.resolve("alpha/target/alpha-1.0-sources.jar"), null);
        ToolOutput.write(root.resolve("beta/pom.xml"), "<project/>");
        // beta declares nothing itself, keeps its jar under bin/ and reuses alpha's module name,
        // which produces the duplicate warning.
        jar(root.resolve("beta/bin/beta-1.0.jar"), "com.example.alpha");
        ToolOutput.write(root.resolve("gamma/pom.xml"), "<project/>");
        // With no Automatic-Module-Name in the manifest, the name must come from the file name:
        // "gamma-tools-2.1.jar" is expected as gamma.tools with source "filename".
        jar(root.resolve("gamma/target/gamma-tools-2.1.jar"), null);
        // This jar names com.example.int in its manifest; its expected row shows that name, a "-"
        // column and an ERROR entry.
        jar(root.resolve("gamma/target/gamma-int.jar"), "com.example.int");

        String out = ToolOutput.of(() -> ModuleNameInspector.main(new String[] {root.toString()}));

        assertTrue(out.matches("(?s).*alpha +com\\.example\\.alpha +-\\* +alpha-1\\.0\\.jar +com\\.example\\.alpha "
                + "+com\\.example\\.alpha +manifest.*"), out);
        assertTrue(out.matches("(?s).*beta +- +- +beta-1\\.0\\.jar +com\\.example\\.alpha\\* .*"), out);
        assertTrue(out.matches("(?s).*gamma-tools-2\\.1\\.jar +- +gamma\\.tools +filename.*"), out);
        assertTrue(out.matches("(?s).*gamma-int\\.jar +com\\.example\\.int\\* +- +ERROR: .*"), out);
        assertFalse(out.contains("sources.jar"), out);
        // The four candidates are alpha's jar, beta's jar and both gamma jars; the sources jar is
        // not counted.
        assertTrue(out.contains("4 module candidates found."), out);
        assertTrue(out.contains("WARN: duplicated effective module names found in [com.example.alpha]"), out);
    }

    /**
     * Creates the parent directories first, because Files.newOutputStream does not create them.
     * JarOutputStream writes the given manifest as the jar's first entry when it is constructed,
     * and no other entry is added.
     */
    private static void jar(Path file, String automaticModuleName) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (automaticModuleName != null) {
            manifest.getMainAttributes().putValue("Automatic-Module-Name", automaticModuleName);
        }
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            // try-with-resources closes the jar stream before the file stream, which completes the
            // archive.
            jar.flush();
        }
    }
}
