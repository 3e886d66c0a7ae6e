/*
 * Finds every directory below the given root that holds a pom.xml, reads the project's source
 * META-INF/MANIFEST.MF, and inspects each relevant JAR lying directly in its target and bin
 * folders. For each JAR it records the JAR manifest's Automatic-Module-Name together with the
 * module name and kind that the JDK's ModuleFinder derives, appending one row to the shared static
 * rows list. Only after the walk does main print all rows as a fixed-width table, then warn about
 * effective module names that occur more than once or are not valid qualified Java names.
 */
package de.talvinor.platform.cmdTools.modules;

import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The actual command line tool for inspecting Maven modules for automatic module names and compiled Java modules.
 */
public class ModuleNameInspector {
    
    private static final String JAR_SUFFIX = ".jar";

    /**
     * Appended to by inspectJar during the walk and read by main afterwards; one row per inspected
     * JAR, in walk order.
     */
    private static List<OutputRow> rows = new ArrayList<>();
    /**
     * Seven fixed-width columns shared by header and rows so they align; longer values push later
     * columns to the right.
     */
    private static final String ROW_FORMAT = "%-85s %-55s %-55s %-75s %-55s %-55s %-12s%n";
    /**
     * Placeholder for absent values; several checks compare against it with equals.
     */
    private static final String NONE = "-";

    /**
     * Takes the first arg as base directory path to read all maven projects with its module names and 
     * write it as a table to System.out.
     * 
     * @param args the command line arguments
     * 
     * @throws IOException in case of I/O problems
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java MavenModuleInspector <projects-directory>");
            System.exit(1);
        }

        Path root = Path.of(args[0]);
        if (!Files.isDirectory(root)) {
            throw new IllegalArgumentException("Not a directory: " + root);
        }

        // No directories are excluded here, so every directory with a pom.xml is inspected, in
        // sorted path order.
        try (Stream<Path> projects = Files.walk(root)) {
            for (Path project : projects
                    .filter(Files::isDirectory)
                    .filter(p -> Files.isRegularFile(p.resolve("pom.xml")))
                    .sorted()
                    .toList()) {
                inspectProject(root, project);
            }
        }

        System.out.println();

        System.out.printf(ROW_FORMAT,
                "Project",
                "Source Automatic-Module-Name",
                "Bundle-SymbolicName",
                "JAR",
                "JAR Automatic-Module-Name",
                "Effective Module Name",
                "Module Type");
        rows.forEach(r -> r.print());

        System.out.println();

        System.out.println(rows.size() + " module candidates found.");
        
        // Sorted so the warning lists names in a stable order.
        SortedSet<String> duplicated = new TreeSet<>();
        Set<String> known = new HashSet<String>();
        rows.forEach(r -> checkDuplicated(r, known, duplicated));
        if (!duplicated.isEmpty()) {
            System.out.println();
            System.out.println("WARN: duplicated effective module names found in " + duplicated);            
        }
        // Keeps names SourceVersion.isName rejects, e.g. one with a keyword segment such as
        // "a.int.b".
        List<String> illegalRows = rows.stream()
                .filter(r -> !r.effectiveModule.equals(NONE))
                .filter(r -> ModuleUtils.containsJavaKeywords(r.effectiveModule))
                .map(r -> r.effectiveModule)
                .collect(Collectors.toList());
        if (!illegalRows.isEmpty()) {
            System.out.println("WARN: illegal module names found in " + illegalRows);            
        }
    }

    /**
     * Checks whether a duplicated name is present.
     * 
     * @param row the current row, ignored if there is no effective module name
     * @param known all known names
     * @param duplicated all duplicated names
     */
    private static void checkDuplicated(OutputRow row, Set<String> known, Set<String> duplicated) {
        // The first occurrence goes into known and every later one into duplicated, so a name seen
        // three times is reported once.
        if (!row.effectiveModule.equals(NONE)) {
            if (!known.contains(row.effectiveModule)) {
                known.add(row.effectiveModule);
            } else {
                duplicated.add(row.effectiveModule);
            }
        }           
    }

    private static void inspectProject(Path root, Path project) throws IOException {

        if (!Files.isRegularFile(project.resolve("pom.xml"))) {
            return;
        }

        String projectName = root.relativize(project).toString();
        System.out.println("Inspecting " + projectName);

        // The manifest in the source tree, not inside a JAR; a missing file yields "-" for both
        // values.
        Path sourceManifest = project.resolve("META-INF/MANIFEST.MF");
        ManifestInfo source = readManifest(sourceManifest);

        // Both folders are inspected, so a project with JARs in each gets rows for both.
        inspect(project.resolve("target"), projectName, source);
        inspect(project.resolve("bin"), projectName, source);
    }

    private static void inspect(Path path, String projectName, ManifestInfo source) throws IOException {

        if (!Files.isDirectory(path)) {
            return;
        }

        List<Path> jars;

        // Files.list is not recursive: only JARs directly in the folder are considered.
        try (Stream<Path> files = Files.list(path)) {
            jars = files
                    .filter(Files::isRegularFile)
                    .filter(p -> isRelevantJar(p))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .toList();
        }

        if (jars.isEmpty()) {
            return;
        }

        for (Path jar : jars) {
            inspectJar(projectName, source, jar);
        }
    }

