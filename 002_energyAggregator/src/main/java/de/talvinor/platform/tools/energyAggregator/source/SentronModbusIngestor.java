/*
 * Periodically reads active power and cumulative energy from a Modbus TCP power meter and hands
 * each reading to a consumer as a measurement. start creates a single daemon thread that calls
 * scheduledPoll at a fixed rate. Each poll opens a fresh TCP connection, reads two
 * holding-register blocks, decodes them as IEEE 754 values with the high register first and closes
 * the connection. A failed connect or read clears the volatile connected flag, emits UNAVAILABLE
 * readings for both measurement types and forwards the exception to the optional error consumer,
 * while the running flag lets stop silence any later scheduled run.
 */
package de.talvinor.platform.tools.energyAggregator.source;

import de.talvinor.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementQuality;
import de.talvinor.platform.tools.energyAggregator.model.MeasurementType;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.net.TCPMasterConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls a SENTRON power meter via ModbusTCP and converts
 * register values to {@link MachineEnergyMeasurement} objects.
 *
 * <p>Register map (holding registers, zero-indexed ref):
 * <ul>
 *   <li>65 — Total active power, float32, 2 registers, HIGH register first (W)</li>
 *   <li>801 — Total active energy, float64, 4 registers, HIGH first (Wh)</li>
 * </ul>
 *
 * <p>On connection loss or poll failure, both UNAVAILABLE measurements are emitted
 * and the optional {@code errorConsumer} receives the exception.
 */
public class SentronModbusIngestor {

    // Power meter register addresses (0-indexed PDU)
    private static final int REG_TOTAL_ACT_POWER  = 65;
    private static final int REG_TOTAL_ACT_ENERGY = 801;

    /**
     * A float32 spans two 16-bit registers and a float64 four; these are also the lengths of the
     * arrays readHolding returns.
     */
    private static final int FLOAT32_REGISTERS = 2;
    private static final int FLOAT64_REGISTERS = 4;

    // Protocol-level constants (Modbus spec / IEEE 754)
    private static final int REGISTER_MASK = 0xFFFF;
    /**
     * Each register is masked to its low 16 bits and shifted in 16 bits at a time, so stray higher
     * bits in an int cannot corrupt the assembled word.
     */
    private static final int REGISTER_BITS = 16;

    private static final Logger LOG = LoggerFactory.getLogger(SentronModbusIngestor.class);

    private final String                        sourceId;
    private final String                        deviceId;
    private final String                        host;
    private final int                           port;
    private final int                           unitId;
    private final int                           intervalMs;
    private final Consumer<MachineEnergyMeasurement> consumer;
    private final Consumer<Throwable>           errorConsumer;

    /**
     * Created anew by each start call; stop cancels the task and shuts the scheduler down.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?>       task;
    /**
     * Written by start, stop and poll and read from other threads such as isConnected callers,
     * hence volatile.
     */
    private volatile boolean         running;
    private volatile boolean         connected;

    public SentronModbusIngestor(String sourceId, String deviceId, String host, int port,
            int unitId, int intervalMs,
            Consumer<MachineEnergyMeasurement> consumer,
            Consumer<Throwable> errorConsumer) {
        this.sourceId      = sourceId;
        this.deviceId      = deviceId;
        this.host          = host;
        this.port          = port;
        this.unitId        = unitId;
        this.intervalMs    = intervalMs;
        this.consumer      = consumer;
        this.errorConsumer = errorConsumer;
    }

    /**
     * Attempts an initial connection to verify reachability.
     *
     * @throws IOException if the host is not reachable.
     */
    public void connect() throws IOException {
        // Opens and immediately closes a connection only to check reachability; on failure the
        // IOException propagates and connected keeps its previous value.
        TCPMasterConnection probe = openConnection();
        probe.close();
        connected = true;
        LOG.info("[{}] ModbusTCP reachable at {}:{}", deviceId, host, port);
    }

