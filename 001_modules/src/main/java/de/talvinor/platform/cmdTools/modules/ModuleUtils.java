/*
 * Static helpers shared by the inspectors: a module-name check and a print pass-through for
 * streams.
 */
package de.talvinor.platform.cmdTools.modules;

import java.nio.file.Path;

import javax.lang.model.SourceVersion;

class ModuleUtils {

    /**
     * Identifies module names that are not legal java.
     * 
     * @param moduleName name to be tested
     * @return true if <code>moduleName</code> contains Java keywords
     */
    static boolean containsJavaKeywords(String moduleName) {
        // True for non-null names that SourceVersion.isName rejects, e.g. "a.int.b"; null yields
        // false.
        return moduleName != null && !SourceVersion.isName(moduleName);
    }

    /**
     * Prints {@code path} and returns it unchanged, for use within streams.
     * 
     * @param path the path to print
     * @return {@code path}
     */
    static Path emit(Path path) {
        System.out.println(" - " + path);
        return path;
    }

}
