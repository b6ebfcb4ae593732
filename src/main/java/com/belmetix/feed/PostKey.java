/*
 * Identifies a post by a pair of ints, used as a value key. equals and hashCode both read major
 * and minor, toIntArray returns them in major-then-minor order, and toString and formatLabel turn
 * them into text. RssPost.getIdentifier builds one from feedId and guid.
 */
package com.belmetix.feed;

/**
 * A value pair compared by major and minor. formatLabel leaves out a major of 1 or less.
 */
class PostKey {

    /**
     * Not final, so a key must not change while it sits in a hashed collection, or it would be
     * stored under its old hash.
     */
    int major;
    int minor;

    PostKey(int major, int minor)
    {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // PostKey.
        if (obj == null || obj.getClass() != this.getClass()) return false;
        PostKey si = (PostKey)obj;
        return major == si.major && minor == si.minor;
    }

    int[] toIntArray()
    {
        return new int[]{major, minor};
    }

    String formatLabel()
    {
        String s = "";
        // (1, 3) gives "3" and (2, 3) gives "2-3". A major of 0 or below is dropped too, while
        // toString always shows it.
        if (major > 1) s += Integer.toString(major) + "-";
        s += Integer.toString(minor);
        return s;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: (2, 5) hashes to 50002. Distinct pairs can still share a hash.
        return minor * 10000 + major;
    }

    @Override
    public String toString() {
        return Integer.toString(major) + "-" + Integer.toString(minor);
    }
}
