/*
 * Walks a directory tree for Maven projects, parses each pom.xml into a model, and builds a sorted
 * index from groupId/artifactId to every place that dependency is declared. All POMs are parsed
 * before any inspection because resolving ${...} placeholders may climb into parent POMs, which
 * are looked up in the same map of models keyed by the normalized absolute POM path. Plain
 * dependencies, dependencyManagement and the same two sections inside every profile are each
 * recorded as a Usage. Printing drops configured group ids and BOM- or parent-like artifacts, then
 * writes either one CSV line per dependency or a detailed list of its usages.
 */
package de.talvinor.platform.cmdTools.modules;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.apache.maven.model.Profile;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Command line tool listing the dependencies declared in Maven projects.
 */
public class MavenDependencyInspector {

    /**
     * Directory names that disqualify a candidate when they occur as any path component below the
     * root, so POMs beneath build output, VCS metadata or these folders are not treated as
     * projects.
     */
    private static final Set<String> EXCLUDED_DIRS = Set.of("target", "bin", ".git", ".svn", ".settings", ".metadata",
        "node_modules", ".gradle", "build", "testdata", "gen", "examples"
    );

    /**
     * Group ids whose dependencies are still indexed but skipped when printing.
     */
    private static final Set<String> EXCLUDED_GROUPIDS = Set.of("de.iip-ecosphere.platform", "net.ssehub.easy",
        "org.codehaus.mojo", "org.apache.maven.plugins");

    /**
     * Relative path prefixes below the root that exclude a directory and everything beneath it;
     * matched with Path.startsWith, so only whole components match.
     */
    private static final Set<String> EXCLUDED_PATHS = Set.of();

    /**
     * Captures the name inside ${...}; [^}]+ stops at the first closing brace, so "${a}-${b}"
     * yields two matches, a and b.
     */
    private static final Pattern PROPERTY_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * The path is absolute and normalized and serves as the model's identity for map lookups and
     * for cycle detection in findProperty.
     */
    private record ProjectModel(Path pom, Model model) {
    }

    /**
     * Key of the TreeMap index, so output is ordered by groupId and then artifactId.
     */
    private record DependencyKey(String groupId, String artifactId) implements Comparable<DependencyKey> {

        @Override
        public int compareTo(DependencyKey other) {
            // Both fields come from value(), so neither is null and this comparison cannot throw.
            int c = groupId.compareTo(other.groupId);
            return c != 0 ? c : artifactId.compareTo(other.artifactId);
        }
    }

    /**
     * One declaration site of a dependency. Records compare by all fields, so an identical
     * declaration met twice collapses into one entry of the index set. Every field passes through
     * value(), so absent values are "-".
     */
    private record Usage(
        String project,
        String declaration,        // dependency / dependencyManagement
        String profile,            // - = default
        String version,
        String scope,
        String type,
        String classifier,
        String optional) {
    }

    /**
     * Takes the first arg as base directory path to read all maven projects and print the dependencies 
     * with versions in its children directories. If the second parameter is "--short", only dependencies
     * and their highest version are printed. Otherwise, additionally the projects, declarations, profiles,
     * types, scopes etc. are listed as well.     
     * 
     * @param args the command line arguments
     * 
     * @throws IOException in case of I/O problems
     */
    public static void main(String[] args) throws IOException {
        // Exactly one or two arguments are accepted; otherwise the usage is printed and the JVM
        // exits with status 1.
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: java MavenDependencyInspector <root-directory> [--short]");
            System.exit(1);
        }
        // Any second argument other than exactly "--short" falls back to the long form.
        boolean shortForm = args.length == 2 && "--short".equals(args[1]);
        
