/*
 * Checked exception raised by applyUpdate when the key built from an update matches no variable;
 * getTarget returns that key.
 */
package de.talvinor.platform.tools.energyAggregator.server;

/** Thrown when an update references a target that is not in the configured model. */
public class UnknownTargetException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String target;

    public UnknownTargetException(String target) {
        // The message is "Unknown target: " followed by the key.
        super("Unknown target: " + target);
        this.target = target;
    }

    /** The target that was not found, e.g. {@code "MACHINE-001.AcActivePowerTotal"}. */
    public String getTarget() { return target; }
}
