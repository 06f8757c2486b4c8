package com.seldanix.forge.Resource;

import java.io.File;

public class FileHolder extends DecoderHolder {
    private String url;
    private String fileName = null;

    public FileHolder(AsyncResourceManager manager, int slot, int priority, String source, String fileName, AsyncResourceManager.WaterLineCounter tracker)
    {
        super(manager, slot, priority, tracker);

        url = source;
        this.fileName = fileName;
    }
    @Override
    public int getByteSize() {
        return 0;
    }

    @Override
    protected BaseHolder.HolderStatus createState() {
        return new BaseHolder.HolderStatus();
    }


    private File localFile = null;
    // Returns true when the file has to be downloaded first
    @Override
    protected boolean resolveSource() {
        url = resolveUrl(url);

        if (url.indexOf("file://") == 0)
        {
            // A local path needs no download, so start queues the existence check directly.
            localFile = new File(url.substring(7));

            return false;
        }
        return true;
    }


    @Override
    protected boolean downloadFile() {
        DecoderHolder.DownloadResult result = new DecoderHolder.DownloadResult();

        download(url, fileName, result);
        if (result.succeeded)
        {
            localFile = result.file;
            return true;
        }

        return false;
    }


    @Override
    protected DecodeResult decode() {
        // A missing local file gives a failed result and status 2, the same as a failed download.
        return new LocalResult(localFile != null && localFile.exists());
    }



    protected class LocalResult extends BaseHolder.DecodeResult
    {
        LocalResult(boolean successful)
        {
            super(successful);
        }

        @Override
        public void release() {}
    }


    @Override
    protected void applyResult(BaseHolder.DecodeResult result) {

    }

    @Override
    protected void applyState(BaseHolder.HolderStatus state2) {

    }


    @Override
    protected void clearBusy() {
        super.clearBusy();

    }


}
