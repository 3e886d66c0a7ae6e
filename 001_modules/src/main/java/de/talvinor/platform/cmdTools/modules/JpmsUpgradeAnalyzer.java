/*
 * Reads a CSV of Maven coordinates, collects the listed versions per groupId:artifactId, and
 * writes one result row per artifact to an output CSV. For each artifact, metadata() fetches the
 * version list from Maven Central and analyze() walks forward from a baseline version. At each
 * step inspectVersion() downloads the POM and JAR into a cache directory, and inspectJar()
 * classifies the JAR's module descriptor. Every network call goes through download(), which uses
 * the static lastRequest and delayMs fields to space requests apart, so main must set delayMs
 * before the first download.
 */
package de.talvinor.platform.cmdTools.modules;

import de.talvinor.platform.tools.lib.XmlUtilities;

import java.io.IOException;
import java.io.Writer;
import java.lang.module.FindException;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/// Starting at the highest listed version, finds the first Maven Central release of every input
/// artifact whose descriptor `ModuleFinder` recognises as an explicit JPMS module.
/// HTTP access is deliberately sequential and throttled.
public final class JpmsUpgradeAnalyzer {

    /**
     * Parsed command-line settings; a maxCandidates of zero means no limit on inspected versions.
     */
    private record Options(Path input, Path output, Path cache, long delayMs, int maxCandidates) {}
    /**
     * Classification of one version: status is one of the string codes returned by inspectVersion
     * or inspectJar, name is the module name, source tells where the name came from, and note is
     * free text for the output.
     */
    private record Inspection(String status, String name, String source, String note) {}

    private static final String CENTRAL = "https://repo.maven.apache.org/maven2/";
    /**
     * Shared by all downloads; the NORMAL redirect policy follows redirects except from HTTPS to
     * HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Start time in milliseconds of the most recent request, read and written only by download on
     * the main thread.
     */
    private static long lastRequest;
    private static long delayMs;
    /**
     * Per-run memo of version lists keyed by group:artifact; a 404 result is not stored.
     */
    private static final Map<String, List<String>> METADATA_CACHE = new HashMap<>();

    public static void main(final String[] args) throws Exception {
        // Null means usage was printed because fewer than two arguments were given.
        final var opt = options(args);
        if (opt == null) return;
        delayMs = opt.delayMs();
        final var rows = CsvUtil.read(opt.input());
        if (rows.isEmpty()) throw new IllegalArgumentException("Empty CSV");
        final var h = rows.get(0);
        // column throws if any of the three headers is missing; matching uses equals, so it is
        // exact and case-sensitive.
        final int gi = column(h, "groupId"), ai = column(h, "artifactId"), vi = column(h, "version");
        final Map<String, LinkedHashSet<String>> groups = new LinkedHashMap<>();
        for (int r = 1; r < rows.size(); r++) {
            final var row = rows.get(r);
            final var g = get(row, gi).trim();
            final var a = get(row, ai).trim();
            final var v = get(row, vi).trim();
            // Rows lacking group or artifact are skipped, but an empty version is still added. The
            // linked map and set keep first-seen order and drop duplicates; rows a,b,1.0 / a,b,1.0
            // / a,b,2.0 give key a:b with {1.0, 2.0}.
            if (!g.isEmpty() && !a.isEmpty())
                groups.computeIfAbsent(g + ":" + a, key -> new LinkedHashSet<>()).add(v);
        }
        // Order must match the value order built by result().
        final var columns = List.of("groupId", "artifactId", "currentVersions", "baselineVersion",
                "recommendedVersion", "jpmsStatus", "moduleName", "moduleNameSource", "latestAvailableVersion",
                "candidatesInspected", "searchStatus", "notes");
        Files.createDirectories(opt.cache());
        try (final var out = Files.newBufferedWriter(opt.output(), StandardCharsets.UTF_8)) {
            CsvUtil.write(out, columns);
            int done = 0;
            for (final var entry : groups.entrySet()) {
                final var parts = entry.getKey().split(":", 2);
                System.out.printf("[%d/%d] %s%n", ++done, groups.size(), entry.getKey());
                CsvUtil.write(out, analyze(parts[0], parts[1], entry.getValue(), opt));
                // Flushing after every artifact leaves the rows written so far on disk if a later
                // artifact stalls or the run is stopped.
                out.flush();
            }
        }
        System.err.println("Wrote " + opt.output());
    }

