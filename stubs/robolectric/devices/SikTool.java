// Part of the stand-in for the Bluetooth devices (see Devices): one SIK tool. In measuring mode
// it advertises its readings as "FP" manufacturer data; in update mode it advertises its name and
// takes a link for a firmware update or for data logging.
package devices;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The advert: "FP", product code, serial (4 bytes: 8 hex digits; a combustion analyser's
 * "AABBCCCC" as two decimal bytes and a 16-bit number), then for all but the SMAN a flag byte
 * (high four bits return/supply, or auto power off for a clamp meter; low four bits battery / 25;
 * a combustion analyser has battery / 25 high and its data set 1-3 low) and, but for the
 * combustion analyser, the calibration date (8 hex digits), then the body of the tool's layout.
 */
public final class SikTool implements Link.Peripheral {

    private static final String SMAN = "slp:le16:0:10 llp:le16:2:10 slt:le16:4:10 llt:le16:6:10 barometer:u8:8:10"
            + " microns:le24:9 leakRate:le16:12 oddb:le16:14:10 idwb:le16:16:10 battery:hi:18:0.04 apo:lo:18"
            + " refrigerant:u8:19 firmwareVersion:u8:20:100";
    private static final String PIPECLAMP = "temp:le16:0:10 apo:u8:2 firmwareVersion:le16:3:1000";
    private static final String PRESSURE = "pressure:le16:0:10 barometer:le16:2:10 compensatedPsia:le16:4:10"
            + " compensatedPsig:le16:6:10 apo:hi:8 repeaterLevel:lo:8 firmwareVersion:le16:9:1000";
    private static final String PSYCHROMETER = "db:le16:0:10 wb:le16:2:10 humidity:le16:4:10 dp:le16:6:10"
            + " enthalpy:le16:8:10 apo:u8:10 firmwareVersion:le16:11:1000";
    private static final String VACUUM = "microns:le24:0 leakRate:le16:3 apo:hi:5 repeaterLevel:lo:5"
            + " firmwareVersion:le16:6:1000";
    private static final String SCALE = "weight:le24:0 firmwareVersion:le16:3:1000";
    private static final String MANOMETER = "pressure:le24:0:1000 apo:hi:3 repeaterLevel:lo:3 firmwareVersion:le16:4:100";
    private static final String CLAMPMETER = "aData:le16:0:10 aDecimalPlaces:u8:2 aParameterCode:u8:3 aUnit:u8:4"
            + " dataStatus:u8:5 bData:le16:6:10 bDecimalPlaces:u8:8 bParameterCode:u8:9 bUnit:u8:10"
            + " firmwareVersion:le16:14:1000";
    /** The combustion analyser's three data sets, sent in turn; "@" is 1000 for BK, else 100. */
    private static final String[] FLAMEWALKER = {
            "stackTemp:be16:0:10 oxygen:be16:2:10 co:be16:4 coAir:be16:6 ea:be16:8:10 co2:be16:10:10"
                    + " efficiency:be16:12:10 dp:be16:14:10 qA:be16:16:10 combustionDataMark:u8:18 pump:u8:19",
            "dd:be16:0:@ df:be16:2:@ dof:be16:4:@ draft:be16:6:@ pP1s:be16:8:100 pP2s:be16:10:100 pP1:be16:12:100"
                    + " pP2:be16:14:100 fpInput:u8:16:10 fpOutput:u8:17:10 fpOutput2:u8:18:10 draftTestMark:u8:19",
            "equipmentType:u8:0 fuelType:u8:1 o2ref:u8:2:10 saved_equipmentType:u8:3 saved_fuelType:u8:4"
                    + " saved_o2ref:u8:5:10 paTemp:be16:6:10 paTempS:be16:8:10 smoke:u8:10 ambientCO:u8:11"
                    + " ambientCOs:u8:12 testPerforming:u8:13 customFuelCO2MaxA:u8:14 customFuelCO2MaxB:u8:15"
                    + " customFuelCO2MaxC:u8:16 efficiencyCalc:u8:17"
    };

    public final String type;
    public final String serial;
    final JSONObject values;
    private final JSONObject tool;
    private final JSONObject log;

    /** True while the tool advertises in update mode (set from the file's "mode": "update"). */
    public boolean updateMode;

    /** The firmware received by the last update: the file's size, bytes 16 on (the app skips 0-15). */
    public byte[] firmware;

    /** The last data-logging setup frame received. */
    public byte[] setup;

    private int dataSet = 0;
    private int firmwareAt;
    private boolean restarts;

    SikTool(JSONObject tool) {
        this.tool = tool;
        this.type = tool.optString("type");
        this.serial = tool.optString("serial");
        JSONObject given = tool.optJSONObject("values");
        this.values = given != null ? given : new JSONObject();
        JSONObject givenLog = tool.optJSONObject("log");
        this.log = givenLog != null ? givenLog : new JSONObject();
        this.updateMode = "update".equals(tool.optString("mode"));
    }