    /** Starts the polling loop on a dedicated background thread. */
    public void start() {
        running   = true;
        // A daemon thread named after the device, so an ingestor that is never stopped does not
        // keep the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sentron-modbus-" + deviceId);
            t.setDaemon(true);
            return t;
        });
        // The first poll runs immediately, then every intervalMs milliseconds; at a fixed rate, a
        // poll that overruns delays the next one, but runs never overlap. intervalMs must be
        // positive or scheduleAtFixedRate throws IllegalArgumentException.
        task = scheduler.scheduleAtFixedRate(
                this::scheduledPoll, 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    /** Stops polling and shuts down the scheduler. */
    public void stop() {
        running = false;
        // cancel(false) lets a poll already in progress finish; the running check in scheduledPoll
        // stops any run that starts afterwards.
        if (null != task) task.cancel(false);
        if (null != scheduler) scheduler.shutdown();
    }

    /** Returns {@code true} after a successful connection, {@code false} after a failed poll. */
    public boolean isConnected() { return connected; }

    // ─── Poll cycle ──────────────────────────────────────────────────────────

    private void scheduledPoll() {
        // Skips work once stop has cleared running, even if the executor still starts a pending
        // run.
        if (! running) return;
        try {
            poll();
        } catch (RuntimeException e) {
            // poll() catches connection errors internally; this guards against
            // programming errors so the ScheduledExecutorService stays scheduled.
            LOG.error("[{}] Unexpected error while polling: {}", deviceId, e.getMessage(), e);
        }
    }

    /** Performs one poll cycle: read power + energy, emit; on error emit UNAVAILABLE. */
    public void poll() {
        // poll can also be called directly, which ignores running. A new connection is opened each
        // cycle and closed in finally whether or not the reads succeed.
        TCPMasterConnection con = null;
        try {
            con     = openConnection();
            connected = true;

            // Both measurements share one timestamp, taken after connecting and before either
            // read.
            Instant now = Instant.now();

            // ── Power ────────────────────────────────────────────────────────
            int[] powerRegs = readHolding(con, REG_TOTAL_ACT_POWER, FLOAT32_REGISTERS);
            // Power is emitted before energy is read; if the energy read then fails, the consumer
            // sees a VALID power reading followed by UNAVAILABLE readings for both types.
            consumer.accept(new MachineEnergyMeasurement(
                    sourceId, deviceId,
                    MeasurementType.CURRENT_POWER,
                    decodeFloat32(powerRegs[0], powerRegs[1]),
                    "W", now, MeasurementQuality.VALID));

            // ── Energy ───────────────────────────────────────────────────────
            int[] energyRegs = readHolding(con, REG_TOTAL_ACT_ENERGY, FLOAT64_REGISTERS);
            consumer.accept(new MachineEnergyMeasurement(
                    sourceId, deviceId,
                    MeasurementType.CUMULATIVE_ENERGY,
                    decodeFloat64(energyRegs[0], energyRegs[1], energyRegs[2], energyRegs[3]),
                    "Wh", now, MeasurementQuality.VALID));

        } catch (IOException | ModbusException e) {
            // Connect and host-resolution failures arrive as IOException and register-read
            // failures as ModbusException; runtime exceptions bypass this block, reach
            // scheduledPoll and emit nothing.
            connected = false;
            LOG.warn("[{}] Modbus poll failed: {}", deviceId, e.getMessage());
            emitUnavailable();
            notifyError(e);
        } finally {
            if (null != con) con.close();
        }
    }

    // ─── Low-level I/O ───────────────────────────────────────────────────────

    private TCPMasterConnection openConnection() throws IOException {
        // The host name is resolved on every call; UnknownHostException is an IOException and
        // propagates unwrapped, while any connect failure is wrapped with host and port.
        TCPMasterConnection con = new TCPMasterConnection(InetAddress.getByName(host));
        con.setPort(port);
        try {
            con.connect();
        } catch (Exception e) {
            throw new IOException("Cannot connect to " + host + ":" + port, e);
        }
        return con;
    }

    /**
     * Sends one read-holding-registers request to unitId starting at ref and copies count register
     * values into a new array, index 0 holding the register at ref.
     */
    private int[] readHolding(TCPMasterConnection con, int ref, int count) throws ModbusException {
        ModbusTCPTransaction trans = new ModbusTCPTransaction(con);
        ReadMultipleRegistersRequest req = new ReadMultipleRegistersRequest(ref, count);
        req.setUnitID(unitId);
        trans.setRequest(req);
        trans.execute();
        ReadMultipleRegistersResponse res =
                (ReadMultipleRegistersResponse) trans.getResponse();
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = res.getRegisterValue(i);
        }
        return values;
    }

    // ─── UNAVAILABLE propagation ─────────────────────────────────────────────

    private void emitUnavailable() {
        // Both placeholder readings carry value 0.0 and the same timestamp, so only the
        // UNAVAILABLE quality marks them as missing data.
        Instant now = Instant.now();
        consumer.accept(new MachineEnergyMeasurement(
                sourceId, deviceId, MeasurementType.CURRENT_POWER,
                0.0, "W", now, MeasurementQuality.UNAVAILABLE));
        consumer.accept(new MachineEnergyMeasurement(
                sourceId, deviceId, MeasurementType.CUMULATIVE_ENERGY,
                0.0, "Wh", now, MeasurementQuality.UNAVAILABLE));
    }

    /**
     * The error consumer is optional; with null, failures are only logged.
     */
    private void notifyError(Throwable e) {
        if (null != errorConsumer) errorConsumer.accept(e);
    }

    // ─── Register decoding ───────────────────────────────────────────────────

    /**
     * Decodes a 32-bit IEEE 754 float from two 16-bit registers (HIGH register first).
     */
    public static float decodeFloat32(int reg0, int reg1) {
        // Example: registers 0x3F80 and 0x0000 give bits 0x3F800000, which decodes to 1.0f.
        int bits = ((reg0 & REGISTER_MASK) << REGISTER_BITS) | (reg1 & REGISTER_MASK);
        return Float.intBitsToFloat(bits);
    }

    /**
     * Decodes a 64-bit IEEE 754 double from four 16-bit registers (HIGH register first).
     */
    public static double decodeFloat64(int reg0, int reg1, int reg2, int reg3) {
        long bits = 0L;
        // Each step shifts the accumulated bits left by 16 and adds the next register, so reg0
        // ends in the top 16 bits; registers 0x3FF0, 0, 0, 0 give 0x3FF0000000000000, which is
        // 1.0.
        for (int reg : new int[]{reg0, reg1, reg2, reg3}) {
            bits = (bits << REGISTER_BITS) | (reg & REGISTER_MASK);
        }
        return Double.longBitsToDouble(bits);
    }
}
