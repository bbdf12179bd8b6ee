/*
 * Caches one file per entry in a single directory. Each file name starts with the creation time in
 * milliseconds, followed by the WAVE separator and a key built from the entry's op, version and
 * condition. put replaces any file with the same key, then evicts the least recently touched files
 * until both the file count and the total byte size are within the limits. getEntry finds the file
 * by key suffix and treats it as missing when it is older than the ttl; otherwise it refreshes the
 * file's modification time, so eviction favours recently read entries. The public methods are
 * synchronized on the instance.
 */
package unnamed;

import android.text.TextUtils;

import com.teltavo.ILASCache;
import com.teltavo.utils.FileHandles;
import com.teltavo.utils.FileHandles.FileHandle;
import com.teltavo.utils.FileUtils;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Md5;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DiskCache implements ILASCache {

    /**
     * Raw directory used for listing and building file paths, while creating and clearing the
     * directory go through the synchronized handle.
     */
    private final File directory;
    private final int maxSize;
    private FileHandle handle;
    /**
     * Static, so every instance draws from the same suffix sequence.
     */
    private static int counter = 0;

    private final int maxCount;

    public DiskCache(FileHandle directory, int maxSize, int maxCount) {
        if (directory == null) {
            throw new NullPointerException("Cache Directory cannot be null.");
        }
        this.directory = directory.getFile();
        this.maxSize = maxSize;
        this.maxCount = maxCount;
        this.handle = FileHandles.synchronizedHandle(directory);
        this.handle.mkDirs();
    }

    public synchronized void clear() {
        this.handle.deleteDirectory();
    }

    /**
     * Does nothing when no file matches the key.
     */
    public synchronized void remove(Entry entry) {
        String key = buildKey(entry);
        File file = findFile(key);
        if (file == null || !file.exists()) {
            return;
        }
        file.delete();
    }

    /**
     * The new file name uses entry.mCreateTime, or the current time if that is 0, so a reused
     * entry keeps its original creation time and ttl age. Empty data still creates an empty file,
     * so the key can be found later.
     */
    public synchronized File put(Entry entry) {
        String key = buildKey(entry);
        File file = findFile(key);
        if (file != null && file.exists()) {
            file.delete();
        }
        file = buildFile(key, entry);
        FileHandle handle = FileHandles.absolute(file);
        if (!TextUtils.isEmpty(entry.mData)) {
            handle.writeString(entry.mData);
        } else {
            handle.createNewFile();
        }
        trimToLimits();
        return file;
    }

    public synchronized void deleteFiles(List<File> files) {
        FileUtils.deleteFiles(files);
    }

    public synchronized void deleteRecursively(File file) {
        FileUtils.recursiveDelete(file);
    }

    /**
     * Returns at most fileCount files in listFiles order, or null rather than an empty list when
     * the directory is empty or cannot be listed.
     */
    public synchronized List<File> getFiles(int fileCount) {
        File[] array = getDirectory().listFiles();
        List<File> files = new ArrayList<File>();
        if (array != null && array.length > 0) {
            int count = array.length < fileCount? array.length: fileCount;
            files.addAll(Arrays.asList(array).subList(0, count));
            return files;
        }
        return null;
    }

    /**
     * The entry itself is always returned: a miss or a stale file is signalled by setting mData to
     * null. Example: now 10000 and ttl 3000 give a cutoff of 7000, so a file created at 6000 is
     * stale and one created at 8000 is read. A stale file stays on disk.
     */
    public synchronized Entry getEntry(Entry entry, long ttl) {
        String key = buildKey(entry);
        File file = findFile(key);
        if (file == null) {
            entry.mData = null;
            return entry;
        }
        Date now = new Date();
        long createdAt = now.getTime() - ttl;

        if (parseCreateTime(file) < createdAt) {
            entry.mData = null;
            return entry;
        }

        // Touching the file means trimToLimits, which evicts the oldest lastModified first, keeps
        // it longer.
        file.setLastModified(now.getTime());

        entry.mData = FileHandles.absolute(file).readString();
        return entry;
    }

    /**
     * Reads the creation time from the name prefix before the first WAVE separator, as written by
     * buildFile.
     */
    private synchronized long parseCreateTime(File file) {
        String name = file.getName();
        return Long.parseLong(name.substring(0, name.indexOf(LASUtils.Separator.WAVE.value())));
    }

    /**
     * Sorts by lastModified ascending, breaking ties by name, and deletes from the oldest until
     * count and size both fit. Example: maxCount 2 with three files deletes only the oldest file,
     * provided the size is also within maxSize.
     */
    private synchronized void trimToLimits() {
        File[] files = getDirectory().listFiles();
        int count = files.length;
        int size = 0;
        for (File file : files) {
            size += file.length();
        }

        if (count <= maxCount && size <= maxSize) {
            return;
        }

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                int result = compareLastModified(o1, o2);
                if (result != 0) {
                    return result;
                }
                return o1.getName().compareTo(o2.getName());
            }

            private int compareLastModified(File file1, File file2) {
                return Long.compare(file1.lastModified(), file2.lastModified());
            }
        });

        for (File file : files) {
            count--;
            size -= file.length();

            FileUtils.recursiveDelete(file);
            if (count <= maxCount && size <= maxSize) {
                break;
            }
        }
    }

    /**
     * With an empty condition the key ends in a fresh counter suffix, so each call yields a new
     * key. Otherwise the condition plus any tag is hashed, so the same condition and tag map to
     * the same file for the same op and version.
     */
    private String buildKey(Entry entry) {
        String key = entry.mCondition;
        if (TextUtils.isEmpty(key)) {
            key = entry.mOp + LASUtils.Separator.WAVE.value() + entry.mVersion
                    + LASUtils.Separator.WAVE.value() + nextSuffix();
        } else {
            if (!TextUtils.isEmpty(entry.mTag)) {
                key += entry.mTag;
            }
            key = entry.mOp + LASUtils.Separator.WAVE.value() + entry.mVersion
                    + LASUtils.Separator.WAVE.value() + Md5.encode(key);
        }
        return key;
    }

    /**
     * Hex form of the counter, left-padded with zeros to eight characters: counter 26 gives
     * 0000001a.
     */
    private synchronized String nextSuffix() {
        String suffix = Integer.toHexString(counter++);
        if (suffix.length() < 8) {
            char[] chars = new char[8 - suffix.length()];
            Arrays.fill(chars, '0');
            suffix = new String(chars) + suffix;
        }
        return suffix;
    }

    private synchronized File buildFile(String key, Entry entry) {
        if (entry.mCreateTime == 0) {
            entry.mCreateTime = new Date().getTime();
        }
        String filename = entry.mCreateTime + LASUtils.Separator.WAVE.value() + key;
        return new File(getDirectory(), filename);
    }

    /**
     * Matches any file whose name ends in the separator plus the key, ignoring the time prefix; if
     * several match, the first one from listFiles is used.
     */
    private synchronized File findFile(String key) {
        final String suffix = LASUtils.Separator.WAVE.value() + key;
        File[] files = getDirectory().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(suffix);
            }
        });
        if (files == null || files.length == 0) {
            return null;
        }
        return files[0];
    }

    private File getDirectory() {
        return directory;
    }
}