    private boolean isFlamewalker() {
        return type.equals("BK") || type.equals("BI");
    }

    private String layout() {
        switch (type) {
            case "BR": case "BT": case "BQ": case "BS": case "CO": case "CP":
                return SMAN;
            case "BF":
                return PIPECLAMP;
            case "BG":
                return PRESSURE;
            case "BH":
                return PSYCHROMETER;
            case "BV": case "BU":
                return VACUUM;
            case "BO": case "CK": case "CL":
                return SCALE;
            case "BX":
                return MANOMETER;
            case "CA": case "CB":
                return CLAMPMETER;
            case "BK": case "BI":
                dataSet = dataSet % 3 + 1;
                return FLAMEWALKER[dataSet - 1].replace(":@", type.equals("BK") ? ":1000" : ":100");
            default:
                return "";
        }
    }

    /** The manufacturer data of the next advert, "FP" first. */
    byte[] packet() {
        String layout = layout();
        boolean isSman = layout.equals(SMAN);
        int header = isSman ? 8 : isFlamewalker() ? 9 : 13;
        int size = layout.isEmpty() ? 0 : Arrays.stream(layout.split(" "))
                .mapToInt(field -> Integer.parseInt(field.split(":")[2]) + sizeOf(field.split(":")[1]))
                .max().getAsInt();
        byte[] packet = new byte[header + size];
        packet[0] = 'F';
        packet[1] = 'P';
        packet[2] = (byte) type.charAt(0);
        packet[3] = (byte) type.charAt(1);
        if (isFlamewalker()) {
            packet[4] = (byte) Integer.parseInt(serial.substring(0, 2));
            packet[5] = (byte) Integer.parseInt(serial.substring(2, 4));
            int number = Integer.parseInt(serial.substring(4));
            packet[6] = (byte) (number >> 8);
            packet[7] = (byte) number;
        } else {
            System.arraycopy(Fields.hex(serial, 4), 0, packet, 4, 4);
        }
        int battery = tool.optInt("battery", 100) / 25;
        if (isFlamewalker()) {
            packet[8] = (byte) (battery << 4 | dataSet);
        } else if (!isSman) {
            boolean high = type.equals("CA") || type.equals("CB") ? values.optBoolean("apo") : tool.optBoolean("returnSupply");
            packet[8] = (byte) ((high ? 1 : 0) << 4 | battery);
            System.arraycopy(Fields.hex(tool.optString("calibrationDate", "20240101"), 4), 0, packet, 9, 4);
        }
        JSONObject body = values;
        if (isSman) {
            body = copyWith(values, "battery", tool.optInt("battery", 100));
        }
        if (!layout.isEmpty()) {
            Fields.put(packet, header, layout, body);
        }
        return packet;
    }

    private static int sizeOf(String kind) {
        return kind.equals("le16") || kind.equals("be16") ? 2 : kind.equals("le24") ? 3 : 1;
    }