        // Absolute and normalized so that relativize and the POM path keys line up with the paths
        // built in findParent.
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            throw new IllegalArgumentException("Not a directory: " + root);
        }

        System.out.println("Searching for projects...");
        List<Path> projects = findProjects(root);
        System.out.printf("Found %d Maven projects.%n", projects.size());

        // POMs that fail to parse are reported and get no entry, so later lookups for them return
        // null.
        Map<Path, ProjectModel> models = new HashMap<>();
        int count = 0;
        for (Path project : projects) {
            Path pom = project.resolve("pom.xml").toAbsolutePath().normalize();
            System.out.printf("[%d/%d] Reading %s%n", ++count, projects.size(), root.relativize(project));

            try (Reader reader = Files.newBufferedReader(pom, StandardCharsets.UTF_8)) {
                Model model = new MavenXpp3Reader().read(reader);
                models.put(pom, new ProjectModel(pom, model));
            } catch (IOException | XmlPullParserException e) {
                System.err.printf("Cannot read POM %s: %s%n", pom, e.getMessage());
            }
        }

        // A TreeMap so dependencies come out sorted by DependencyKey.
        Map<DependencyKey, Set<Usage>> index = new TreeMap<>();
        for (Path project : projects) {
            // Recomputes the same normalized key as the first loop; projects whose POM failed to
            // parse are skipped here.
            ProjectModel model = models.get(project.resolve("pom.xml").toAbsolutePath().normalize());
            if (model != null) {
                inspectProject(root, model, models, index);
            }
        }

        printResults(index, shortForm);
    }

    /**
     * Files.walk includes root itself; its relative path is empty and matches no excluded name, so
     * a pom.xml directly in root counts. Each hit is printed by emit before the list is sorted by
     * path.
     */
    private static List<Path> findProjects(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            return paths
                    .filter(Files::isDirectory)
                    .filter(path -> !isExcluded(root, path))
                    .filter(path -> Files.isRegularFile(path.resolve("pom.xml")))
                    .map(ModuleUtils::emit)
                    .sorted()
                    .toList();
        }
    }

    private static boolean isExcluded(Path root, Path path) {
        Path relative = root.relativize(path);

        // Iterating a Path yields its name elements, e.g. "a/target/x" gives a, target and x, and
        // is excluded because of target.
        for (Path component : relative) {
            if (EXCLUDED_DIRS.contains(component.toString())) {
                return true;
            }
        }
        
        for (String excluded : EXCLUDED_PATHS) {
            if (relative.startsWith(Path.of(excluded))) {
                return true;
            }
        }

        return false;
    }

    private static void inspectProject(
            Path root,
            ProjectModel project,
            Map<Path, ProjectModel> models,
            Map<DependencyKey, Set<Usage>> index) {

        Model model = project.model();
        // Label is the POM's directory relative to root, e.g. root/a/b/pom.xml gives "a/b"; a POM
        // in root itself gives an empty label.
        String name = root.relativize(project.pom().getParent()).toString();

        collectDependencies(name, "dependency", "-",
                model.getDependencies(), project, models, index);

        if (model.getDependencyManagement() != null) {
            collectDependencies(
                    name,
                    "dependencyManagement",
                    "-",
                    model.getDependencyManagement().getDependencies(),
                    project,
                    models,
                    index);
        }

        // Profile sections are recorded under the profile id; a profile without id is shown as
        // "-".
        for (Profile profile : model.getProfiles()) {

            String profileName = value(profile.getId());
            collectDependencies(name, "dependency", profileName,
                    profile.getDependencies(), project, models, index);

            if (profile.getDependencyManagement() != null) {
                collectDependencies(
                        name,
                        "dependencyManagement",
                        profileName,
                        profile.getDependencyManagement().getDependencies(),
                        project,
                        models,
                        index);
            }
        }
    }

    private static void collectDependencies(
            String project,
            String declaration,
            String profile,
            List<Dependency> declared,
            ProjectModel projectModel,
            Map<Path, ProjectModel> models,
            Map<DependencyKey, Set<Usage>> index) {

        // The model may hand back null lists; nothing is recorded then.
        if (declared == null) {
            return;
        }

        for (Dependency dependency : declared) {

            // Group and artifact ids are resolved too, so ${project.groupId} becomes the real
            // group id before keying.
            DependencyKey key = new DependencyKey(
                    value(resolveProperties(dependency.getGroupId(), projectModel, models)),
                    value(resolveProperties(dependency.getArtifactId(), projectModel, models)));

            // unbox runs after property resolution, so "[${v}]" with v = 1.2 becomes "1.2".
            Usage usage = new Usage(
                    project,
                    declaration,
                    profile,
                    value(unbox(resolveProperties(dependency.getVersion(), projectModel, models))),
                    value(resolveProperties(dependency.getScope(), projectModel, models)),
                    value(resolveProperties(dependency.getType(), projectModel, models)),
                    value(resolveProperties(dependency.getClassifier(), projectModel, models)),
                    value(resolveProperties(dependency.getOptional(), projectModel, models)));

            // LinkedHashSet keeps first-seen order and drops equal usages; printResults re-sorts
            // anyway.
            index.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(usage);
        }
    }

    /**
     * If the version is enclosed in [ and ] remove them.
     * 
     * @param version the version string
     * @return the unboxed version string
     */
    private static String unbox(String version) {
        // Requiring more than two characters leaves "[]" untouched; a range such as "[1.0,2.0)" is
        // kept because it does not end with "]".
        if (null != version && version.length() > 2) {
            if (version.startsWith("[") && version.endsWith("]")) {
                version = version.substring(1, version.length() - 1);
            }
        }
        return version;
    }

    /**
     * Substitutes every ${name} from this project or its parents; placeholders that cannot be
     * resolved stay verbatim. Example: "${project.version}-x" with version 1.0 gives "1.0-x".
     */
    private static String resolveProperties(
            String value,
            ProjectModel project,
            Map<Path, ProjectModel> models) {

        if (value == null) {
            return null;
        }

        Matcher matcher = PROPERTY_PATTERN.matcher(value);
        StringBuilder result = new StringBuilder();

        while (matcher.find()) {
            // A fresh visited set per placeholder lets each lookup walk the whole parent chain
            // again.
            String replacement = findProperty(matcher.group(1), project, models, new HashSet<>());
            // quoteReplacement is needed because a value containing $ or \ would otherwise be read
            // by appendReplacement as a group reference or escape.
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                    replacement == null ? matcher.group(0) : replacement));
        }

        matcher.appendTail(result);
        return result.toString();
    }

    private static String findProperty(
            String name,
            ProjectModel project,
            Map<Path, ProjectModel> models,
            Set<Path> visited) {

        // Reaching a POM a second time along the parent chain ends the search with null instead of
        // recursing forever on cyclic parent references.
        if (!visited.add(project.pom())) {
            return null;
        }

        Model model = project.model();

        String found = switch (name) {

            // Falls back to the version in <parent> when the project omits its own.
            case "project.version", "pom.version" ->
                    model.getVersion() != null ? model.getVersion()
                            : model.getParent() != null ? model.getParent().getVersion() : null;

            case "project.groupId", "pom.groupId" ->
                    model.getGroupId() != null ? model.getGroupId()
                            : model.getParent() != null ? model.getParent().getGroupId() : null;

            // The artifactId is never inherited, so there is no parent fallback here.
            case "project.artifactId", "pom.artifactId" ->
                    model.getArtifactId();

            // Any other name is looked up only in the POM's <properties>; system or environment
            // properties are not consulted.
            default ->
                    model.getProperties().getProperty(name);
        };

        if (found != null) {
            return found;
        }

        // Not found here, so the search continues in the parent POM, provided it is among the
        // parsed projects.
        ProjectModel parent = findParent(project, models);

        return parent == null ? null : findProperty(name, parent, models, visited);
    }

    private static ProjectModel findParent(
            ProjectModel project,
            Map<Path, ProjectModel> models) {

        Parent parent = project.model().getParent();

        if (parent == null) {
            return null;
        }

        // A null relativePath means the default "../pom.xml"; an empty one skips the local lookup
        // and goes straight to the global search.
        String relative = parent.getRelativePath();

        if (relative == null) {
            relative = "../pom.xml";
        }

        if (!relative.isEmpty()) {

            Path candidate = project.pom().getParent().resolve(relative)
                    .toAbsolutePath().normalize();

            // relativePath may name a directory, in which case its pom.xml is meant.
            if (Files.isDirectory(candidate)) {
                candidate = candidate.resolve("pom.xml");
            }

            ProjectModel local = models.get(candidate);

            // The local POM is accepted only if its coordinates match the <parent> element, so a
            // relativePath pointing at an unrelated POM falls through to the search.
            if (local != null && matchesParent(parent, local.model())) {
                return local;
            }
        }

        // Fallback: all other parsed projects with matching coordinates. A parent is returned only
        // if exactly one matches; none or several yield null, which stops resolution.
        List<ProjectModel> matches = models.values().stream()
                .filter(candidate -> !candidate.pom().equals(project.pom()))
                .filter(candidate -> matchesParent(parent, candidate.model()))
                .sorted(Comparator.comparing(p -> p.pom().toString()))
                .toList();

        return matches.size() == 1 ? matches.get(0) : null;
    }

    private static boolean matchesParent(Parent expected, Model candidate) {

        // The candidate's effective groupId and version use inherited values like findProperty,
        // because a parent POM may itself declare them only in its own <parent>.
        String group = candidate.getGroupId() != null
                ? candidate.getGroupId()
                : candidate.getParent() != null
                        ? candidate.getParent().getGroupId()
                        : null;

        String version = candidate.getVersion() != null
                ? candidate.getVersion()
                : candidate.getParent() != null
                        ? candidate.getParent().getVersion()
                        : null;

        // Objects.equals treats two nulls as equal, so missing coordinates on both sides still
        // match.
        return Objects.equals(expected.getGroupId(), group)
                && Objects.equals(expected.getArtifactId(), candidate.getArtifactId())
                && Objects.equals(expected.getVersion(), version);
    }
    
    /**
     * Returns whether {@code dependency} is to be excluded, as configured.
     * 
     * @param dependency the dependency to test
     * @return whether {@code dependency} is to be omitted
     */
    private final static boolean isExcluded(DependencyKey dependency) {
        // Excludes configured groups plus artifacts named like aggregators, e.g. "foo-bom",
        // "foo-dependencies" or "foo-parent".
        boolean excluded = EXCLUDED_GROUPIDS.contains(dependency.groupId);
        excluded |= dependency.artifactId.endsWith("-bom");
        excluded |= dependency.artifactId.endsWith("-dependencies");
        excluded |= dependency.artifactId.endsWith("-parent");
        
        return excluded;
    }

    private static void printResults(
            Map<DependencyKey, Set<Usage>> index,
            boolean shortForm) {
        
        // Counts only dependencies that pass the exclusion filter, i.e. those actually printed.
        int count = 0; 
        for (Map.Entry<DependencyKey, Set<Usage>> entry : index.entrySet()) {
            
            DependencyKey key = entry.getKey();
            if (!isExcluded(key)) {
                // None of the compared fields is null thanks to value(), so the comparator cannot
                // throw.
                List<Usage> usages = entry.getValue().stream()
                        .sorted(Comparator
                                .comparing(Usage::project)
                                .thenComparing(Usage::declaration)
                                .thenComparing(Usage::profile)
                                .thenComparing(Usage::version)
                                .thenComparing(Usage::scope))
                        .toList();

                if (shortForm) {
                    // Versions sort in Maven version order and the last one is printed, e.g.
                    // {"1.9", "1.10"} prints "1.10". The list is never empty because a key only
                    // enters the index together with a usage.
                    Set<String> versions = new TreeSet<>(Comparator.comparing(ComparableVersion::new));
                    for (Usage usage : usages) {
                        versions.add(usage.version);
                    }
                    List<String> versionList = new ArrayList<>(versions);
                    System.out.printf(
                        "%s,%s,%s%n",
                        key.groupId(), key.artifactId(), versionList.get(versionList.size() - 1)); 
                } else {
                    // Long form: a header per dependency followed by one aligned line per usage.
                    System.out.printf(
                            "%nDEPENDENCY: %s:%s%n",
                            key.groupId(),
                            key.artifactId());
            
                    for (Usage usage : usages) {
                        System.out.printf(
                                "  %-60s | version=%-25s | scope=%-10s | type=%-10s | classifier=%-10s"
                                    + " | optional=%-5s | declaration=%-20s | profile=%s%n",
                                usage.project(),
                                usage.version(),
                                usage.scope(),
                                usage.type(),
                                usage.classifier(),
                                usage.optional(),
                                usage.declaration(),
                                usage.profile());
                    }
                }
                count++;
            }
        }

        System.out.printf("%nFound %d distinct dependencies.%n", count);
    }

    /**
     * Maps null and blank strings to "-" so every printed and compared field has a value.
     */
    private static String value(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

}
