package com.mivenia.xspeed.utils;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An inclusive range of IPv4 or IPv6 addresses, [from, to], held as unsigned numbers. A range made
 * from an address and a prefix covers that address's whole CIDR block. Ranges made by IPRangeSet
 * when it merges or cuts need not be a single block.
 */
public class IPRange {
    private final BigInteger mFrom;
    private final BigInteger mTo;
    /* 4 for IPv4, 16 for IPv6 */
    private final int mBytes;
    private final InetAddress mAddress;
    private final int mPrefix;

    /**
     * The address must be a numeric IPv4 or IPv6 literal; names are never looked up. getFrom()
     * returns the address as given, so an interface address keeps its host part, while the range
     * itself is the block the prefix names. A prefix outside 0..32 (IPv4) or 0..128 (IPv6) throws
     * IllegalArgumentException.
     */
    public IPRange(String address, int prefix) throws UnknownHostException {
        byte[] bytes = parse(address);
        int bits = bytes.length * 8;
        if (prefix < 0 || prefix > bits) {
            throw new IllegalArgumentException("Bad prefix length " + prefix + " for " + address);
        }
        BigInteger value = new BigInteger(1, bytes);
        BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
        mBytes = bytes.length;
        mFrom = value.andNot(hostMask);
        mTo = mFrom.or(hostMask);
        mAddress = toAddress(value, mBytes);
        mPrefix = prefix;
    }

    /**
     * A range of one family from from to to (from <= to). Its prefix is that of the smallest CIDR
     * block holding it, which is exact when the range is one block.
     */
    IPRange(BigInteger from, BigInteger to, int bytes) {
        mFrom = from;
        mTo = to;
        mBytes = bytes;
        mAddress = toAddress(from, bytes);
        mPrefix = bytes * 8 - from.xor(to).bitLength();
    }

    public InetAddress getFrom() {
        return mAddress;
    }

    public int getPrefix() {
        return mPrefix;
    }

    BigInteger from() {
        return mFrom;
    }

    BigInteger to() {
        return mTo;
    }

    int bytes() {
        return mBytes;
    }

    private static InetAddress toAddress(BigInteger value, int bytes) {
        byte[] raw = value.toByteArray();
        byte[] addr = new byte[bytes];
        // toByteArray may carry a leading sign byte or be shorter than the address.
        int n = Math.min(raw.length, bytes);
        System.arraycopy(raw, raw.length - n, addr, bytes - n, n);
        try {
            if (bytes == 16) {
                // Inet6Address keeps IPv4-mapped addresses IPv6, unlike InetAddress.getByAddress.
                return Inet6Address.getByAddress(null, addr, -1);
            }
            return InetAddress.getByAddress(addr);
        } catch (UnknownHostException e) {
            // only thrown for a wrong length, which cannot happen here
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses a dotted quad (exactly four decimal parts, 0-255) or an IPv6 literal (eight hex groups,
     * "::" for a run of zero groups, optionally ending in a dotted quad).
     */
    private static byte[] parse(String address) throws UnknownHostException {
        if (address == null) {
            throw new UnknownHostException("null address");
        }
        byte[] bytes = address.indexOf(':') < 0 ? parseIPv4(address) : parseIPv6(address);
        if (bytes == null) {
            throw new UnknownHostException("Not a numeric IP address: " + address);
        }
        return bytes;
    }

    private static byte[] parseIPv4(String s) {
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (parts[i].length() == 0 || parts[i].length() > 3) {
                return null;
            }
            int v = 0;
            for (char c : parts[i].toCharArray()) {
                if (c < '0' || c > '9') {
                    return null;
                }
                v = v * 10 + (c - '0');
            }
            if (v > 255) {
                return null;
            }
            bytes[i] = (byte) v;
        }
        return bytes;
    }

    private static byte[] parseIPv6(String s) {
        int gap = s.indexOf("::");
        if (gap >= 0 && s.indexOf("::", gap + 1) >= 0) {
            return null;
        }
        String head = gap >= 0 ? s.substring(0, gap) : s;
        String tail = gap >= 0 ? s.substring(gap + 2) : "";
        byte[] headBytes = parseGroups(head, gap < 0);
        byte[] tailBytes = parseGroups(tail, true);
        if (headBytes == null || tailBytes == null) {
            return null;
        }
        int total = headBytes.length + tailBytes.length;
        if (gap < 0 ? total != 16 : total > 14) {
            return null;
        }
        byte[] bytes = new byte[16];
        System.arraycopy(headBytes, 0, bytes, 0, headBytes.length);
        System.arraycopy(tailBytes, 0, bytes, 16 - tailBytes.length, tailBytes.length);
        return bytes;
    }

    /* Colon-separated hex groups; the last group may be a dotted quad if v4Allowed. */
    private static byte[] parseGroups(String s, boolean v4Allowed) {
        if (s.length() == 0) {
            return new byte[0];
        }
        String[] groups = s.split(":", -1);
        byte[] bytes = new byte[groups.length * 2 + 2];
        int len = 0;
        for (int i = 0; i < groups.length; i++) {
            String g = groups[i];
            if (i == groups.length - 1 && v4Allowed && g.indexOf('.') >= 0) {
                byte[] v4 = parseIPv4(g);
                if (v4 == null) {
                    return null;
                }
                System.arraycopy(v4, 0, bytes, len, 4);
                len += 4;
                continue;
            }
            if (g.length() == 0 || g.length() > 4) {
                return null;
            }
            int v = 0;
            for (char c : g.toCharArray()) {
                int d = c < 128 ? Character.digit(c, 16) : -1;
                if (d < 0) {
                    return null;
                }
                v = v * 16 + d;
            }
            bytes[len++] = (byte) (v >> 8);
            bytes[len++] = (byte) v;
        }
        byte[] out = new byte[len];
        System.arraycopy(bytes, 0, out, 0, len);
        return out;
    }
}
