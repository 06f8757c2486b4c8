package com.seldanix.forge.Resource;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Etc1Holder extends DecoderHolder {

    private String url;

    public Etc1Holder(AsyncResourceManager manager, int slot, int priority, String source, AsyncResourceManager.WaterLineCounter tracker)
    {
        super(manager, slot, priority, tracker);

        url = source;
    }

    class BytesResult extends BaseHolder.DecodeResult {
        public byte[] bytes;

        BytesResult(boolean successful, byte[] bytes)
        {
            super(successful);
            this.bytes = bytes;
        }

        @Override
        public void release() {}
    }
    class BytesState extends  BaseHolder.HolderStatus {
        public byte[] bytes;
    }
    /**
     * The same object as the inherited state, kept with its concrete type so applyResult can write
     * bytes without a cast.
     */
    private BytesState dataState;

    @Override
    protected HolderStatus createState() {
        dataState = new BytesState();
        return dataState;
    }

    @Override
    protected void applyResult(BaseHolder.DecodeResult result) {
        BytesResult data = (BytesResult)result;

        // Runs on the worker thread while the state lock is held. The bytes stay in dataState
        // until claimState copies them.
        dataState.bytes = data.bytes;
    }

    @Override
    protected void applyState(BaseHolder.HolderStatus state2) {
        BytesState data = (BytesState)state2;
        // The state keeps its reference as well, so both point to the same array.
        bytes = data.bytes;
    }

    private byte[] bytes = null;

    @Override
    public int fillInfo(int offset, int[] content)
    {
        return super.fillInfo(offset, content);
    }

    @Override
    public int getByteSize() {
        return bytes != null ? bytes.length: 0;
    }


    private File localFile = null;
    /**
     * Becomes true only after a successful download. decode passes it as trim, so only downloaded
     * files are deleted when reading fails.
     */
    private boolean fromCache = false;
    // Returns true when the file has to be downloaded first
    @Override
    protected boolean resolveSource() {
        // Cleared so that a URL without the file scheme leaves localFile null, which is what
        // signals that a download is needed.
        localFile = null;

        url = resolveUrl(url);

        if (url.indexOf("file://") == 0)
        {
            localFile = new File(url.substring(7));
        }

        return localFile == null;
    }

    @Override
    protected boolean downloadFile() {
        DecoderHolder.DownloadResult result = new DecoderHolder.DownloadResult();

        download(url, null, result);
        if (result.succeeded)
        {
            localFile = result.file;
            fromCache = true;
            return true;
        }

        return false;
    }


    /**
     * When unzipping yields nothing, returns a failed result holding a 16-byte array rather than
     * null. With trim set, the file is deleted on an I/O error, whether thrown directly or
     * wrapped; unzip rethrows IOException inside a RuntimeException, which the getCause check
     * catches.
     */
    private BytesResult decodeFile(File file, boolean trim)
    {
        byte[] bytes = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            bytes = unzip(inputStream, null);
        } catch (Exception e) {
            Log.e("AsyncResourceManager", "Error,", e);
            if (trim && (e instanceof IOException || e.getCause() instanceof IOException))
                file.delete();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("AsyncResourceManager", "Error,", e);
                }
            }
        }

        // This covers no matching entry, a rejected size and any caught exception alike.
        if (bytes == null)
            return new BytesResult(false, new byte[16]);

        return new BytesResult(true, bytes);
    }




    /**
     * Reads the first zip entry whose name matches the regex and returns its bytes.
     *
     * @param inputStream the input stream of the file to unzip
     * @param fileRegex only an entry whose file name matches this regex will be returned
     * @return the file bytes, or null if no entry matched or an error occurred
     */
    private static byte[] unzip(InputStream inputStream, String fileRegex) {

        // create regular expression pattern.
        if (fileRegex == null) {
            // A null pattern matches every entry name, so the first non-directory entry is taken.
            fileRegex = ".*";
        }
        final Pattern pattern = Pattern.compile(fileRegex);

        byte[] fileBytes = null;

        long start = System.currentTimeMillis();

        // Open the zip file
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(inputStream);

            // get the zipped file list entry
            while (true) {
                // getNextEntry positions the stream at this entry's data, so the read loop below
                // reads only this entry.
                ZipEntry entry = zipInputStream.getNextEntry();
                if (entry == null) {
                    break;
                }

                String fileName = entry.getName();
                Matcher matcher = pattern.matcher(fileName);
                if (!matcher.matches()) {
                    continue;
                }

                Log.i("Etc1AsyncHolder", "unzip file " + fileName);

                // If it is a directory, just skip it.
                if (entry.isDirectory()) {
                    continue;
                }

                // allocate file memory
                long fileSize = entry.getSize();
                // getSize returns -1 when the size is not recorded. Only an explicit 0 is rejected
                // here; an unknown size is read without a declared limit.
                if (fileSize == 0) {
                    Log.e("Etc1AsyncHolder", "ERROR: file size is zero");
                    return null;
                }
                if (fileSize > Integer.MAX_VALUE) {
                    Log.e("Etc1AsyncHolder", "ERROR: file size too large " + fileSize);
                    return null;
                }

                // read all of the file data into our buffer.
                long offset = 0;
                int bufferSize = 512 * 1024;
                // The initial capacity is the declared size capped at 512 KB: a 100 KB entry
                // starts at 100 KB, while an unknown size starts at 512 KB. The stream grows as
                // needed.
                ByteArrayOutputStream output = new ByteArrayOutputStream(
                        fileSize > 0 ? (int) Math.min(fileSize, bufferSize) : bufferSize);
                byte[] buffer = new byte[bufferSize];
                int size;
                while ((size = zipInputStream.read(buffer)) != -1) {
                    offset += size;
                    // Stops once the data runs past the declared size, or past the int range that
                    // a single byte array can hold.
                    if ((fileSize > 0 && offset > fileSize) || offset > Integer.MAX_VALUE) {
                        Log.e("Etc1AsyncHolder", "ERROR: entry data exceeds declared size " + fileSize);
                        return null;
                    }
                    output.write(buffer, 0, size);
                }
                fileBytes = output.toByteArray();
                // Only the first matching non-directory entry is returned.
                break;
            }
            Log.v("Etc1AsyncHolder", "ZipUtils.unzip() Done to unzip file " + inputStream);
        } catch (IOException e) {
            Log.e("Etc1AsyncHolder", "ZipUtils.unzip() Failed to unzip file " + inputStream, e);
            // I/O failures escape as a RuntimeException wrapping the IOException, which decodeFile
            // detects through getCause. Any other exception just yields null.
            throw new RuntimeException(e);
        } catch (Exception e) {
            Log.e("Etc1AsyncHolder", "ZipUtils.unzip() Failed to unzip file " + inputStream, e);
            return null;
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (Exception e) {
                    Log.e("Etc1AsyncHolder", "ERROR:", e);
                }
            }
        }

        long end = System.currentTimeMillis();
        long costTime = end - start;
        Log.d("Etc1AsyncHolder", "ZipUtils.unzip() costTime=" + costTime + "ms. Done to unzip file " + inputStream);

        return fileBytes;
    }


    @Override
    protected void clearBusy() {
        super.clearBusy();

    }

    /**
     * Returns the claimed bytes, which stay null until claimState applies a ready state.
     */
    public byte[] decodeFrame()
    {
        return bytes;
    }

    @Override
    protected DecodeResult decode() {
        // Reached without a file only if neither resolveSource nor downloadFile set one.
        if (localFile == null)
        {
            Log.e("Etc1AsyncHolder", "Error: local file not prepared");
            return new BytesResult(false, new byte[16]);
        }
        return decodeFile(localFile, fromCache);
    }
}
