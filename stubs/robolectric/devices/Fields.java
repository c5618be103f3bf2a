// Part of the stand-in for the Bluetooth devices (see Devices): writes named values into a
// device's byte frames.
package devices;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A layout is a list of fields "name:kind:offset[:scale]", separated by spaces. The value of name
 * (a number or a boolean, 0 when missing) times scale is rounded and written at offset as kind:
 * u8 one byte; le16 / be16 two bytes, low / high byte first; le24 three bytes, low byte first;
 * hi / lo the high / low four bits of a byte. kind text writes the string value, padded with
 * spaces to scale characters.
 */
final class Fields {

    private Fields() {
    }

    static void put(byte[] out, int base, String layout, JSONObject values) {
        for (String field : layout.split(" ")) {
            String[] part = field.split(":");
            String name = part[0];
            String kind = part[1];
            int at = base + Integer.parseInt(part[2]);
            double scale = part.length > 3 ? Double.parseDouble(part[3]) : 1;
            if (kind.equals("text")) {
                byte[] text = Arrays.copyOf(values.optString(name, "").getBytes(StandardCharsets.US_ASCII), (int) scale);
                for (int i = 0; i < text.length; i++) {
                    out[at + i] = text[i] == 0 ? (byte) ' ' : text[i];
                }
                continue;
            }
            Object value = values.opt(name);
            double number = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : values.optDouble(name, 0);
            long raw = Math.round(number * scale);
            switch (kind) {
                case "u8":
                    out[at] = (byte) raw;
                    break;
                case "le16":
                    out[at] = (byte) raw;
                    out[at + 1] = (byte) (raw >> 8);
                    break;
                case "be16":
                    out[at] = (byte) (raw >> 8);
                    out[at + 1] = (byte) raw;
                    break;
                case "le24":
                    out[at] = (byte) raw;
                    out[at + 1] = (byte) (raw >> 8);
                    out[at + 2] = (byte) (raw >> 16);
                    break;
                case "hi":
                    out[at] |= (byte) ((raw & 0x0F) << 4);
                    break;
                case "lo":
                    out[at] |= (byte) (raw & 0x0F);
                    break;
                default:
                    throw new IllegalArgumentException("Field kind " + kind);
            }
        }
    }

    /** "0A1B" gives {0x0A, 0x1B}. */
    static byte[] hex(String digits, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length && 2 * i + 1 < digits.length(); i++) {
            out[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** The low byte of the sum of bytes from..to-1. */
    static int sum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum;
    }
}
