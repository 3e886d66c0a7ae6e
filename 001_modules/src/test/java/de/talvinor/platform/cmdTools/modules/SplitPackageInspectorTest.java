/*
 * Builds three projects, each recognised by a different marker: pom.xml, .project and
 * META-INF/MANIFEST.MF. Runs SplitPackageInspector.main to see which packages are reported as
 * declared in more than one project. Fake package lines inside comments, test sources under
 * src/test/java and tests/, and a source file under target/ check comment skipping, the test
 * exclusion lifted by --include-tests, and skipping of build output.
 */
package de.talvinor.platform.cmdTools.modules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SplitPackageInspectorTest {

    @TempDir
    Path root;

    @BeforeEach
    void writeProjects() throws Exception {
        ToolOutput.write(root.resolve("a/pom.xml"), "<project/>");
        // The block comment holds "package x.y"; only the real "package p.q" may count, or project
        // a would also declare x.y.
        ToolOutput.write(root.resolve("a/src/main/java/p/q/A.java"), "/* package x.y; */\npackage p.q;\nclass A {}\n");
        ToolOutput.write(root.resolve("a/src/test/java/t/ATest.java"), "package t;\n");
        ToolOutput.write(root.resolve("a/src/test/java/p/q/ATest.java"), "package p.q;\n");
        ToolOutput.write(root.resolve("b/.project"), "");
        // The same trap, this time as a line comment.
        ToolOutput.write(root.resolve("b/src/p/q/B.java"), "// package x.y;\npackage p.q;\n");
        ToolOutput.write(root.resolve("b/tests/t/BTest.java"), "package t;\n");
        // If target/ were scanned, this file would put x.y in b as well as c and report a split
        // package.
        ToolOutput.write(root.resolve("b/target/x/y/C.java"), "package x.y;\n");
        ToolOutput.write(root.resolve("c/META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\n");
        ToolOutput.write(root.resolve("c/src/x/y/D.java"), "package x.y;\n");
    }

    @Test
    void reportsPackagesSharedByProjects() throws Exception {
        String out = ToolOutput.of(() -> SplitPackageInspector.main(new String[] {root.toString()}));

        // a is found by pom.xml, b by .project and c by its manifest.
        assertTrue(out.contains("Found 3 projects."), out);
        // Project a lists only A.java under p.q: by default its src/test/java/p/q/ATest.java is
        // not counted.
        assertTrue(out.matches("(?s).*PACKAGE: p\\.q \\(2 projects\\)\\n  a +1 Java files\\n    src/main/java/p/q/A\\.java\\n"
                + "  b +1 Java files\\n    src/p/q/B\\.java\\n.*"), out);
        // x.y stays in c alone once comments and target/ are skipped.
        assertFalse(out.contains("PACKAGE: x.y"), out);
        // Without --include-tests, package t lives only in test folders and so is never reported.
        assertFalse(out.contains("PACKAGE: t"), out);
        assertTrue(out.contains("Found 1 split packages."), out);
    }

    @Test
    void includesTestSourcesOnRequest() throws Exception {
        String out = ToolOutput.of(() -> SplitPackageInspector.main(new String[] {root.toString(), "--include-tests"}));

        assertTrue(out.matches("(?s).*PACKAGE: t \\(2 projects\\)\\n  a +1 Java files\\n    src/test/java/t/ATest\\.java\\n"
                + "  b +1 Java files\\n    tests/t/BTest\\.java\\n.*"), out);
        // The two are p.q and t.
        assertTrue(out.contains("Found 2 split packages."), out);
    }
}
