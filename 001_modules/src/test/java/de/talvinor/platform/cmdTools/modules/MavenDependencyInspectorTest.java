/*
 * Writes a two-module Maven tree into a temporary directory before each test. Each test runs
 * MavenDependencyInspector.main on it in long or short form and reads what it printed through
 * ToolOutput.of. The parent pom defines a property and a managed version. The child inherits
 * through its parent element and uses ${project.*} placeholders, a bracketed version and a
 * profile. A third pom lies under target/. Together they check property resolution, the per-usage
 * listing, exclusions and the choice of the highest version.
 */
package de.talvinor.platform.cmdTools.modules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenDependencyInspectorTest {

    @TempDir
    Path root;

    @BeforeEach
    void writeProjects() throws Exception {
        // The root pom supplies lib.version=2.0, which both its own dependencyManagement entry and
        // the child resolve.
        ToolOutput.write(root.resolve("pom.xml"), """
                <project><groupId>org.acme</groupId><artifactId>acme-parent</artifactId><version>1.0</version>
                  <properties><lib.version>2.0</lib.version></properties>
                  <dependencyManagement><dependencies>
                    <dependency><groupId>x</groupId><artifactId>lib</artifactId><version>${lib.version}</version></dependency>
                  </dependencies></dependencyManagement>
                </project>""");
        // app declares no groupId or version. The expected org.acme:core at version 1.0 therefore
        // holds only if ${project.groupId} and ${project.version} resolve through the parent.
        // [${lib.version}] must print as 2.0. The profile adds x:util twice, at 1.9 and 1.10.
        ToolOutput.write(root.resolve("app/pom.xml"), """
                <project><parent><groupId>org.acme</groupId><artifactId>acme-parent</artifactId><version>1.0</version></parent>
                  <artifactId>app</artifactId>
                  <dependencies>
                    <dependency><groupId>x</groupId><artifactId>lib</artifactId><version>[${lib.version}]</version></dependency>
                    <dependency><groupId>${project.groupId}</groupId><artifactId>core</artifactId><version>${project.version}</version>
                      <scope>test</scope></dependency>
                    <dependency><groupId>x</groupId><artifactId>x-bom</artifactId><version>1</version></dependency>
                  </dependencies>
                  <profiles><profile><id>next</id><dependencies>
                    <dependency><groupId>x</groupId><artifactId>lib</artifactId><version>3.0</version></dependency>
                    <dependency><groupId>x</groupId><artifactId>util</artifactId><version>1.9</version></dependency>
                    <dependency><groupId>x</groupId><artifactId>util</artifactId><version>1.10</version></dependency>
                  </dependencies></profile></profiles>
                </project>""");
        // Its dependency has coordinates "ignored:ignored". The assertion below requires that this
        // pom under target/ is not read.
        ToolOutput.write(root.resolve("app/target/pom.xml"), """
                <project><dependencies>
                  <dependency><groupId>ignored</groupId><artifactId>ignored</artifactId></dependency>
                </dependencies></project>""");
    }

    @Test
    void longFormListsEveryUsage() throws Exception {
        String out = ToolOutput.of(() -> MavenDependencyInspector.main(new String[] {root.toString()}));

        // Two projects means the root and app; the pom under target/ is not counted.
        assertTrue(out.contains("Found 2 Maven projects."), out);
        assertTrue(out.matches("(?s).*DEPENDENCY: org\\.acme:core\\n  app +\\| version=1\\.0 +\\| scope=test .*"), out);
        // x:lib is listed three times. The first is the root's managed entry, whose project column
        // is blank. The second is app's bracketed version resolved to 2.0. The third is the
        // profile use at 3.0 with profile=next.
        assertTrue(out.matches("(?s).*DEPENDENCY: x:lib\\n"
                + "   +\\| version=2\\.0 .*\\| declaration=dependencyManagement \\| profile=-\\n"
                + "  app +\\| version=2\\.0 .*\\| declaration=dependency +\\| profile=-\\n"
                + "  app +\\| version=3\\.0 .*\\| declaration=dependency +\\| profile=next\\n.*"), out);
        // x-bom must be absent, even though it is declared as a plain dependency with version 1.
        assertFalse(out.contains("x-bom"), out);
        assertFalse(out.contains("ignored:"), out);
        // The three are org.acme:core, x:lib and x:util; x-bom and the target/ pom add none.
        assertTrue(out.contains("Found 3 distinct dependencies."), out);
    }

    @Test
    void shortFormPrintsHighestVersion() throws Exception {
        String out = ToolOutput.of(() -> MavenDependencyInspector.main(new String[] {root.toString(), "--short"}));

        // The short form prints groupId,artifactId,highestVersion lines in this order. x,lib,3.0
        // takes the profile's version over 2.0. x,util,1.10 shows that 1.10 counts as higher than
        // 1.9, although "1.10" sorts below "1.9" as text.
        assertTrue(out.contains("\norg.acme,core,1.0\nx,lib,3.0\nx,util,1.10\n"), out);
        assertFalse(out.contains("DEPENDENCY:"), out);
    }
}
