/*
 * Defines the shape of a cached record: an operation name, a version, payload text, an optional
 * condition and tag, and a creation time. createEntry fills the op, version, condition and tag,
 * and leaves mData and mCreateTime for the caller.
 */
package com.teltavo;

public interface ILASCache {
    class Entry {
        public long mCreateTime;
        public String mVersion;
        public String mData;
        public String mOp;
        public String mCondition;
        public String mTag;

        public static Entry createEntry(String op, String version, String condition, String tag) {
            Entry entry = new Entry();
            entry.mOp = op;
            entry.mVersion = version;
            entry.mCondition = condition;
            entry.mTag = tag;
            return entry;
        }

        public static Entry createEntry(String op, String version) {
            return createEntry(op, version, null, null);
        }
    }
}