    private static JSONObject copyWith(JSONObject values, String key, Object value) {
        try {
            return new JSONObject(values.toString()).put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name the tool advertises in update mode: "BLE", serial, "BL", product code. */
    String updateName() {
        return "BLE" + serial + "BL" + type;
    }

    int rssi() {
        return tool.optInt("rssi", -60);
    }

    /**
     * A firmware update: product code '>' 06 'E' 89 0D 0A; sync pack A4; the first frame A0 with
     * the file size at 12-15 (low byte first) and file bytes 16-63; then frames of 56 bytes at
     * 8-63; the end AB .. E9, after which the tool goes back to measuring. Data logging: the setup
     * 26 00 (checked against its sum at 18-19); 24 08 a2 a1 a0 00 cs cs reads address 0 (the
     * log's header), 1 (the product code) and 2 on (the readings); 25 06 42 4B ends it.
     */
    @Override
    public byte[][] answer(byte[] request) {
        int first = request[0] & 0xFF;
        if (first == '>') {
            return frames(new byte[] {'<', 9, 'E', (byte) 0x89, 0, (byte) type.charAt(0), (byte) type.charAt(1), 13, 10});
        } else if (first == 0xA4) {
            return frames(new byte[] {(byte) 0xA6, 0, 0x45, 0x41, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        } else if (first == 0xA0 && request.length == 64) {
            int size = (request[12] & 0xFF) | (request[13] & 0xFF) << 8 | (request[14] & 0xFF) << 16 | (request[15] & 0xFF) << 24;
            firmware = new byte[size];
            firmwareAt = 16;
            receive(request, 16);
        } else if (first == 0xAB) {
            updateMode = false;
            restarts = true;
        } else if (first == 0 && request.length == 64) {
            receive(request, 8);
        } else if (first == 0x26 && request.length == 20) {
            int sum = Fields.sum(request, 0, 18);
            if (((request[18] & 0xFF) << 8 | (request[19] & 0xFF)) != sum) {
                return frames();
            }
            setup = request.clone();
            restarts = true;
            byte[] answer = Arrays.copyOf(request, 20);
            answer[19] = (byte) sum;
            return frames(answer);
        } else if (first == 0x24 && request.length == 8) {
            return frames(logFrame((request[2] & 0xFF) << 16 | (request[3] & 0xFF) << 8 | (request[4] & 0xFF)));
        } else {
            return frames();
        }
        return frames(new byte[] {(byte) 0xA1, 0, request[4], request[5], request[6], request[7]});
    }

    /** After the end of an update, or a setup, the tool restarts and the link ends. */
    @Override
    public boolean hangsUp() {
        boolean hangUp = restarts;
        restarts = false;
        return hangUp;
    }

    private void receive(byte[] frame, int from) {
        for (int i = from; i < 64 && firmware != null && firmwareAt < firmware.length; i++) {
            firmware[firmwareAt++] = frame[i];
        }
    }

    private static byte[][] frames(byte[]... frames) {
        return frames;
    }

    /**
     * The readings the log holds: BF temperatures, BG pressures (with "barometer"), BH rows of
     * dry bulb, humidity, wet bulb, dew point and enthalpy. Address 0 is the header (start
     * yyMMddHHmmss at 2-7, interval minutes at 8, interval seconds at 9-10 and duration minutes at
     * 11-12, as the setup gave them, count of values at 14-17: for BG the barometer counts as one),
     * 1 the serial, product code and red/blue indicator, 2 on the readings at 3-18, 8 to a frame
     * (BH: one row; BG: the first frame has the barometer at 5-6). Byte 19 is the sum's low byte.
     */
    private byte[] logFrame(int address) {
        byte[] frame = new byte[20];
        frame[0] = 0x25;
        frame[1] = 20;
        JSONArray readings = log.optJSONArray("readings");
        int count = readings != null ? readings.length() : 0;
        if (address == 0) {
            String start = log.optString("start", "240101080000");
            int interval = log.optInt("interval", 1);
            int duration = log.optInt("duration", count * interval);
            if (setup != null) {
                start = String.format("%02X%02X%02X%02X%02X%02X", setup[8], setup[9], setup[10], setup[11], setup[12], setup[13]);
                interval = ((setup[14] & 0xFF) << 8 | (setup[15] & 0xFF)) / 60;
                duration = (setup[16] & 0xFF) << 8 | (setup[17] & 0xFF);
            }
            System.arraycopy(Fields.hex(start, 6), 0, frame, 2, 6);
            frame[8] = (byte) interval;
            frame[9] = (byte) (interval * 60 >> 8);
            frame[10] = (byte) (interval * 60);
            frame[11] = (byte) (duration >> 8);
            frame[12] = (byte) duration;
            int length = type.equals("BH") ? 5 * count : type.equals("BG") ? count + 1 : count;
            frame[14] = (byte) (length >> 24);
            frame[15] = (byte) (length >> 16);
            frame[16] = (byte) (length >> 8);
            frame[17] = (byte) length;
        } else if (address == 1) {
            System.arraycopy(Fields.hex(serial, 4), 0, frame, 2, 4);
            frame[8] = (byte) type.charAt(0);
            frame[9] = (byte) type.charAt(1);
            frame[10] = (byte) log.optInt("indicator", 0);
        } else {
            frame[2] = (byte) address;
            StringBuilder layout = new StringBuilder();
            JSONObject row = new JSONObject();
            int from = type.equals("BG") && address > 2 ? 7 + 8 * (address - 3) : 8 * (address - 2);
            try {
                if (type.equals("BH")) {
                    JSONArray reading = readings != null ? readings.optJSONArray(address - 2) : null;
                    String[] names = {"db", "humidity", "wb", "dp", "enthalpy"};
                    for (int i = 0; reading != null && i < names.length; i++) {
                        row.put(names[i], reading.optDouble(i));
                        layout.append(names[i]).append(":le16:").append(2 * i).append(names[i].equals("enthalpy") ? ":100 " : ":10 ");
                    }
                } else {
                    int offset = 0;
                    if (type.equals("BG") && address == 2) {
                        row.put("barometer", log.optDouble("barometer", 0));
                        layout.append("barometer:le16:2:100 ");
                    }
                    for (int i = from; readings != null && i < count && offset < 16; i++, offset += 2) {
                        if (type.equals("BG") && address == 2 && offset == 2) {
                            offset = 4;
                        }
                        row.put("r" + i, readings.optDouble(i));
                        layout.append("r").append(i).append(":le16:").append(offset).append(":10 ");
                    }
                }
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            if (layout.length() > 0) {
                Fields.put(frame, 3, layout.toString().trim(), row);
            }
        }
        frame[19] = (byte) Fields.sum(frame, 0, 19);
        return frame;
    }
}
