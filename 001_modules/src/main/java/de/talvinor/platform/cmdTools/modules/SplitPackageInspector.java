/*
 * Walks a directory tree, treats each non-excluded directory holding a build or project descriptor
 * as a project, and gathers that project's Java source roots from fixed relative paths, an Eclipse
 * .classpath and build.properties. Every .java file under those roots is read for its package
 * declaration. The results build up in one sorted map from package name to file occurrences. The
 * report then groups each package's occurrences by project and lists only packages seen in two or
 * more projects, followed by their count. Test sources are scanned only when the second argument
 * is --include-tests.
 */
package de.talvinor.platform.cmdTools.modules;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Scans a directory tree for projects and reports Java packages that are declared in more than one project.
 */
public class SplitPackageInspector {
    /**
     * The name is one or more dot-separated identifiers of letters, digits, underscore or dollar
     * that do not start with a digit, so "package a.b2;" yields "a.b2"; the leading word boundary
     * keeps "subpackage x;" from matching.
     */
    private static final Pattern PACKAGE_PATTERN =
            Pattern.compile("\\bpackage\\s+([\\p{L}_$][\\p{L}\\p{N}_$]*(?:\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*)\\s*;");
    /**
     * Checked against every single name element of a directory's path relative to the root, so
     * anything below a "target" folder at any depth is skipped too.
     */
    private static final Set<String> EXCLUDED_DIRS = Set.of(
            "target", "bin", ".git", ".svn", ".settings", ".metadata",
            "node_modules", ".gradle", "build", "testdata", "gen", "examples");
    private static final Set<String> DEFAULT_SOURCE_ROOTS = Set.of(
            "src/main/java", "src", "src-gen", "src/gen/java");
    /**
     * Unlike EXCLUDED_DIRS, these are whole prefixes relative to a project, so only these exact
     * nested locations are dropped.
     */
    private static final Set<String> EXCLUDED_PATHS = Set.of(
            "tests/resources", "src/test/resources",
            "src/test/expected", "src/test/reference");

    /**
     * One record per Java file that declares a package, tying the file to the project it was
     * collected for.
     */
    private record Occurrence(Path project, Path sourceFile) {}

    public static void main(String[] args) throws IOException {
        // Any second argument other than --include-tests is accepted and leaves test sources
        // excluded.
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: java SplitPackageInspector <directory> [--include-tests]");
            System.exit(1);
        }

        // An absolute, normalized root keeps the later relativize and startsWith calls on
        // comparable paths.
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        boolean includeTests = args.length == 2 && "--include-tests".equals(args[1]);

        if (!Files.isDirectory(root)) {
            throw new IllegalArgumentException("Not a directory: " + root);
        }

        // Sorted by package name, which fixes the order of the final report.
        Map<String, List<Occurrence>> packages = new TreeMap<>();

        System.out.println("Searching for projects...");
        List<Path> projects = findProjects(root);
        System.out.printf("Found %d projects.%n", projects.size());

        int current = 0;
        for (Path project : projects) {
            current++;
            System.out.printf("[%d/%d] Scanning %s%n", current, projects.size(), root.relativize(project));

            // A set because source roots overlap: "src" and "src/main/java" are both defaults, so
            // a file under src/main/java is walked twice but counted once.
            Set<Path> javaFiles = new TreeSet<>();
            for (Path sourceRoot : findSourceRoots(project, includeTests)) {
                try (Stream<Path> files = Files.walk(sourceRoot)) {
                    files.filter(Files::isRegularFile)
                            .filter(path -> path.toString().endsWith(".java"))
                            .filter(path -> !isExcludedPath(project, path))
                            // The default root "src" also holds Maven's src/test/java.
                            .filter(path -> includeTests || !sourceRoot.equals(project.resolve("src"))
                                    || !path.startsWith(project.resolve("src/test/java")))
                            .forEach(javaFiles::add);
                }
            }
            System.out.printf("    %d Java files%n", javaFiles.size());

            for (Path file : javaFiles) {
                String packageName = readPackage(file);
                if (packageName != null) {
                    // Files without a package declaration, or that could not be read, contribute
                    // nothing.
                    packages.computeIfAbsent(packageName, key -> new ArrayList<>()).add(new Occurrence(project, file));
                }
            }
        }

