/*
 * Stand-in for the VPN engine's Android utility class org.strongswan.android.utils.Utils (not
 * served): parses a numeric IPv4 or IPv6 literal into an InetAddress of the literal's family,
 * never by a name lookup.
 */
package org.strongswan.android.utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class Utils {
    private Utils() {
    }

    /** Anything other than a numeric IPv4 or IPv6 literal throws UnknownHostException. */
    public static InetAddress parseInetAddress(String address) throws UnknownHostException {
        byte[] bytes = null;
        if (address != null) {
            bytes = address.indexOf(':') >= 0 ? parseIPv6(address) : parseIPv4(address);
        }
        if (bytes == null) {
            throw new UnknownHostException("not a numeric IP address: " + address);
        }
        // An IPv6 literal stays IPv6, IPv4-mapped ones too (InetAddress.getByAddress would not).
        return bytes.length == 16 ? Inet6Address.getByAddress(null, bytes, -1) : InetAddress.getByAddress(bytes);
    }

    /** Four dotted decimals, each 0-255, or null. */
    private static byte[] parseIPv4(String address) {
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255) {
                return null;
            }
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    /** Eight hex groups, at most one "::" for a run of zero groups, an IPv4 tail allowed; or null. */
    private static byte[] parseIPv6(String address) {
        if (address.indexOf('.') >= 0) {
            int last = address.lastIndexOf(':');
            byte[] tail = parseIPv4(address.substring(last + 1));
            if (tail == null) {
                return null;
            }
            address = address.substring(0, last + 1)
                    + Integer.toHexString((tail[0] & 0xff) << 8 | (tail[1] & 0xff)) + ":"
                    + Integer.toHexString((tail[2] & 0xff) << 8 | (tail[3] & 0xff));
        }
        int gap = address.indexOf("::");
        if (gap >= 0 && address.indexOf("::", gap + 1) >= 0) {
            return null;
        }
        List<String> groups = groups(gap < 0 ? address : address.substring(0, gap));
        List<String> after = groups(gap < 0 ? "" : address.substring(gap + 2));
        if (groups == null || after == null) {
            return null;
        }
        int missing = 8 - groups.size() - after.size();
        if (gap < 0 ? missing != 0 : missing < 1) {
            return null;
        }
        for (int i = 0; i < missing; i++) {
            groups.add("0");
        }
        groups.addAll(after);
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            int value = Integer.parseInt(groups.get(i), 16);
            bytes[2 * i] = (byte) (value >> 8);
            bytes[2 * i + 1] = (byte) value;
        }
        return bytes;
    }

    /** The ':'-separated groups of 1-4 hex digits in part ("" has none), or null. */
    private static List<String> groups(String part) {
        List<String> groups = new ArrayList<>();
        if (part.isEmpty()) {
            return groups;
        }
        for (String group : part.split(":", -1)) {
            if (!group.matches("[0-9a-fA-F]{1,4}")) {
                return null;
            }
            groups.add(group);
        }
        return groups;
    }
}
