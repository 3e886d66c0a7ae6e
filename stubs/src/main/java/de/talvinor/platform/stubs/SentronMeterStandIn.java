/*
 * Stand-in for a SENTRON PAC power meter, which these machines do not have. It is a Modbus TCP
 * slave on 127.0.0.1, built on jamod's own slave classes, serving as unit id 1 only the holding
 * registers that SentronModbusIngestor reads: 65-66 total active power in W as an IEEE 754
 * float32 and 801-804 total active energy import in Wh as a float64, each high word first.
 */
package de.talvinor.platform.stubs;

import java.net.InetAddress;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

public final class SentronMeterStandIn {

    private static final int REG_TOTAL_ACT_POWER  = 65;
    private static final int REG_TOTAL_ACT_ENERGY = 801;
    private static final int UNIT_ID = 1;

    private SentronMeterStandIn() {
    }

    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("Usage: java SentronMeterStandIn <port> <power-W> <energy-Wh>");
            System.exit(1);
        }
        start(Integer.parseInt(args[0]), Float.parseFloat(args[1]), Double.parseDouble(args[2]));
        System.out.printf("SENTRON stand-in on 127.0.0.1:%s serving %s W and %s Wh%n", args[0], args[1], args[2]);
    }

    /**
     * Serves the given values on the given port until the returned listener is stopped.
     */
    public static ModbusTCPListener start(int port, float power, double energy) {
        int[] words = new int[REG_TOTAL_ACT_ENERGY + 4];
        int powerBits = Float.floatToIntBits(power);
        words[REG_TOTAL_ACT_POWER] = powerBits >>> 16;
        words[REG_TOTAL_ACT_POWER + 1] = powerBits & 0xFFFF;
        long energyBits = Double.doubleToLongBits(energy);
        for (int i = 0; i < 4; i++) {
            words[REG_TOTAL_ACT_ENERGY + i] = (int) (energyBits >>> (48 - 16 * i)) & 0xFFFF;
        }

        SimpleProcessImage image = new SimpleProcessImage();
        for (int word : words) {
            image.addRegister(new SimpleRegister(word));
        }
        ModbusCoupler coupler = ModbusCoupler.getReference();
        coupler.setProcessImage(image);
        coupler.setMaster(false);
        coupler.setUnitID(UNIT_ID);

        ModbusTCPListener listener = new ModbusTCPListener(3, InetAddress.getLoopbackAddress());
        listener.setPort(port);
        listener.start();
        return listener;
    }
}
