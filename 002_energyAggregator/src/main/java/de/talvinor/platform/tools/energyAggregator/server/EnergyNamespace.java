/*
 * Builds and serves the OPC UA address space for the energy aggregator and applies incoming
 * updates to it. initialize creates a fixed folder tree and, for each machine, two read-only float
 * variables, registering each in nodesByKey under "<machine>.<target>". That map is the only
 * lookup applyUpdate uses, so updates for anything not created there are rejected. applyUpdate
 * keeps a last timestamp per key and overwrites a node's value only for strictly newer updates.
 * Monitored-item callbacks from Milo are handed unchanged to a SubscriptionModel, which serves
 * subscriptions on these nodes, and initialize has to run before any update can find its node.
 */
package de.talvinor.platform.tools.energyAggregator.server;

import de.talvinor.platform.tools.energyAggregator.model.MappedModelUpdate;
import de.talvinor.platform.tools.energyAggregator.model.OpcUaQuality;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Milo {@link ManagedNamespaceWithLifecycle} hosting typed OPC UA float variables
 * for each configured machine. All variables have typeDefinition
 * {@code BaseDataVariableType} and dataType {@code Float}.
 *
 * <p>Node structure: {@code Objects/EnergyAggregator/Machines/<machineName>/<target>}
 *
 * <p>Each variable has NodeId {@code "<machineName>.<target>"} in this
 * namespace.
 */
public class EnergyNamespace extends ManagedNamespaceWithLifecycle {

    /** Namespace URI used for all energy-aggregator nodes. */
    public static final String NAMESPACE_URI = "urn:iip:energy:aggregator";

    // OPC UA StatusCode values as unsigned long literals.
    private static final long STATUS_GOOD       = 0x00000000L;
    private static final long STATUS_UNCERTAIN  = 0x40000000L;

    private static final Logger LOG = LoggerFactory.getLogger(EnergyNamespace.class);

    private final List<String>                     machines;
    /**
     * Filled only by initialize and otherwise just read; ConcurrentHashMap lets applyUpdate
     * threads read it without extra locking.
     */
    private final Map<String, UaVariableNode>      nodesByKey          = new ConcurrentHashMap<>();
    /** Per-key timestamp of the last applied update, used for timestamp monotonicity. */
    private final Map<String, Instant>             lastAppliedTimestamps = new ConcurrentHashMap<>();
    /**
     * Created in the constructor for this namespace and added to its lifecycle; the four
     * monitored-item overrides below forward to it.
     */
    private final SubscriptionModel                subscriptionModel;

    public EnergyNamespace(OpcUaServer server, List<String> machines) {
        // The superclass registers NAMESPACE_URI with the server, which gives the namespace index
        // that newNodeId uses.
        super(server, NAMESPACE_URI);
        this.machines          = List.copyOf(machines);
        this.subscriptionModel = new SubscriptionModel(server, this);
        // Started and shut down with this namespace, so its samplers stop with the server.
        getLifecycleManager().addLifecycle(subscriptionModel);
    }