        printResults(root, packages);
    }

    /**
     * Files.walk includes the root itself, so the root can also be a project, and nested projects
     * are all reported.
     */
    private static List<Path> findProjects(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(Files::isDirectory)
                    .filter(dir -> !isExcluded(root, dir))
                    .filter(SplitPackageInspector::isProject)
                    .map(dir -> ModuleUtils.emit(dir))
                    .sorted()
                    .toList();
        }
    }

    /**
     * Any one of the four marker files is enough.
     */
    private static boolean isProject(Path dir) {
        return Files.isRegularFile(dir.resolve("pom.xml"))
                || Files.isRegularFile(dir.resolve(".project"))
                || Files.isRegularFile(dir.resolve("build.properties"))
                || Files.isRegularFile(dir.resolve("META-INF/MANIFEST.MF"));
    }

    private static boolean isExcludedPath(Path project, Path path) {
        Path relative = project.relativize(path).normalize();
        for (String excluded : EXCLUDED_PATHS) {
            if (relative.startsWith(Path.of(excluded))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExcluded(Path root, Path path) {
        Path relative = root.relativize(path);
        for (Path part : relative) {
            if (EXCLUDED_DIRS.contains(part.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * LinkedHashSet keeps defaults first and collapses roots named again by .classpath or
     * build.properties. Only .classpath entries pass through isTestPath, so test folders listed in
     * build.properties are scanned even without --include-tests.
     */
    private static Set<Path> findSourceRoots(Path project, boolean includeTests) throws IOException {
        Set<Path> result = new LinkedHashSet<>();

        for (String source : DEFAULT_SOURCE_ROOTS) {
            addSourceRoot(project, source, result);
        }

        if (includeTests) {
            addSourceRoot(project, "src/test/java", result);
            addSourceRoot(project, "test", result);
            addSourceRoot(project, "tests", result);
        }

        Path classpath = project.resolve(".classpath");
        if (Files.isRegularFile(classpath)) {
            readEclipseClasspath(project, classpath, result, includeTests);
        }

        Path buildProperties = project.resolve("build.properties");
        if (Files.isRegularFile(buildProperties)) {
            readBuildProperties(project, buildProperties, result);
        }

        return result;
    }

    // only accepts existing directories inside the project
    private static void addSourceRoot(Path project, String relative, Set<Path> result) {
        // normalize resolves "..", so an entry such as "../other/src" lands outside the project
        // and fails the startsWith check.
        Path source = project.resolve(relative).normalize();
        if (source.startsWith(project) && Files.isDirectory(source)) {
            result.add(source);
        }
    }

    private static void readEclipseClasspath(Path project, Path classpath, Set<Path> result, boolean includeTests)
            throws IOException {
        String xml = Files.readString(classpath, StandardCharsets.UTF_8);
        // The pattern needs kind="src" to appear before path inside the same tag; an entry that
        // writes path first is not matched.
        Pattern pattern = Pattern.compile("<classpathentry\\b[^>]*\\bkind=\"src\"[^>]*\\bpath=\"([^\"]+)\"");
        Matcher matcher = pattern.matcher(xml);
        while (matcher.find()) {
            String source = matcher.group(1);
            if (!includeTests && isTestPath(source)) {
                continue;
            }
            addSourceRoot(project, source, result);
        }
    }

    private static void readBuildProperties(Path project, Path propertiesFile, Set<Path> result) throws IOException {
        Properties properties = new Properties();
        // ISO-8859-1 is the encoding Properties.load uses for byte streams, so reading with it
        // gives the same result.
        try (BufferedReader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.ISO_8859_1)) {
            properties.load(reader);
        }
        for (String key : properties.stringPropertyNames()) {
            // Keys such as "source.." or "source.lib.jar" hold comma-separated folders; "src/,
            // gen/" gives two roots after trimming.
            if (key.equals("source..") || key.startsWith("source.")) {
                for (String source : properties.getProperty(key).split(",")) {
                    addSourceRoot(project, source.trim(), result);
                }
            }
        }
    }

    /**
     * The check is case-insensitive and uses forward slashes: "src/test/java" contains "/test/"
     * and "Tests" equals "tests", so both count as tests, while "testing" does not.
     */
    private static boolean isTestPath(String path) {
        String normalized = path.replace('\\', '/').toLowerCase();
        boolean result = normalized.equals("test");
        result |= normalized.equals("tests");
        result |= normalized.startsWith("test/");
        result |= normalized.startsWith("tests/");
        result |= normalized.contains("/test/");
        result |= normalized.contains("/tests/");
        return result;
    }

    private static String readPackage(Path file) {
        String source;
        try {
            // MalformedInputException is a subclass of IOException, so it has to be caught before
            // the general handler.
            source = Files.readString(file, StandardCharsets.UTF_8);
        } catch (MalformedInputException e) {
            // not valid UTF-8, fall back to windows-1252
            try {
                source = Files.readString(file, Charset.forName("windows-1252"));
            } catch (IOException ex) {
                System.err.println("Cannot read " + file + ": " + ex.getMessage());
                return null;
            }
        } catch (IOException e) {
            System.err.println("Cannot read " + file + ": " + e.getMessage());
            return null;
        }

        // strip comments so that package declarations inside comments are not matched
        source = source.replaceAll("(?s)/\\*.*?\\*/|//[^\\r\\n]*", " ");
        // Only the first declaration left after comment removal is used.
        Matcher matcher = PACKAGE_PATTERN.matcher(source);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void printResults(Path root, Map<String, List<Occurrence>> packages) {
        int splitPackages = 0;

        for (Map.Entry<String, List<Occurrence>> entry : packages.entrySet()) {
            // Groups this package's files by project; the TreeMap sorts the projects by path.
            Map<Path, List<Path>> byProject = new TreeMap<>();
            for (Occurrence occurrence : entry.getValue()) {
                byProject.computeIfAbsent(occurrence.project(), project -> new ArrayList<>())
                        .add(occurrence.sourceFile());
            }

            // A package seen in only one project is not split, however many files it has.
            if (byProject.size() <= 1) {
                continue;
            }

            splitPackages++;
            System.out.printf("%nPACKAGE: %s (%d projects)%n", entry.getKey(), byProject.size());

            for (Map.Entry<Path, List<Path>> projectEntry : byProject.entrySet()) {
                Path project = projectEntry.getKey();
                // Project paths are shown relative to the root and padded to 50 columns, and file
                // paths are shown relative to their project.
                System.out.printf("  %-50s %d Java files%n", root.relativize(project), projectEntry.getValue().size());
                for (Path file : projectEntry.getValue()) {
                    System.out.printf("    %s%n", project.relativize(file));
                }
            }
        }

        // Counts packages, not the projects or files that take part in them.
        System.out.printf("%nFound %d split packages.%n", splitPackages);
    }

}