    /**
     * Returns one output row and never throws: any exception from metadata lookup is turned into
     * searchStatus ERROR, keeping whatever fields were already set.
     */
    private static List<String> analyze(final String group, final String artifact, final Set<String> current, final Options opt) {
        String baseline = "", recommended = "", jpmsStatus = "", moduleName = "", moduleSource = "";
        String latest = "", search = "", notes = "";
        int inspected = 0;
        try {
            final var available = metadata(group, artifact, opt.cache());
            // metadata returns an empty list on a 404 or when the file lists no versions.
            if (available.isEmpty()) return result(group, artifact, current, "", "", "", "", "", "", 0,
                    "METADATA_UNAVAILABLE", "No Maven Central metadata (possibly private artifact)");
            // Latest and baseline come from list position in the metadata file, not from comparing
            // version strings.
            latest = available.get(available.size() - 1);
            int baselineIndex = -1;
            // The baseline is the listed version with the highest index in the metadata list;
            // versions absent from it give -1 and never win. Example: available [1.0, 1.1, 2.0],
            // current {2.0, 1.0} gives indices 2 and 0, so the baseline is 2.0.
            for (final String v : current) {
                final int i = available.indexOf(v);
                if (i > baselineIndex) { baselineIndex = i; baseline = v; }
            }
            if (baselineIndex < 0) return result(group, artifact, current, "", "", "", "", "", latest, 0,
                    "BASELINE_NOT_FOUND", "None of the listed versions occurs in Maven Central metadata");

            Inspection firstAutomatic = null;
            String firstAutomaticVersion = "";
            boolean limited = false;
            // The loop starts at the baseline itself, so the current version is the first
            // candidate.
            for (int i = baselineIndex; i < available.size(); i++) {
                // The check runs before inspection, so at most maxCandidates versions are
                // inspected. Example: limit 3 and baseline at index 0 inspects indices 0–2, then
                // stops at index 3 with limited set.
                if (opt.maxCandidates() > 0 && inspected >= opt.maxCandidates()) {
                    limited = true;
                    break;
                }
                final var version = available.get(i);
                inspected++;
                final var inspection = inspectVersion(group, artifact, version, opt.cache());
                // The first version with pom packaging ends the search with no recommended
                // version.
                if (inspection.status().equals("POM_ONLY")) {
                    jpmsStatus = inspection.status();
                    search = "POM_ONLY";
                    notes = "Artifact packaging is pom; no runtime JPMS module";
                    break;
                }
                if (inspection.status().equals("EXPLICIT")) {
                    recommended = version;
                    jpmsStatus = inspection.status();
                    moduleName = inspection.name();
                    moduleSource = inspection.source();
                    search = "FOUND_EXPLICIT";
                    notes = inspection.note();
                    break;
                }
                // Keeps the earliest automatic module, but replaces a file-name-derived one once
                // with the first manifest-named one. Example: 1.0 FILENAME, 1.1 FILENAME, 1.2
                // MANIFEST gives fallback 1.2.
                if (firstAutomatic == null
                        && (inspection.status().equals("AUTOMATIC_MANIFEST") || inspection.status().equals("AUTOMATIC_FILENAME"))) {
                    firstAutomatic = inspection;
                    firstAutomaticVersion = version;
                } else if (firstAutomatic != null && firstAutomatic.status().equals("AUTOMATIC_FILENAME")
                        && inspection.status().equals("AUTOMATIC_MANIFEST")) {
                    firstAutomatic = inspection;
                    firstAutomaticVersion = version;
                }
                // Only download or inspection errors stop the search here; NO_JAR, NO_MODULE and
                // INVALID_MODULE just move on to the next version.
                if (inspection.status().equals("HTTP_ERROR") || inspection.status().equals("ERROR")) {
                    search = "INCOMPLETE";
                    notes = "Inspection incomplete at " + version + ": " + inspection.note();
                    break;
                }
            }
            // An empty search status means no explicit, pom-only or error outcome ended the loop;
            // it ran out of versions or hit the candidate limit.
            if (search.isEmpty()) {
                if (firstAutomatic != null) {
                    recommended = firstAutomaticVersion;
                    jpmsStatus = firstAutomatic.status();
                    moduleName = firstAutomatic.name();
                    moduleSource = firstAutomatic.source();
                    search = limited ? "PARTIAL_FALLBACK" : "NO_EXPLICIT_FOUND";
                    notes = limited ? "Candidate limit reached; explicit release may exist later"
                            : "No explicit descriptor found in searched releases";
                } else {
                    // Reported whenever no automatic module was seen, even if the inspected
                    // versions had invalid or missing descriptors rather than missing JARs.
                    jpmsStatus = "NO_JAR";
                    search = limited ? "PARTIAL" : "NO_MODULE_FOUND";
                    notes = limited ? "Candidate limit reached" : "No inspectable module JAR found";
                }
            } else if (search.equals("INCOMPLETE") && firstAutomatic != null) {
                recommended = firstAutomaticVersion;
                jpmsStatus = firstAutomatic.status();
                moduleName = firstAutomatic.name();
                moduleSource = firstAutomatic.source();
            }
        } catch (final Exception e) {
            search = "ERROR";
            notes = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        return result(group, artifact, current, baseline, recommended, jpmsStatus, moduleName, moduleSource,
                latest, inspected, search, notes);
    }

    /**
     * Joins the current versions with "; " and emits values in the same order as the header
     * columns in main.
     */
    private static List<String> result(final String group, final String artifact, final Set<String> current,
            final String baseline, final String recommended, final String status, final String name,
            final String source, final String latest, final int inspected, final String searchStatus, final String notes) {
        return List.of(group, artifact, String.join("; ", current), baseline, recommended, status,
                name, source, latest, Integer.toString(inspected), searchStatus, notes);
    }

    /**
     * The metadata file is downloaded with overwrite on, so it is refreshed once per run; later
     * calls for the same key are served from memory. Every version element in the document is
     * collected, in document order.
     */
    private static List<String> metadata(final String group, final String artifact, final Path cache) throws Exception {
        final var key = group + ":" + artifact;
        if (METADATA_CACHE.containsKey(key)) return METADATA_CACHE.get(key);
        final var remote = group.replace('.', '/') + "/" + artifact + "/";
        final var file = cache.resolve(remote + "maven-metadata.xml");
        final var status = download(remote + "maven-metadata.xml", file, true);
        if (status == 404) return List.of();
        final var document = parseXml(file);
        final var values = document.getElementsByTagName("version");
        final List<String> versions = new ArrayList<>();
        for (int i = 0; i < values.getLength(); i++) versions.add(values.item(i).getTextContent().trim());
        METADATA_CACHE.put(key, versions);
        return versions;
    }

    /**
     * Cached POM and JAR files are reused without a request. The POM comes first: pom packaging
     * skips the JAR download, while a missing POM just falls through to the JAR.
     */
    private static Inspection inspectVersion(final String group, final String artifact, final String version, final Path cache) {
        final var base = group.replace('.', '/') + "/" + artifact + "/" + version + "/";
        final var stem = artifact + "-" + version;
        final var jar = cache.resolve(base + stem + ".jar");
        final var pom = cache.resolve(base + stem + ".pom");
        try {
            final int pomStatus = download(base + stem + ".pom", pom, false);
            if (pomStatus == 200 && "pom".equals(packaging(pom))) return new Inspection("POM_ONLY", "", "POM", "");
            final int jarStatus = download(base + stem + ".jar", jar, false);
            if (jarStatus == 404) return new Inspection("NO_JAR", "", "", "JAR not published");
            return inspectJar(jar);
        } catch (final Exception e) {
            // Any download or I/O failure becomes ERROR, which analyze treats as an incomplete
            // search.
            return new Inspection("ERROR", "", "", e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * Raw entries and the manifest are read first only to label the source and add a note;
     * ModuleFinder makes the actual classification.
     */
    private static Inspection inspectJar(final Path jar) throws Exception {
        boolean topModule = false, versionedModule = false, mrJar = false;
        String manifestModule = null;
        try (final var file = new JarFile(jar.toFile())) {
            topModule = file.getEntry("module-info.class") != null;
            final var manifest = file.getManifest();
            if (manifest != null) {
                manifestModule = manifest.getMainAttributes().getValue("Automatic-Module-Name");
                mrJar = "true".equalsIgnoreCase(manifest.getMainAttributes().getValue("Multi-Release"));
            }
            var entries = file.entries();
            while (entries.hasMoreElements()) {
                // Matches a descriptor in any numeric versioned directory, such as
                // META-INF/versions/11/module-info.class.
                if (entries.nextElement().getName().matches("META-INF/versions/[0-9]+/module-info\\.class")) {
                    versionedModule = true;
                    break;
                }
            }
        }
        try {
            // A finder built on a single JAR path yields at most one module, so the first
            // descriptor is the JAR's own; FindException signals an unusable descriptor or name.
            final var descriptor = ModuleFinder.of(jar).findAll().stream()
                    .map(ModuleReference::descriptor)
                    .findFirst()
                    .orElse(null);
            if (descriptor == null) return new Inspection("NO_MODULE", "", "", "No descriptor found");
            // A non-automatic descriptor comes from module-info.class; if none exists at the top
            // level, it was taken from a versioned directory of a multi-release JAR.
            if (!descriptor.isAutomatic())
                return new Inspection("EXPLICIT", descriptor.name(),
                        topModule ? "MODULE_INFO" : "MULTI_RELEASE_MODULE_INFO", "");
            if (manifestModule != null && !manifestModule.isBlank())
                return new Inspection("AUTOMATIC_MANIFEST", descriptor.name(), "MANIFEST", "");
            // The name here is derived by ModuleFinder from the cached file name
            // artifact-version.jar; for example foo-bar-1.2.jar yields foo.bar.
            return new Inspection("AUTOMATIC_FILENAME", descriptor.name(), "FILENAME",
                    versionedModule && !mrJar ? "Versioned descriptor not activated by manifest" : "");
        } catch (final FindException e) {
            return new Inspection("INVALID_MODULE", "", "", e.getMessage());
        }
    }

    /**
     * Only direct children of the root element are checked. A missing element or any parse failure
     * yields "jar", so an unreadable POM never produces POM_ONLY.
     */
    private static String packaging(final Path pom) {
        try {
            final var document = parseXml(pom);
            final var root = document.getDocumentElement();
            final var children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                final var child = children.item(i);
                // getLocalName is non-null here only because the factory is namespace-aware; POM
                // elements usually sit in the Maven namespace.
                if (child.getNodeType() == Node.ELEMENT_NODE && "packaging".equals(child.getLocalName()))
                    return child.getTextContent().trim();
            }
            return "jar";
        } catch (final Exception e) { return "jar"; }
    }

    /**
     * On top of the helper's settings, documents with a DOCTYPE are rejected and external general
     * and parameter entities are turned off.
     */
    private static Document parseXml(final Path path) throws Exception {
        final DocumentBuilderFactory factory = XmlUtilities.newSecureInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return factory.newDocumentBuilder().parse(path.toFile());
    }

    /**
     * Returns 200 or 404 and throws for anything else. With overwrite off, an existing file counts
     * as 200 without a request. The body goes to a temp file that is moved into place only on 200,
     * so the target never holds an error page or partial body.
     */
    private static int download(final String remotePath, final Path file, final boolean overwrite) throws Exception {
        if (!overwrite && Files.isRegularFile(file)) return 200;
        for (int attempt = 0; attempt < 5; attempt++) {
            // Example: delay 750 ms and last request 200 ms ago gives a 550 ms sleep; the stamp is
            // taken before sending, so spacing counts from request start.
            final var wait = lastRequest + delayMs - System.currentTimeMillis();
            if (wait > 0) Thread.sleep(wait);
            lastRequest = System.currentTimeMillis();
            final var request = HttpRequest.newBuilder(URI.create(CENTRAL + remotePath))
                    .header("User-Agent", "JpmsUpgradeAnalyzer/1.0 (sequential Maven artifact inspection)")
                    .timeout(Duration.ofSeconds(90))
                    .GET()
                    .build();
            final var temp = Files.createTempFile("jpms-fetch-", ".tmp");
            try {
                HttpResponse<Path> response = HTTP.send(request, HttpResponse.BodyHandlers.ofFile(temp));
                final int status = response.statusCode();
                if (status == 200) {
                    Files.createDirectories(file.getParent());
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                    return 200;
                }
                if (status == 404) return 404;
                // Only 429, 500, 502, 503 and 504 are retried; exceptions thrown by send are not
                // caught here and propagate immediately.
                if (isFailImmediately(status)) throw new IOException("HTTP " + status + " for " + remotePath);
                System.err.printf("  HTTP %d; retry %d/5%n", status, attempt + 1);
            } finally {
                // After a successful move the temp file no longer exists, so this only removes
                // bodies of 404 and retried responses.
                Files.deleteIfExists(temp);
            }
            // Backoff doubles from 2 s per attempt: 2, 4, 8 and 16 s, then 32 s capped to 30 s.
            Thread.sleep(Math.min(30_000, 2_000L << attempt));
        }
        throw new IOException("Maven Central retry limit exceeded for " + remotePath);
    }

    private static boolean isFailImmediately(final int statusCode) {
        // True for every status except the five listed, which are the ones download retries.
        return !(statusCode == 429 || statusCode == 500 || statusCode == 502 || statusCode == 503 || statusCode == 504);
    }

    /**
     * The first two arguments are the input and output paths; flags may follow in any order, and a
     * repeated flag overwrites the earlier value.
     */
    private static Options options(final String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: java JpmsUpgradeAnalyzer <input.csv> <output.csv> [--cache <dir>] [--delay-ms <ms>] [--max-candidates <n>]");
            return null;
        }
        // The default cache lives under the JVM temp directory and persists across runs.
        Path cache = Path.of(System.getProperty("java.io.tmpdir"), ".cache", "jpms-upgrade-analyzer");
        // Default spacing of 750 ms between request starts; max 0 disables the candidate limit.
        long delay = 750;
        int max = 0;
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "--cache" -> cache = Path.of(args[++i]);
                case "--delay-ms" -> delay = Long.parseLong(args[++i]);
                case "--max-candidates" -> max = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (delay < 0 || max < 0) throw new IllegalArgumentException("Negative option value");
        return new Options(Path.of(args[0]), Path.of(args[1]), cache, delay, max);
    }

    private static int column(final List<String> header, final String name) {
        final int idx = header.indexOf(name);
        if (idx < 0) throw new IllegalArgumentException("Missing column " + name);
        return idx;
    }

    /**
     * Short rows yield an empty string instead of an index error.
     */
    private static String get(final List<String> row, final int idx) { return idx < row.size() ? row.get(idx) : ""; }

    /**
     * Minimal CSV reader and writer using double quotes for fields and doubled quotes for escapes.
     */
    private static final class CsvUtil {
        /**
         * Character-by-character state machine: a quote toggles quoted mode, a doubled quote
         * inside quotes adds one literal quote, and CR, LF or CRLF outside quotes ends a row.
         * Example: a,"b,""c""" yields [a, b,"c"].
         */
        static List<List<String>> read(final Path path) throws IOException {
            var text = Files.readString(path, StandardCharsets.UTF_8);
            // Strips a byte order mark so the first header compares equal to groupId.
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            final List<List<String>> rows = new ArrayList<>();
            List<String> row = new ArrayList<>();
            StringBuilder value = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);
                if (c == '"') {
                    if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') { value.append('"'); i++; }
                    else quoted = !quoted;
                } else if (c == ',' && !quoted) {
                    row.add(value.toString());
                    value.setLength(0);
                } else if ((c == '\n' || c == '\r') && !quoted) {
                    // Consumes the LF of a CRLF pair so it does not produce an extra empty row.
                    if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                    row.add(value.toString());
                    value.setLength(0);
                    rows.add(row);
                    row = new ArrayList<>();
                } else value.append(c);
            }
            if (quoted) throw new IOException("Unterminated CSV quote");
            // A last line without a trailing newline is still kept, while a trailing newline adds
            // no extra row.
            if (!row.isEmpty() || value.length() > 0) {
                row.add(value.toString());
                rows.add(row);
            }
            return rows;
        }
        /**
         * Quotes a field only if it contains a comma, quote, CR or LF, doubling inner quotes;
         * every row ends with a single LF.
         */
        static void write(final Writer out, final List<String> row) throws IOException {
            for (int i = 0; i < row.size(); i++) {
                if (i > 0) out.write(',');
                final var value = row.get(i);
                if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r"))
                    out.write("\"" + value.replace("\"", "\"\"") + "\"");
                else out.write(value);
            }
            out.write('\n');
        }
    }
}
