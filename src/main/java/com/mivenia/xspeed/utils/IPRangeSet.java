/*
 * Keeps a set of addresses as a sorted list of disjoint IPRange values and performs set operations
 * on it. fromString turns text into ranges and passes each one to add. add folds every overlapping
 * or touching range of the same width into the new one, then insert places the result by width and
 * then by start. remove rebuilds the list, keeping ranges it does not touch and the leftover
 * pieces on either side of a cut. subnets walks the same list to turn each range into aligned CIDR
 * blocks, so every method relies on mRanges staying sorted and disjoint.
 */
package com.mivenia.xspeed.utils;

import java.math.BigInteger;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of addresses kept as disjoint ranges, sorted IPv4 first and then by start. Ranges that
 * overlap or touch are merged on add; IPv4 and IPv6 ranges never merge with each other. remove cuts
 * the removed addresses out, which may split a range in two.
 */
public class IPRangeSet implements Iterable<IPRange> {
    /**
     * Invariant: no two entries of the same width overlap or touch, and the entries are ordered by
     * compare; add and remove both keep this.
     */
    private final List<IPRange> mRanges = new ArrayList<IPRange>();

    /**
     * Parses a whitespace-separated list of subnets ("10.0.0.0/8", "fd00::/8"); an entry without
     * "/prefix" is a single address. null or an empty string gives an empty set. An entry that does
     * not parse is skipped, because the callers iterate the result without a null check.
     */
    public static IPRangeSet fromString(String ranges) {
        IPRangeSet set = new IPRangeSet();
        if (ranges == null) {
            return set;
        }
        for (String entry : ranges.trim().split("\\s+")) {
            if (entry.length() == 0) {
                continue;
            }
            int slash = entry.indexOf('/');
            try {
                if (slash < 0) {
                    // An entry containing ':' is treated as IPv6 with prefix 128, otherwise as
                    // IPv4 with prefix 32, so either way it becomes a one-address range.
                    set.add(new IPRange(entry, entry.indexOf(':') < 0 ? 32 : 128));
                } else {
                    String prefix = entry.substring(slash + 1);
                    // parseInt alone would accept a sign
                    if (!prefix.matches("[0-9]{1,3}")) {
                        continue;
                    }
                    set.add(new IPRange(entry.substring(0, slash), Integer.parseInt(prefix)));
                }
            } catch (UnknownHostException | IllegalArgumentException e) {
                // skipped, see above
            }
        }
        return set;
    }

    public void add(IPRange range) {
        BigInteger from = range.from();
        BigInteger to = range.to();
        int bytes = range.bytes();
        Iterator<IPRange> it = mRanges.iterator();
        while (it.hasNext()) {
            IPRange r = it.next();
            // overlapping or adjacent: r.from <= to + 1 and from <= r.to + 1
            if (r.bytes() == bytes && r.from().compareTo(to.add(BigInteger.ONE)) <= 0
                    && from.compareTo(r.to().add(BigInteger.ONE)) <= 0) {
                from = from.min(r.from());
                to = to.max(r.to());
                it.remove();
            }
        }
        // The merged range now overlaps no stored range of its width, which is the precondition
        // insert depends on.
        insert(new IPRange(from, to, bytes));
    }

    public void add(IPRangeSet ranges) {
        // Adding a set to itself changes nothing, and returning early keeps add from changing
        // mRanges while this loop iterates it.
        if (ranges == this) {
            return;
        }
        for (IPRange range : ranges) {
            add(range);
        }
    }

    public void addAll(List<IPRange> ranges) {
        for (IPRange range : ranges) {
            add(range);
        }
    }

    public void remove(IPRangeSet ranges) {
        // Removing a set from itself empties it; without this branch, remove(IPRange) would
        // replace mRanges while the loop iterates the same list.
        if (ranges == this) {
            mRanges.clear();
            return;
        }
        for (IPRange range : ranges) {
            remove(range);
        }
    }

    private void remove(IPRange range) {
        List<IPRange> kept = new ArrayList<IPRange>();
        for (IPRange r : mRanges) {
            if (r.bytes() != range.bytes() || r.to().compareTo(range.from()) < 0
                    || r.from().compareTo(range.to()) > 0) {
                kept.add(r);
                continue;
            }
            if (r.from().compareTo(range.from()) < 0) {
                kept.add(new IPRange(r.from(), range.from().subtract(BigInteger.ONE), r.bytes()));
            }
            if (r.to().compareTo(range.to()) > 0) {
                kept.add(new IPRange(range.to().add(BigInteger.ONE), r.to(), r.bytes()));
            }
        }
        mRanges.clear();
        mRanges.addAll(kept);
    }

    public int size() {
        return mRanges.size();
    }

    @Override
    public Iterator<IPRange> iterator() {
        return mRanges.iterator();
    }

    /**
     * Splits every range into the fewest CIDR blocks that cover it exactly, in address order.
     */
    public Iterable<IPRange> subnets() {
        List<IPRange> subnets = new ArrayList<IPRange>();
        for (IPRange r : mRanges) {
            BigInteger from = r.from();
            while (from.compareTo(r.to()) <= 0) {
                // the largest block aligned at from that does not reach past to
                int size = from.signum() == 0 ? r.bytes() * 8 : from.getLowestSetBit();
                BigInteger span = r.to().subtract(from).add(BigInteger.ONE);
                size = Math.min(size, span.bitLength() - 1);
                BigInteger end = from.add(BigInteger.ONE.shiftLeft(size)).subtract(BigInteger.ONE);
                subnets.add(new IPRange(from, end, r.bytes()));
                from = end.add(BigInteger.ONE);
            }
        }
        return subnets;
    }

    /* keeps mRanges sorted; the new range overlaps none of them */
    private void insert(IPRange range) {
        int i = 0;
        // Linear scan for the first entry that compare does not rank below the new range; the new
        // range goes in front of it.
        while (i < mRanges.size() && compare(mRanges.get(i), range) < 0) {
            i++;
        }
        mRanges.add(i, range);
    }

    private static int compare(IPRange a, IPRange b) {
        if (a.bytes() != b.bytes()) {
            return a.bytes() - b.bytes();
        }
        return a.from().compareTo(b.from());
    }
}