    // ─── Subscription delegation ──────────────────────────────────────────────

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        // Milo calls these four hooks when clients create, modify, delete or change monitoring of
        // items on this namespace's nodes; delegating every one keeps the SubscriptionModel's view
        // of monitored items complete.
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }

    // ─── Node initialisation ─────────────────────────────────────────────────

    /**
     * Builds the OPC UA address-space: root folder → machines folder →
     * per-machine sub-folder → float variable nodes.
     */
    public void initialize() {
        UaNodeContext ctx = getNodeContext();

        UaFolderNode root = folder(ctx, "EnergyAggregator", "Energy Aggregator");
        // isForward is false, so this records the inverse side of "ObjectsFolder Organizes root";
        // clients browsing Objects then find EnergyAggregator beneath it.
        root.addReference(new Reference(
                root.getNodeId(), Identifiers.Organizes,
                Identifiers.ObjectsFolder.expanded(), false));

        UaFolderNode machinesFolder = folder(ctx, "Machines", "Machines");
        root.addOrganizes(machinesFolder);

        // Each machine id becomes both a folder NodeId and the prefix of its two variable NodeIds,
        // e.g. machine "M1" yields folder "M1" and variables "M1.AcActivePowerTotal" and
        // "M1.AcActiveEnergyTotalImportLp". With an empty machine list only the two folders exist
        // and size() returns 0.
        for (String machineId : machines) {
            UaFolderNode machineFolder = folder(ctx, machineId, machineId);
            machinesFolder.addOrganizes(machineFolder);
            addVariable(machineFolder, machineId, "AcActivePowerTotal");
            addVariable(machineFolder, machineId, "AcActiveEnergyTotalImportLp");
        }

        LOG.info("EnergyNamespace initialized with {} variables", nodesByKey.size());
    }

    /**
     * Creates a folder whose NodeId and browse name both use id in this namespace and adds it to
     * the node manager; the caller still has to link it into the tree.
     */
    private UaFolderNode folder(UaNodeContext ctx, String id, String name) {
        UaFolderNode f = new UaFolderNode(ctx, newNodeId(id), newQualifiedName(id),
                LocalizedText.english(name));
        getNodeManager().addNode(f);
        return f;
    }

    /**
     * Builds one read-only Float variable and registers it in nodesByKey; target becomes the
     * browse and display name, while the NodeId is the combined key.
     */
    private void addVariable(UaFolderNode parent, String deviceId, String target) {
        String nodeKey = toKey(deviceId, target);
        UaVariableNode node = UaVariableNode.builder(getNodeContext())
                // NodeId: machineId.target  e.g. "MACHINE-001.AcActivePowerTotal"
                .setNodeId(newNodeId(nodeKey))
                .setBrowseName(newQualifiedName(target))
                .setDisplayName(LocalizedText.english(target))
                .setDataType(Identifiers.Float)
                .setTypeDefinition(Identifiers.BaseDataVariableType)
                .setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                .setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                .setMinimumSamplingInterval(0.0)
                .build();

        // Until the first accepted update the node reports 0.0f with a fixed status code other
        // than STATUS_GOOD, the minimum source timestamp and its creation time as server
        // timestamp.
        node.setValue(new DataValue(
                new Variant(0.0f),
                new StatusCode(StatusCodes.Bad_WaitingForInitialData),
                DateTime.MIN_VALUE,
                DateTime.now()));

        getNodeManager().addNode(node);
        parent.addOrganizes(node);
        // Registered last, so applyUpdate can only find the key once the node is in the node
        // manager and linked to its folder.
        nodesByKey.put(nodeKey, node);
    }

    // ─── Update application ──────────────────────────────────────────────────

    /**
     * Applies a semantic update to the target node and notifies OPC UA
     * monitored-item subscriptions via Milo's {@link SubscriptionModel}.
     *
     * <p>Updates for a node with a timestamp that is not strictly after the
     * timestamp of the previously applied update are rejected with a warning.
     *
     * @throws UnknownTargetException if no node exists for the target.
     */
    public void applyUpdate(MappedModelUpdate update) throws UnknownTargetException {
        // A null update is treated as a programming error with an unchecked exception; an unknown
        // key gets the checked UnknownTargetException carrying the key, e.g.
        // "M1.AcActivePowerTotal".
        if (null == update) {
            throw new IllegalArgumentException("update must not be null");
        }
        String     nodeKey = toKey(update.deviceId(), update.target());
        UaVariableNode node = nodesByKey.get(nodeKey);
        if (null == node) {
            throw new UnknownTargetException(nodeKey);
        }

        Instant incoming = update.timestamp();

        // Atomically check monotonicity and update both node and tracked timestamp.
        lastAppliedTimestamps.compute(nodeKey, (k, last) -> {
            // compute runs this lambda atomically per key, so concurrent updates for one node are
            // serialized and the node value and stored timestamp change together. The first update
            // for a key always passes because last is null. Example: with last at 10:00:00, an
            // incoming 10:00:00 is rejected because equal is not after, and returning last keeps
            // the entry; an incoming 10:00:01 is applied and becomes the new last.
            if (null != last && ! incoming.isAfter(last)) {
                LOG.warn("Rejecting older update for '{}': {} <= {}", k, incoming, last);
                return last; // value stays unchanged
            }
            // The double value is narrowed to float to match the node's Float data type; the
            // update's timestamp becomes the source timestamp and the current time the server
            // timestamp.
            node.setValue(new DataValue(
                    new Variant((float) update.value()),
                    toStatusCode(update.quality()),
                    new DateTime(incoming),
                    DateTime.now()));
            return incoming;
        });
    }

    /** Returns the number of variable nodes in this namespace. */
    public int size() { return nodesByKey.size(); }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private static String toKey(String deviceId, String target) {
        // Plain concatenation with "."; addVariable and applyUpdate both build keys here, e.g.
        // "MACHINE-001" and "AcActivePowerTotal" give "MACHINE-001.AcActivePowerTotal".
        return deviceId + "." + target;
    }

    /**
     * Maps a {@link OpcUaQuality} value to an OPC UA {@link StatusCode}.
     *
     * @param quality quality enum; {@code null} maps to a bad status code.
     * @return the corresponding OPC UA status code.
     */
    public static StatusCode toStatusCode(OpcUaQuality quality) {
        if (null == quality) {
            // A null quality does not reject the update; the value is still written, only with
            // this status.
            return new StatusCode(StatusCodes.Bad_NoData);
        }
        // The switch expression has no default branch, so it has to name every OpcUaQuality
        // constant; a new constant needs a new case here.
        return switch (quality) {
            case GOOD             -> new StatusCode(STATUS_GOOD);
            case UNCERTAIN        -> new StatusCode(STATUS_UNCERTAIN);
            case BAD_NOT_CONNECTED -> new StatusCode(StatusCodes.Bad_NotConnected);
            case BAD_INVALID_DATA  -> new StatusCode(StatusCodes.Bad_InvalidArgument);
        };
    }
}
