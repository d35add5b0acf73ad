/*
 * Turns an address and prefix into unsigned BigInteger bounds and keeps the address object and
 * prefix for getFrom and getPrefix. Package-private accessors expose the bounds and byte count.
 * The package-private constructor rebuilds an address and prefix from bare bounds through
 * toAddress.
 */
package com.mivenia.xspeed.utils;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.strongswan.android.utils.Utils;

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
        mAddress = Utils.parseInetAddress(address);
        byte[] bytes = mAddress.getAddress();
        int bits = bytes.length * 8;
        if (prefix < 0 || prefix > bits) {
            throw new IllegalArgumentException("Bad prefix length " + prefix + " for " + address);
        }
        BigInteger value = new BigInteger(1, bytes);
        BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
        mBytes = bytes.length;
        mFrom = value.andNot(hostMask);
        mTo = mFrom.or(hostMask);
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
}
