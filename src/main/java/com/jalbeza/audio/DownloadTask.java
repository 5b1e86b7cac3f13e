/*
 * Downloads one file from downloadUrl into filePath/fileName on a background thread and reports
 * each stage to downloadListener as an Object array whose first item is a DOWNLOAD_ code. Bytes go
 * to a .tmp file that is resumed with a Range request and renamed into place when complete, and a
 * .zip is unpacked afterwards when needUnZip is set. A file already present is checked first and,
 * if valid, reported without any network use. Static fields shared by all instances hold the
 * current task, the busy and cancelling flags and one OkHttp client, so cancelTask can stop
 * whichever task is running.
 */
package com.jalbeza.audio;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import com.jalbeza.util.Util;
import com.jalbeza.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadTask extends AsyncTask<String, Object, Void> {

    public static final int DOWNLOAD_START = 1;
    public static final int DOWNLOAD_PROGRESS = 2;
    public static final int DOWNLOAD_ERROR = 3;
    public static final int DOWNLOAD_SUCCESS = 4;
    public static final int DOWNLOAD_FILE_EXIST = 5;
    public static final int DOWNLOAD_FINISH = 6;
    /**
     * Set in onPreExecute and cleared in onPostExecute or onCancelled, so it is true for the whole
     * life of the running task.
     */
    public static boolean isDownloading = false;
    public static boolean isCancelling = false;
    public static boolean needUnZip = false;
    /**
     * The task that is currently running, which is what cancelTask cancels; it is null between
     * tasks.
     */
    public static DownloadTask theDownloadTask;
    public static final Map<String, Object> paramMap = new HashMap<String, Object>();
    public static OkHttpClient httpClient = new OkHttpClient();
    /**
     * Reset to 0 by cancelTask, for an existing valid file and on every error path.
     */
    public static int downloadIndex = 0;
    private boolean downloadSuccess;
    /**
     * Receives arrays such as {DOWNLOAD_PROGRESS, percent} or {DOWNLOAD_ERROR, throwable}.
     */
    public DownloadListener downloadListener;

    /**
     * These three fields must be set before execute; the execute arguments are ignored.
     */
    public String filePath;
    public String fileName;
    public String downloadUrl;

    public static void cancelTask() {
        isCancelling = true;
        downloadIndex = 0;
        // Cancels network calls tagged "audio", which is the tag every request here carries, so a
        // blocked read ends as well as the AsyncTask.
        httpClient.cancel("audio");
        if (theDownloadTask != null) {
            theDownloadTask.cancel(true);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isDownloading = true;
        theDownloadTask = this;

    }

    @Override
    protected Void doInBackground(String... params) {

        downloadSuccess = false;

        try {
            File targetFile = new File(filePath, fileName);
            if (targetFile.exists()) {
                // A file that fails both checks is deleted and downloaded again below.
                boolean validFile = Util.isMp3File(filePath,fileName) || Util.isZipFile(filePath,fileName);
                if (validFile) {
                    downloadIndex = 0;
                    if (fileName.endsWith(".zip") && needUnZip) {
                        // Cleared before unpacking, so a failed unpack isn't retried
                        // automatically.
                        needUnZip = false;
                        File outputDir = new File(filePath);
                        List<File> fileList = null;
                        try {
                            fileList = ZipUtils.unzipFile(targetFile, outputDir);
                        } catch (IOException e) {
                            Log.e("jalbeza", "unzip error:" + fileName, e);
                        }
                        if (fileList == null) {
                            // Deleting the archive makes the next run download it again instead of
                            // reporting it as present.
                            targetFile.delete();
                            publishProgress(DOWNLOAD_ERROR, new Exception("Unzip file error."));
                        } else {
                            downloadSuccess = true;
                            publishProgress(DOWNLOAD_SUCCESS);
                        }
                    } else {
                        publishProgress(DOWNLOAD_FILE_EXIST);
                    }
                    return null;
                }
                targetFile.delete();
            }
            publishProgress(DOWNLOAD_START);
            File downloadPath = new File(filePath);
            if (!downloadPath.exists()) {
                downloadPath.mkdirs();
            }
            // Partial bytes live in a separate .tmp file, so a file under fileName is always a
            // finished download.
            File tmpFile = new File(filePath, fileName + ".tmp");
            long downloaded = 0;
            if (tmpFile.exists()) {
                downloaded = tmpFile.length();
            } else {
                tmpFile.createNewFile();
            }
            // Append mode puts new bytes after the ones kept from an earlier run.
            FileOutputStream fileOutputStream = new FileOutputStream(tmpFile, true);
            if (downloadUrl == null) {
                Log.e("jalbeza", downloadUrl);
            }
            Request.Builder requestBuilder = new Request.Builder().url(downloadUrl).tag("audio");
            if (downloaded > 0) {
                // resume a partial download
                requestBuilder.addHeader("Range", "bytes=" + downloaded + "-");
            }
            Request request = requestBuilder.build();
            // execute blocks, which is acceptable because doInBackground runs off the main thread.
            Response response = httpClient.newCall(request).execute();
            int code = response.code();
            if (code >= 200 && code < 300) {
                if (code == 200 && downloaded > 0) {
                    // The server ignored the Range and sends the whole file, so the kept bytes go.
                    fileOutputStream.getChannel().truncate(0);
                    downloaded = 0;
                }
                // For a 206 reply the body holds only the remainder, so the kept bytes are added
                // back to get the full file size.
                long totalSize = downloaded + response.body().contentLength();
                InputStream is = response.body().byteStream();
                if (is != null) {
                    byte[] buf = new byte[4096];
                    int count;
                    while ((count = is.read(buf)) > 0) {
                        fileOutputStream.write(buf, 0, count);
                        downloaded += count;

                        // The count includes bytes kept from earlier runs, so the percentage covers
                        // the whole file. With 1000 kept, totalSize 4000 and 1000 more read, this
                        // gives 2000 * 100 / 4000 = 50.
                        publishProgress(DOWNLOAD_PROGRESS, (int) (downloaded * 100 / totalSize));
                        if (isCancelled()) {
                            break;
                        }
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    is.close();
                }
                // A loop ended early by cancel or a short stream leaves downloaded below totalSize.
                // Nothing is reported, and the .tmp stays for resuming.
                if (downloaded >= totalSize) {
                    // The target is cleared first so the rename has a free name.
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                    boolean ret = tmpFile.renameTo(targetFile);
                    // Unpacking happens only after a successful rename, so the archive is
                    // complete.
                    if (fileName.endsWith(".zip") && needUnZip && ret) {
                        needUnZip = false;
                        File outputDir = new File(filePath);
                        List<File> fileList = null;
                        try {
                            fileList = ZipUtils.unzipFile(targetFile, outputDir);
                        } catch (IOException e) {
                            Log.e("jalbeza", "unzip error:" + fileName, e);
                        }
                        if (fileList == null) {
                            ret = false;
                        }
                    }
                    if (ret) {
                        downloadSuccess = true;
                        publishProgress(DOWNLOAD_SUCCESS);
                    } else {
                        downloadIndex = 0;
                        publishProgress(DOWNLOAD_ERROR, new Exception("Rename file error."));
                    }
                }
            } else {
                // A non-2xx reply writes nothing and the .tmp file is kept for a later resume.
                fileOutputStream.close();
                response.body().close();
                downloadIndex = 0;
                publishProgress(DOWNLOAD_ERROR, new Exception("audio server error:" + code));
            }
        } catch (Throwable e) {
            downloadIndex = 0;
            Log.e("jalbeza", filePath + "/" + fileName, e);
            publishProgress(DOWNLOAD_ERROR, e);
        }
        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        isCancelling = false;
        isDownloading = false;
        theDownloadTask = null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        isDownloading = false;
        theDownloadTask = null;

        // FINISH follows SUCCESS only when a file was downloaded or unpacked; an already-present
        // file sends only DOWNLOAD_FILE_EXIST.
        if (downloadListener != null && downloadSuccess) {
            downloadListener.onDownloadStatus(new Object[]{DOWNLOAD_FINISH, fileName});
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (downloadListener != null) {
            downloadListener.onDownloadStatus(values);
        }
    }
}