    private static boolean isRelevantJar(Path path) {
        boolean result = false;
        // Lower-cased first, so "Foo-Sources.JAR" is filtered out as well.
        String name = path.getFileName().toString().toLowerCase();
        if (name.endsWith(JAR_SUFFIX)) {
            String nameNoSuffix = name.substring(0, name.length() - JAR_SUFFIX.length());
            // For example "app-1.0-sources.jar" is skipped while "app-1.0.jar" is kept.
            result = !nameNoSuffix.endsWith("-sources")
                    && !nameNoSuffix.endsWith("-javadoc")
                    && !nameNoSuffix.endsWith("-tests")
                    && !nameNoSuffix.endsWith("-jar-with-dependencies");
        }
        return result;
    }
    
    private static class OutputRow {

        private String project;
        private ManifestInfo source;
        private String jar;
        private String jarAutomatic;
        private String effectiveModule;
        private String type;

        private OutputRow(String project, ManifestInfo source) {
            this(project, source, NONE, NONE, NONE, NONE);
        }

        private OutputRow(String project, ManifestInfo source,
                String jar, String jarAutomatic, String effectiveModule, String type) {
            this.project = project;
            this.source = source;
            this.jar = jar;
            this.jarAutomatic = jarAutomatic;
            this.effectiveModule = effectiveModule;
            this.type = type;
        }

        /**
         * Appends "*" to the Bundle-SymbolicName or JAR Automatic-Module-Name when it differs from
         * the source Automatic-Module-Name; e.g. source "a.b" and JAR "a.c" prints "a.c*". Two "-"
         * values are equal and get no star.
         */
        private void print() {
            String automaticModule = source.automaticModuleName();
            String bundleSymbolic = source.bundleSymbolicName();
            String jarAuto = jarAutomatic;
            if (!bundleSymbolic.equals(automaticModule)) {
                bundleSymbolic = bundleSymbolic + "*";
            }
            if (!jarAuto.equals(automaticModule)) {
                jarAuto = jarAuto + "*";
            }
            System.out.printf(ROW_FORMAT,
                    project,
                    automaticModule,
                    bundleSymbolic,
                    jar,
                    jarAuto,
                    effectiveModule,
                    type);
        }

    }

    private static void inspectJar(String projectName, ManifestInfo source, Path jar) {
        ManifestInfo jarManifest = readManifest(jar, true);
        String moduleName = "-";
        String moduleType = "-";
        try {
            
            // ModuleFinder.of on a single JAR finds at most one module; for JARs without
            // module-info it derives an automatic module named from the manifest or the file name.
            ModuleDescriptor descriptor = ModuleFinder.of(jar)
                    .findAll().stream()
                    .map(ref -> ref.descriptor())
                    .findFirst()
                    .orElse(null);
            if (descriptor != null) {
                moduleName = descriptor.name();
                // "explicit" means the JAR has a module descriptor of its own; otherwise the JAR
                // manifest decides between a manifest-given and a filename-derived name.
                if (!descriptor.isAutomatic()) {
                    moduleType = "explicit";
                } else if (!jarManifest.automaticModuleName().equals(NONE)) {
                    moduleType = "manifest";
                } else {
                    moduleType = "filename";
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (null != e.getCause()) {
                message += "; " + e.getCause().getMessage();
            }
            moduleType = "ERROR: " + message;
        }

        rows.add(new OutputRow(projectName, source,
                jar.getFileName().toString(),
                jarManifest.automaticModuleName(),
                moduleName,
                moduleType));
    }

    private static ManifestInfo readManifest(Path path) {
        
        if (!Files.isRegularFile(path)) {
            return new ManifestInfo(NONE, NONE);
        }

        try (InputStream in = Files.newInputStream(path)) {
            return extractManifest(new Manifest(in));
        } catch (IOException e) {
            return new ManifestInfo(NONE, NONE);
        }
    }

    private static ManifestInfo readManifest(Path jar, boolean fromJar) {
        // getManifest may return null for a JAR without manifest; extractManifest handles that.
        try (JarFile jf = new JarFile(jar.toFile())) {
            return extractManifest(jf.getManifest());
        } catch (IOException e) {
            return new ManifestInfo(NONE, NONE);
        }
    }

    private static ManifestInfo extractManifest(Manifest manifest) {
        if (manifest == null) {
            return new ManifestInfo(NONE, NONE);
        }

        Attributes attrs = manifest.getMainAttributes();

        String automatic = attrs.getValue("Automatic-Module-Name");
        String symbolic = attrs.getValue("Bundle-SymbolicName");

        if (symbolic != null) {
            // Keeps only the part before the first ";", dropping directives, e.g.
            // "a.b;singleton:=true" gives "a.b".
            symbolic = symbolic.split(";", 2)[0].trim();
        }

        return new ManifestInfo(
                automatic == null ? NONE : automatic,
                symbolic == null ? NONE : symbolic);
    }

    /**
     * Both fields are never null; absent values are "-".
     */
    private record ManifestInfo(String automaticModuleName, String bundleSymbolicName) {
    }
    
}
