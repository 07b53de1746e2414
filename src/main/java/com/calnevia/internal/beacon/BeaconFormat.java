package com.calnevia.internal.beacon;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reads the beacons of one kind out of BLE advertisements. The layout lists, comma separated:
 * m:start-end=hex (bytes that must match), s:start-end=hex (16-bit service UUID, little-endian
 * in the frame), i:start-end (an identifier), p:start-end[:correction] (signed transmit power, plus
 * the correction), d:start-end (an unsigned data field), x (a frame without identity, such as
 * telemetry). Offsets count from the first byte of the manufacturer data, where the company id is
 * bytes 0-1, or of the service data when the layout has an s term.
 */
public class BeaconFormat {

    private static final int SERVICE_DATA = 0x16;
    private static final int MANUFACTURER_DATA = 0xff;

    private String name;
    private int[] matcher;
    private byte[] matcherValue;
    private int[] service;
    private byte[] serviceValue;
    private int[] power;
    private int powerCorrection;
    private final List<int[]> identifiers = new ArrayList<>();
    private final List<int[]> dataFields = new ArrayList<>();

    public void setLayout(String layout) {
        for (String term : layout.split(",")) {
            String[] parts = term.split(":");
            if (parts.length < 2) {
                continue;
            }
            String[] rangeAndValue = parts[1].split("=");
            String[] bounds = rangeAndValue[0].split("-");
            int[] range = {Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1])};
            switch (parts[0]) {
                case "m":
                    matcher = range;
                    matcherValue = hex(rangeAndValue[1]);
                    break;
                case "s":
                    service = range;
                    byte[] uuid = hex(rangeAndValue[1]);
                    serviceValue = new byte[]{uuid[1], uuid[0]};
                    break;
                case "p":
                    power = range;
                    powerCorrection = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                    break;
                case "i":
                    identifiers.add(range);
                    break;
                case "d":
                    dataFields.add(range);
                    break;
                default:
                    break;
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the beacon in the advertisement, or null when none of its data structures has this
     * layout.
     */
    public BeaconResult fromScanData(byte[] scanRecord, int rssi, BluetoothDevice device, String name) {
        int wantedType = service != null ? SERVICE_DATA : MANUFACTURER_DATA;
        // Each structure is a length byte, a type byte and length - 1 bytes of data.
        for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xff) + 1) {
            int end = i + 1 + (scanRecord[i] & 0xff);
            if ((scanRecord[i + 1] & 0xff) != wantedType || end > scanRecord.length) {
                continue;
            }
            byte[] data = Arrays.copyOfRange(scanRecord, i + 2, end);
            if (matches(data, service, serviceValue) && matches(data, matcher, matcherValue) && fits(data)) {
                return read(data, rssi, device, name);
            }
        }
        return null;
    }

    private static boolean matches(byte[] data, int[] range, byte[] value) {
        return range == null || (range[1] < data.length
                && Arrays.equals(Arrays.copyOfRange(data, range[0], range[1] + 1), value));
    }

    private boolean fits(byte[] data) {
        int last = power != null ? power[1] : 0;
        for (int[] range : identifiers) {
            last = Math.max(last, range[1]);
        }
        for (int[] range : dataFields) {
            last = Math.max(last, range[1]);
        }
        return last < data.length;
    }

    private BeaconResult read(byte[] data, int rssi, BluetoothDevice device, String name) {
        List<String> ids = new ArrayList<>();
        for (int[] range : identifiers) {
            ids.add(identifier(Arrays.copyOfRange(data, range[0], range[1] + 1)));
        }
        List<Long> values = new ArrayList<>();
        for (int[] range : dataFields) {
            long value = 0;
            for (int i = range[0]; i <= range[1]; i++) {
                value = (value << 8) | (data[i] & 0xff);
            }
            values.add(value);
        }
        Integer txPower = power == null ? null : data[power[0]] + powerCorrection;
        return new BeaconResult(name, ids, values, txPower, rssi, device.getAddress());
    }

    /**
     * 16 bytes read as a UUID, one or two as an unsigned number, others as 0x-prefixed hex.
     */
    private static String identifier(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        if (bytes.length == 16) {
            return hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-').toString();
        }
        if (bytes.length <= 2) {
            return String.valueOf(Integer.parseInt(hex.toString(), 16));
        }
        return "0x" + hex;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
