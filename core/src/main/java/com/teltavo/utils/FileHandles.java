/*
 * Wraps a file location and its storage type in a FileHandle whose reads and writes go through
 * FileUtils streams, with an optional Base64 layer chosen per handle. The static factories pick
 * the type. SDCARD, FILES and CACHE resolve the path against the external storage directory, the
 * app files directory or the app cache directory; ASSETS and ABSOLUTE keep it as given. ASSETS
 * handles are read-only and always report that they exist. ConcurrentFileHandle, made through
 * synchronizedHandle, wraps a handle with a read-write lock: reads share it, writes and deletes
 * hold it alone, and copy, move and rename lock both handles, source first. I/O failures are
 * logged and turned into null, false or a skipped write instead of being thrown.
 */
package com.teltavo.utils;

import android.content.Context;
import android.util.Base64;

import com.teltavo.LASConfig;
import com.teltavo.LASLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public final class FileHandles
{
    private static final String TAG = FileHandles.class.getName();

    private FileHandles() {}

    /**
     * The path is an asset name inside the application's assets and is opened through the
     * AssetManager when read.
     */
    public static FileHandle assets(String path)
    {
        return new FileHandle(path, StorageType.ASSETS);
    }

    /**
     * Throws a RuntimeException at once when FileUtils.getSDCardDir returns null, so callers check
     * FileUtils.isSDCardEnabled first, as DeviceInfo.getDeviceId does.
     */
    public static FileHandle sdcard(String path)
    {
        return new FileHandle(path, StorageType.SDCARD);
    }

    public static FileHandle files(String path)
    {
        return new FileHandle(path, StorageType.FILES);
    }

    public static FileHandle absolute(File file)
    {
        return new FileHandle(file, StorageType.ABSOLUTE);
    }

    /**
     * The child name is resolved against the parent's File. The result is ABSOLUTE whatever the
     * parent's type, and it starts in plain mode instead of taking the parent's Base64 setting.
     */
    public static FileHandle absolute(FileHandle parent, String child)
    {
        return new FileHandle(new File(parent.getFile(), child), StorageType.ABSOLUTE);
    }

    public static FileHandle cache(String path)
    {
        return new FileHandle(path, StorageType.CACHE);
    }

    public enum StorageType
    {
        ASSETS, SDCARD, FILES, ABSOLUTE, CACHE
    }

    /**
     * Returns an existing ConcurrentFileHandle unchanged so wrappers are never nested. Each new
     * wrapper has its own lock, so wrapping the same handle twice gives two locks that do not
     * exclude each other.
     */
    public static FileHandle synchronizedHandle(FileHandle fileHandle)
    {
        if (fileHandle instanceof FileHandles.ConcurrentFileHandle)
        {
            return fileHandle;
        }
        return new ConcurrentFileHandle(fileHandle);
    }

    /**
     * Holds a File and its storage type. The file changes after a successful move or rename, while
     * the type is fixed once construction ends.
     */
    public static class FileHandle
    {
        /**
         * Read once when FileHandle is first initialized; FILES, CACHE and ASSETS handles all use
         * the context that LASConfig returned at that moment.
         */
        private static final Context appContext = LASConfig.getApplicationContext();

        private File file;
        private StorageType type;
        /**
         * -1 marks plain content; any other value is passed as android.util.Base64 flags when
         * encoding on write and decoding on read. -1 works as the marker because Base64.DEFAULT is
         * 0. Data written with one set of flags should be read with the same flags.
         */
        private int base64Type = -1;

        /**
         * Leaves file and type unset for ConcurrentFileHandle, whose constructor fills them from
         * its delegate.
         */
        FileHandle()
        {

        }

        FileHandle(String path, StorageType type)
        {
            this.type = type;
            resetBase64Type();

            if (type == StorageType.SDCARD)
            {
                File sdcardDir = FileUtils.getSDCardDir();
                if (sdcardDir == null)
                {
                    throw new RuntimeException("cannot found any sd card for using");
                }

                this.file = new File(sdcardDir, path);
            }
            else if (type == StorageType.FILES)
            {
                this.file = new File(appContext.getFilesDir(), path);
            }
            else if (type == StorageType.CACHE)
            {
                this.file = new File(appContext.getCacheDir(), path);
            }
            else
            {
                this.file = new File(path);
            }
        }

        FileHandle(File file, StorageType type)
        {
            this.file = file;
            this.type = type;
            resetBase64Type();
        }



        /**
         * Affects only later reads and writes through this handle. copyTo, copyLargeTo and the CSV
         * methods move raw bytes and ignore it.
         */
        public void setBase64Type(int base64Type)
        {
            this.base64Type = base64Type;
        }

        public void resetBase64Type()
        {
            this.base64Type = -1;
        }

        public boolean isFile()
        {
            return file.isFile();
        }

        public boolean isDirectory()
        {
            return file.isDirectory();
        }

        /**
         * ASSETS reports true without checking anything. Reads of a missing asset therefore fail
         * inside getInputStream, log the IOException and return null. Copying or moving onto an
         * ASSETS target is refused as already existing.
         */
        public boolean exist()
        {
            if (type == StorageType.ASSETS)
            {
                return true;
            }

            return file.exists();
        }

        public boolean notExist()
        {
            return !exist();
        }

        public File getFile() {
            return file;
        }

        public File[] listFiles()
        {
            // Null when the file is not a directory or cannot be listed, as File.listFiles
            // specifies.
            return file.listFiles();
        }

        /**
         * Children come back as ABSOLUTE handles in plain Base64 mode, whatever this handle's
         * type; the result is null exactly when listFiles is null.
         */
        public FileHandle[] listHandles()
        {
            File[] files = listFiles();
            if(files != null)
            {
                int size = files.length;
                FileHandle[] handles = new FileHandle[size];

                for (int i = 0; i < size; i++)
                {
                    handles[i] = absolute(files[i]);
                }

                return handles;
            }
            return null;
        }

        public InputStream getInputStream() throws IOException
        {
            switch (type)
            {
                case ASSETS:
                    // AssetManager.open takes names relative to the assets root, so the first
                    // slash of the canonical path is removed; getCanonicalPath also folds "." and
                    // ".." segments.
                    return appContext.getAssets().open(this.file.getCanonicalPath().replaceFirst("/", ""));
                case SDCARD:
                case FILES:
                case ABSOLUTE:
                case CACHE:
                    return new FileInputStream(this.file);
            }

            return null;
        }

        public OutputStream getOutputStream() throws IOException
        {
            return getOutputStream(false);
        }

        /**
         * Every type except ASSETS goes to FileUtils.getOutputStream with the append flag; ASSETS
         * throws a RuntimeException instead of returning null.
         */
        public OutputStream getOutputStream(boolean append) throws IOException
        {
            switch (type)
            {
                case ASSETS:
                    throw new RuntimeException("no permission for writing");
                case SDCARD:
                case FILES:
                case ABSOLUTE:
                case CACHE:
                    return FileUtils.getOutputStream(this.file, append);
            }
            return null;
        }

        public boolean delete()
        {
            // ASSETS throws a RuntimeException here rather than returning false.
            switch (type)
            {
                case ASSETS:
                    throw new RuntimeException("no permission for deleting");
                case SDCARD:
                case FILES:
                case ABSOLUTE:
                case CACHE:
                    return FileUtils.deleteFile(this.file);
            }
            return false;
        }

        public void deleteDirectory()
        {
            FileUtils.recursiveDelete(this.file);
        }

        public void deleteChildren()
        {
            FileUtils.deleteChildren(this.file);
        }

        public void writeString(String string)
        {
            writeString(string, false);
        }

        /**
         * The append flag is passed to getOutputStream. In Base64 mode the text is encoded first
         * and written as a string. An IOException is only logged, and the method returns normally.
         */
        public void writeString(String string, boolean append)
        {
            try
            {
                if (base64Type == -1)
                {
                    FileUtils.writeString(getOutputStream(append), string);
                }
                else
                {
                    // Encodes the platform default charset bytes; readString turns decoded bytes
                    // back into text with the same default charset.
                    String encodeStr = Base64.encodeToString(string.getBytes(), base64Type);
                    FileUtils.writeString(getOutputStream(append), encodeStr);
                }
            }
            catch (IOException e)
            {
                LASLog.e(TAG, e);
            }
        }

        public void writeBytes(byte[] bytes)
        {
            writeBytes(bytes, false);
        }

        /**
         * Same flow as writeString, but Base64 mode writes the encoded bytes directly instead of a
         * string.
         */
        public void writeBytes(byte[] bytes, boolean append)
        {
            try
            {
                if (base64Type == -1)
                {
                    FileUtils.writeBytes(getOutputStream(append), bytes);
                }
                else
                {
                    byte[] encodedBytes = Base64.encode(bytes, base64Type);
                    FileUtils.writeBytes(getOutputStream(append), encodedBytes);
                }
            }
            catch (IOException e)
            {
                LASLog.e(TAG, e);
            }
        }

        public void writeJSONObject(JSONObject object)
        {
            this.writeJSONObject(object, false);
        }

        /**
         * Base64 mode encodes object.toString() and writes it as a string, which readJSONObject
         * reads back through readString.
         */
        public void writeJSONObject(JSONObject object, boolean append)
        {
            try
            {
                if (base64Type == -1)
                {
                    FileUtils.writeJSONObject(getOutputStream(append), object);
                }
                else
                {
                    String encodeStr = Base64.encodeToString(object.toString().getBytes(), base64Type);
                    FileUtils.writeString(getOutputStream(append), encodeStr);
                }
            }
            catch (IOException e)
            {
                LASLog.e(TAG, e);
            }
        }

        /**
         * Returns false when the target exists, instead of letting copyTo throw. The source is
         * deleted only after a complete copy. This handle then points at the target's file but
         * keeps its own storage type and Base64 setting.
         */
        public boolean moveTo(FileHandle target)
        {
            if (target.exist())
            {
                return false;
            }

            boolean success = copyTo(target);
            if (success)
            {
                this.delete();
                this.file = target.file;
            }
            return success;
        }

        /**
         * Works like moveTo for a whole tree: the source tree is removed only when copyDirectoryTo
         * reports that every child was copied.
         */
        public boolean moveDirectoryTo(FileHandle target)
        {
            if (target.exist())
            {
                return false;
            }

            boolean success = copyDirectoryTo(target);
            if (success)
            {
                this.deleteDirectory();
                this.file = target.file;
            }

            return success;
        }

        /**
         * Copies the stored bytes unchanged; neither handle's Base64 setting is applied, so an
         * encoded file stays encoded. An existing target, which includes any ASSETS target, throws
         * instead of being overwritten. An IOException is logged and gives false.
         */
        public boolean copyTo(FileHandle target)
        {
            if (target.exist())
            {
                throw new RuntimeException("file already exist");
            }

            try
            {
                FileUtils.copyTo(getInputStream(), target.getOutputStream());
                return true;
            }
            catch (IOException e)
            {
                LASLog.e(TAG, e);
            }

            return false;
        }

        public boolean copyDirectoryTo(FileHandle target)
        {
            // true only when the source is an existing directory and every child was copied, so
            // moveDirectoryTo keeps the source after a failed copy. An existing child target throws
            // from copyTo.
            if (isDirectory() && exist())
            {
                target.mkDirs();
                boolean copied = true;
                for (FileHandle childHandle : listHandles())
                {
                    // Each child target has the same name under the target directory, so the tree
                    // layout is repeated level by level.
                    FileHandle childTarget = absolute(target, childHandle.file.getName());

                    if (childHandle.isDirectory())
                    {
                        // &= keeps the loop going after a failure, so the remaining children are
                        // still copied while the result stays false.
                        copied &= childHandle.copyDirectoryTo(childTarget);
                    }
                    else
                    {
                        copied &= childHandle.copyTo(childTarget);
                    }
                }
                return copied;
            }

            return false;
        }

        /**
         * Same existence check and result as copyTo, but the bytes stream through
         * FileUtils.copyLargeTo.
         */
        public boolean copyLargeTo(FileHandle target)
        {
            if (target.exist())
            {
                throw new RuntimeException("file already exist");
            }

            try
            {
                FileUtils.copyLargeTo(getInputStream(), target.getOutputStream());
                return true;
            }
            catch (IOException e)
            {
                LASLog.e(TAG, e);
            }

            return false;
        }

        /**
         * Delegates to File.renameTo, so failure gives false rather than an exception. On success
         * only the file changes; the storage type stays this handle's.
         */
        public boolean renameTo(FileHandle dest)
        {
            boolean success = file.renameTo(dest.getFile());
            if (success)
            {
                this.file = dest.file;
            }

            return success;
        }

        /**
         * Returns null for a missing file and for a logged IOException alike; CSV reads and writes
         * bypass the Base64 layer.
         */
        public List<String[]> readCSV(String separator)
        {
            if (notExist())
            {
                return null;
            }
            try
            {
                return FileUtils.readCSV(getInputStream(), separator);
            }
            catch (IOException e)
            {
                LASLog.e(TAG, e);
            }
            return null;
        }

        /**
         * Wraps the one row in a list and calls the list form, so on a ConcurrentFileHandle the
         * call still reaches the locked override.
         */
        public void writeCSV(String[] content, String separator, boolean append)
        {
            List<String[]> contentList = new ArrayList<>();
            contentList.add(content);
            writeCSV(contentList, separator, append);
        }

        public void writeCSV(List<String[]> content, String separator)
        {
            this.writeCSV(content, separator, false);
        }

        public void writeCSV(List<String[]> content, String separator, boolean append)
        {
            try
            {
                FileUtils.writeCSV(this.getOutputStream(append), content, separator);
            }
            catch (IOException e)
            {
                LASLog.e(TAG, e);
            }
        }

        /**
         * Returns null both for a missing file and for a logged IOException.
         */
        public String readString()
        {
            if (notExist())
            {
                return null;
            }

            try
            {
                if (base64Type == -1)
                {
                    return FileUtils.readString(getInputStream());
                }
                else
                {
                    // Decoded bytes become a String in the platform default charset, matching the
                    // getBytes() call in writeString.
                    return new String(Base64.decode(FileUtils.readString(getInputStream()), base64Type));
                }
            }
            catch (IOException e)
            {
                LASLog.e(TAG, e);
            }
            return null;
        }

        public String readString(Charset charset)
        {
            if(notExist())
            {
               return null;
            }

            byte[] data = readBytes();
            // A failed read gives null, as readString() does
            if (data == null)
            {
                return null;
            }
            try
            {
                // displayName supplies the charset name for the String constructor; the checked
                // exception is rethrown unchecked.
                return new String(data, charset.displayName());
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
        }

        public byte[] readBytes()
       {
           if (notExist())
           {
               return null;
           }

           try
           {
               if (base64Type == -1)
               {
                   return FileUtils.readBytes(getInputStream());
               }
               else
               {
                   // Base64 mode decodes the stored bytes with base64Type, so readString(Charset)
                   // also gets decoded data.
                   return Base64.decode(FileUtils.readBytes(getInputStream()), base64Type);
               }
           }
           catch (IOException e)
           {
               LASLog.e(TAG, e);
           }

           return null;
        }

        /**
         * Catches Exception rather than only IOException, so JSON parse errors also end in a
         * logged null.
         */
        public JSONObject readJSONObject()
        {
            if (notExist())
            {
                return null;
            }

            try
            {
                if (base64Type == -1)
                {
                    return FileUtils.readJSONObject(getInputStream());
                }
                else
                {
                    // Base64 mode goes through readString, which runs its own existence check and
                    // decodes before parsing.
                    return new JSONObject(readString());
                }
           }
            catch (Exception e)
            {
                LASLog.e(TAG, e);
            }
            return null;
        }

        /**
         * Returns false when the path already exists, so false does not always mean failure; an
         * ASSETS handle always gets false.
         */
        public boolean mkDirs()
        {
            if (!exist())
            {
                return file.mkdirs();
            }
            return false;
        }

        /**
         * false both when File.createNewFile finds the file already present and when an
         * IOException was logged.
         */
        public boolean createNewFile()
        {
            try
            {
                return file.createNewFile();
            }
            catch (IOException e)
            {
                LASLog.e(TAG, e);
            }
            return false;
        }

    }

    /**
     * Each overridden operation runs on the delegate under this wrapper's lock. Inherited methods
     * such as exist, getFile, getInputStream, getOutputStream and mkDirs run unlocked, using the
     * fields copied from the delegate.
     */
    public static class ConcurrentFileHandle extends FileHandle
    {
        /**
         * Does the actual I/O, so its Base64 setting is the one in effect; setBase64Type on the
         * wrapper changes only the wrapper's own field, which the delegated calls do not consult.
         */
        private FileHandle delegate;
        /**
         * Taken for reading by reads, listing and the source of copies. Taken for writing by
         * writes, deletes, the target of copies and both sides of moves and renames.
         */
        private ReentrantReadWriteLock lock;

        ConcurrentFileHandle(FileHandle delegate)
        {
            super();
            this.delegate = delegate;
            this.lock = new ReentrantReadWriteLock();
            // Mirrors the delegate's file, so the inherited unlocked methods, and target.file
            // inside a delegate's move, see the same path.
            super.file = delegate.getFile();
            // the storage type is needed when this handle is used as a copy or move target
            super.type = delegate.type;
        }

        @Override
        public void writeString(String string)
        {
            // The write lock waits for every reader and writer on this wrapper, so no one using
            // the same wrapper sees a half-written file.
            lock.writeLock().lock();
            try
            {
                delegate.writeString(string);
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeString(String string, boolean append)
        {
            lock.writeLock().lock();
            try
            {
                delegate.writeString(string, append);
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeBytes(byte[] bytes)
        {
            lock.writeLock().lock();
            try
            {
                delegate.writeBytes(bytes);
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeBytes(byte[] bytes, boolean append)
        {
            lock.writeLock().lock();
            try
            {
                delegate.writeBytes(bytes, append);
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeCSV(List<String[]> content, String separator)
        {
            lock.writeLock().lock();
            try
            {
                delegate.writeCSV(content, separator);
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeCSV(List<String[]> content, String separator, boolean append)
        {
            lock.writeLock().lock();
            try
            {
                delegate.writeCSV(content, separator, append);
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeJSONObject(JSONObject jsonObj)
        {
            lock.writeLock().lock();
            try
            {
                delegate.writeJSONObject(jsonObj);
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeJSONObject(JSONObject jsonObj, boolean append)
        {
            lock.writeLock().lock();
            try
            {
                delegate.writeJSONObject(jsonObj, append);
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        @Override
        public String readString()
        {
            // The read lock lets several readers run together while it keeps out writers on this
            // wrapper.
            lock.readLock().lock();
            try
            {
                return delegate.readString();
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public String readString(Charset charset) {
            lock.readLock().lock();
            try
            {
                return delegate.readString(charset);
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public byte[] readBytes()
        {
            lock.readLock().lock();
            try
            {
                return delegate.readBytes();
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public List<String[]> readCSV(String separator)
        {
            lock.readLock().lock();
            try
            {
                return delegate.readCSV(separator);
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public JSONObject readJSONObject()
        {
            lock.readLock().lock();
            try
            {
                return delegate.readJSONObject();
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public boolean renameTo(FileHandle dest)
        {
            // The destination's lock is needed, so a plain handle is rejected before any lock is
            // taken; every copy and move override checks the same way.
            if (!(dest instanceof ConcurrentFileHandle))
            {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }

            boolean result = false;
            ConcurrentFileHandle synchronizedDest = (ConcurrentFileHandle)dest;
            // This wrapper's lock is taken before the destination's and released in reverse order;
            // both are write locks because both paths change.
            lock.writeLock().lock();
            synchronizedDest.lock.writeLock().lock();
            try
            {
                result = delegate.renameTo(synchronizedDest);
                // Refreshes this wrapper's file from the delegate, which only changes when the
                // rename succeeded.
                super.file = delegate.getFile();
            }
            finally
            {
                synchronizedDest.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }

            return result;
        }

        @Override
        public boolean copyTo(FileHandle target)
        {
            if (!(target instanceof ConcurrentFileHandle))
            {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }

            boolean result = false;
            ConcurrentFileHandle synchronizedTarget = (ConcurrentFileHandle)target;
            // The source needs only the read lock because its contents are just read; the target
            // takes the write lock because it is created and written.
            lock.readLock().lock();
            synchronizedTarget.lock.writeLock().lock();
            try
            {
                result = delegate.copyTo(synchronizedTarget);
            }
            finally
            {
                synchronizedTarget.lock.writeLock().unlock();
                lock.readLock().unlock();
            }

            return result;
        }

        @Override
        public boolean copyLargeTo(FileHandle target)
        {
            if (!(target instanceof ConcurrentFileHandle))
            {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }


            boolean result = false;
            ConcurrentFileHandle synchronizedTarget = (ConcurrentFileHandle)target;
            lock.readLock().lock();
            synchronizedTarget.lock.writeLock().lock();
            try
            {
                result = delegate.copyLargeTo(synchronizedTarget);
            }
            finally
            {
                synchronizedTarget.lock.writeLock().unlock();
                lock.readLock().unlock();
            }

            return result;
        }

        @Override
        public boolean copyDirectoryTo(FileHandle target)
        {
            if (!(target instanceof ConcurrentFileHandle))
            {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }

            boolean result = false;
            ConcurrentFileHandle synchronizedTarget = (ConcurrentFileHandle)target;
            // Locks only the two top-level wrappers; the child handles built inside
            // copyDirectoryTo are plain ABSOLUTE handles without locks.
            lock.readLock().lock();
            synchronizedTarget.lock.writeLock().lock();
            try
            {
                result = delegate.copyDirectoryTo(synchronizedTarget);
            }
            finally
            {
                synchronizedTarget.lock.writeLock().unlock();
                lock.readLock().unlock();
            }

            return result;
        }

        @Override
        public boolean moveDirectoryTo(FileHandle target)
        {
            if (!(target instanceof ConcurrentFileHandle))
            {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }

            boolean result = false;
            ConcurrentFileHandle synchronizedTarget = (ConcurrentFileHandle)target;
            // The source takes the write lock because its tree is deleted after a successful copy.
            lock.writeLock().lock();
            synchronizedTarget.lock.writeLock().lock();
            try
            {
                result = delegate.moveDirectoryTo(synchronizedTarget);
                super.file = delegate.getFile();
            }
            finally
            {
                synchronizedTarget.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }

            return result;
        }

        @Override
        public boolean moveTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle))
            {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }

            boolean result = false;
            ConcurrentFileHandle synchronizedTarget = (ConcurrentFileHandle)target;
            lock.writeLock().lock();
            synchronizedTarget.lock.writeLock().lock();
            try
            {
                // The delegate adopts the target's file on success, and this wrapper's own file
                // field follows it, for the unlocked exist(), getFile() and getOutputStream().
                result = delegate.moveTo(synchronizedTarget);
                super.file = delegate.getFile();
            }
            finally
            {
                synchronizedTarget.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }

            return result;
        }

        @Override
        public boolean delete()
        {
            // Waits for all readers on this wrapper to finish before the file is removed.
            lock.writeLock().lock();
            try
            {
               return delegate.delete();
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void deleteDirectory()
        {
            lock.writeLock().lock();
            try
            {
                delegate.deleteDirectory();
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void deleteChildren()
        {
            lock.writeLock().lock();
            try
            {
                delegate.deleteChildren();
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        @Override
        public File[] listFiles()
        {
            // Listing under the read lock keeps deletes and moves through this wrapper from
            // running at the same time.
            lock.readLock().lock();
            try
            {
                return delegate.listFiles();
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public FileHandle[] listHandles()
        {
            // The returned child handles are plain FileHandles, so their own reads and writes are
            // not covered by this lock.
            lock.readLock().lock();
            try
            {
                return delegate.listHandles();
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

    }
}
