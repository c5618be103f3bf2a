// Part of the stand-in for the Bluetooth devices (see Devices): the JL2 dongle and the devices
// synced to its time channels (SMAN4, SDP2, SC).
package devices;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Answers the dongle's commands: a request is 0x24, length, type, code, body; the answer is one
 * frame 0x25, length, type, code, 16 bytes or fewer of body. A command it doesn't know, or a page
 * of a channel with no device, gets no answer.
 */
final class Jl2Dongle implements Link.Peripheral {

    /** The device pages by device kind; page 0 to 4, as the app's SMAN4, SDP2 and SC read them. */
    private static final String[] SMAN4_PAGES = {
            "serial:text:0:12 hardware:text:12:4",
            "firmware:text:0:4 calibrationDate:text:4:8",
            "reference:text:0:8 rssi:u8:8 battery:u8:9:0.04 rti:u8:10 slp:le16:11:20.36021 llp:le16:13:20.36021",
            "slt:le16:0:10 llt:le16:2:10 vacuum:le16:4:10 ash:le16:6:10 asc:le16:8:10 idwbBattery:u8:10"
                    + " idb:le16:11:10 oddbBattery:u8:13 odb:le16:14:10",
            "targetSH:le16:0:10 vsat:le16:2:10 lsat:le16:4:10 leakRate:le16:6:10"
    };
    private static final String[] SDP2_PAGES = {
            SMAN4_PAGES[0],
            SMAN4_PAGES[1],
            "reference:text:0:8 rssi:u8:8 battery:u8:9:0.04 rdb:le16:10:10 rwb:le16:12:10 rrh:le16:14:10",
            "rdp:le16:0:10 rEnthalpy:le16:2:100 sdb:le16:4:10 swb:le16:6:10 srh:le16:8:10 sdp:le16:10:10"
                    + " sEnthalpy:le16:12:100"
    };
    private static final String[] SC_PAGES = {
            "serial:text:0:12 firmware:text:12:4",
            "hardware:text:0:4 calibrationDate:text:4:8",
            "reference:text:0:8 rssi:u8:8 battery:u8:9:0.04 aData:le16:10:10 aDecimalPlaces:u8:12"
                    + " aParameterCode:u8:13 dataStatus:u8:15",
            "bData:le16:0:10 bDecimalPlaces:u8:2 bParameterCode:u8:3"
    };

    private final JSONObject dongle;

    /** Channel id to the device's fields and values, flattened. */
    private final JSONObject[] channels = new JSONObject[12];

    private final String[][] pages = new String[12][];

    Jl2Dongle(JSONObject dongle) throws JSONException {
        this.dongle = dongle;
        sync(dongle.optJSONObject("sman4"), 0, SMAN4_PAGES);
        sync(dongle.optJSONObject("sdp2"), 1, SDP2_PAGES);
        sync(dongle.optJSONObject("sc"), 4, SC_PAGES);
    }

    private void sync(JSONObject device, int defaultChannel, String[] devicePages) throws JSONException {
        if (device == null) {
            return;
        }
        JSONObject fields = new JSONObject(device.toString());
        JSONObject values = device.optJSONObject("values");
        for (Iterator<String> keys = values != null ? values.keys() : null; keys != null && keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, values.get(key));
        }
        if (!fields.has("battery")) {
            fields.put("battery", 100);
        }
        int channel = device.optInt("channel", defaultChannel);
        channels[channel] = fields;
        pages[channel] = devicePages;
    }

    @Override
    public byte[][] answer(byte[] request) {
        if (request.length < 4 || request[0] != 0x24) {
            return new byte[0][];
        }
        int command = (request[2] & 0xFF) << 8 | (request[3] & 0xFF);
        byte[] body = new byte[16];
        int bodyLength = 16;
        switch (command) {
            case 0x1006:
                body[1] = (byte) dongle.optInt("battery", 100);
                bodyLength = 2;
                break;
            case 0x1003:
                Fields.put(body, 0, "boot:text:0:8 main:text:8:8", dongle);
                break;
            case 0x1004:
                Fields.put(body, 0, "serial:text:0:12", dongle);
                bodyLength = 12;
                break;
            case 0x1005:
                Fields.put(body, 0, "calibrationDate:text:0:8 reference:text:8:8", dongle);
                break;
            case 0x200D:
                for (int i = 0; i < 12; i++) {
                    body[3 + i] = (byte) (channels[i] != null ? 1 : 0);
                }
                bodyLength = 15;
                break;
            case 0x200F:
                int channel = (request[4] & 0xFF) - 1;
                int page = request[5] & 0xFF;
                if (channel < 0 || channel >= 12 || channels[channel] == null || page >= pages[channel].length) {
                    return new byte[0][];
                }
                Fields.put(body, 0, pages[channel][page], channels[channel]);
                break;
            default:
                return new byte[0][];
        }
        byte[] frame = new byte[4 + bodyLength];
        frame[0] = 0x25;
        frame[1] = (byte) frame.length;
        frame[2] = request[2];
        frame[3] = request[3];
        System.arraycopy(body, 0, frame, 4, bodyLength);
        return new byte[][] {frame};
    }
}
