/*
 * Runs an embedded OPC UA server that exposes one EnergyNamespace and lets callers push
 * measurement updates into it. The constructor only stores the bind host, the port and an
 * immutable machine list. start builds a single unsecured anonymous endpoint, creates the server
 * and the namespace, builds the address space and then waits for the server to come up. The
 * volatile acceptingUpdates flag is the gate shared by start, stop and applyUpdate: it becomes
 * true only after a successful startup and is cleared first in stop, so updates are refused
 * outside that window. applyUpdate forwards to the namespace, which owns all node state.
 */
package de.talvinor.platform.tools.energyAggregator.server;

import de.talvinor.platform.tools.energyAggregator.model.MappedModelUpdate;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.UserTokenType;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded OPC UA server using Eclipse Milo.
 *
 * <p>Hosts the {@link EnergyNamespace} under
 * {@code opc.tcp://<host>:<port>/} with anonymous access and no message security.
 */
public class EnergyAggregatorServer {

    private static final Logger LOG = LoggerFactory.getLogger(EnergyAggregatorServer.class);

    /**
     * Seconds to wait for the Milo startup and shutdown futures; a timeout becomes an IOException
     * in start and only a logged warning in stop.
     */
    private static final int STARTUP_TIMEOUT  = 10;
    private static final int SHUTDOWN_TIMEOUT = 5;

    private final String       host;
    private final int          port;
    private final List<String> machines;

    /**
     * Both stay null until start runs; stop and getNamespace tolerate that state.
     */
    private OpcUaServer   server;
    private EnergyNamespace namespace;

    /** Flag is set to {@code false} as the first step of {@link #stop()}. */
    private volatile boolean acceptingUpdates;

    public EnergyAggregatorServer(String host, int port, List<String> machines) {
        this.host     = host;
        this.port     = port;
        // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list do not
        // change the machines built into the namespace; it throws NullPointerException for a null
        // list or a null element.
        this.machines = List.copyOf(machines);
    }

    /** Starts the OPC UA server and registers the {@link EnergyNamespace}. */
    public void start() throws IOException, InterruptedException {
        // One endpoint on host:port at path "/" with no security policy, no message security and
        // only an anonymous user token, so clients connect without credentials; getEndpointUrl
        // builds the matching URL from the same host and port.
        EndpointConfiguration endpoint = EndpointConfiguration.newBuilder()
                .setBindAddress(host)
                .setBindPort(port)
                .setPath("/")
                .setSecurityPolicy(SecurityPolicy.None)
                .setSecurityMode(MessageSecurityMode.None)
                .addTokenPolicies(new UserTokenPolicy(
                        "anonymous",
                        UserTokenType.Anonymous,
                        null, null, null))
                .build();

        // The anonymous identity validator matches the endpoint's only token policy, so anonymous
        // sessions are accepted.
        OpcUaServerConfig config = OpcUaServerConfig.builder()
                .setApplicationUri("urn:iip:energy:aggregator:server")
                .setApplicationName(LocalizedText.english("Energy Aggregator"))
                .setEndpoints(Collections.singleton(endpoint))
                .setIdentityValidator(AnonymousIdentityValidator.INSTANCE)
                .build();

        // The namespace needs the server instance, so it is created afterwards; its nodes are
        // built and its lifecycle started before the server starts listening, so the address space
        // already exists when the first client connects.
        server    = new OpcUaServer(config);
        namespace = new EnergyNamespace(server, machines);

        namespace.initialize();
        namespace.startup();

        try {
            // Blocks at most STARTUP_TIMEOUT seconds; an interrupt propagates as
            // InterruptedException, while failure or timeout is wrapped in an IOException naming
            // the endpoint URL, and in all these cases acceptingUpdates stays false.
            server.startup().get(STARTUP_TIMEOUT, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            throw new IOException("Cannot start OPC UA server at " + getEndpointUrl(), e);
        }

        // Set only after the server is up, so applyUpdate never reaches a namespace whose server
        // failed to start.
        acceptingUpdates = true;
        LOG.info("EnergyAggregatorServer started at {}", getEndpointUrl());
    }

    /**
     * Stops the OPC UA server and closes the {@link EnergyNamespace}.
     * After this call the server no longer accepts new source updates.
     */
    public void stop() {
        // Cleared before anything is shut down, so new applyUpdate calls fail fast with
        // IllegalStateException instead of touching a closing namespace.
        acceptingUpdates = false;

        // The null checks let stop be called before start, in which case it only clears the flag.
        if (null != namespace) {
            namespace.shutdown();
        }
        if (null != server) {
            try {
                // Waits at most SHUTDOWN_TIMEOUT seconds; an interrupt restores the thread's
                // interrupt flag, and failure or timeout is only logged, so stop never throws a
                // checked exception.
                server.shutdown().get(SHUTDOWN_TIMEOUT, TimeUnit.SECONDS);
                LOG.info("EnergyAggregatorServer stopped");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | TimeoutException e) {
                LOG.warn("Error during server shutdown: {}", e.getMessage());
            }
        }
    }

    /**
     * Applies an update from a source to the corresponding OPC UA node.
     *
     * @param update the semantic update from protocol ingestion.
     * @throws UnknownTargetException if the target is not in the configured model.
     */
    public void applyUpdate(MappedModelUpdate update) throws UnknownTargetException {
        // Before start, after a failed start and after stop the flag is false, so callers get this
        // unchecked exception rather than UnknownTargetException.
        if (! acceptingUpdates) {
            throw new IllegalStateException("Server is not accepting updates");
        }
        namespace.applyUpdate(update);
    }

    /** Returns {@code true} once the server has been started and not yet stopped. */
    public boolean isRunning() { return acceptingUpdates; }

    /**
     * Returns the OPC UA endpoint URL, e.g. {@code opc.tcp://0.0.0.0:4840/}.
     */
    public String getEndpointUrl() {
        return "opc.tcp://" + host + ":" + port + "/";
    }

    /** Returns the namespace, or {@code null} before {@link #start()}. */
    public EnergyNamespace getNamespace() { return namespace; }
}
