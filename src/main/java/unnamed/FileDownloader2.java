/*
 * Downloads one URL to a file on a background thread, resuming from a partial temporary file when
 * it can, and reports through a DownloadListener. run first asks the server for the length with a
 * HEAD request, then reads the 256-byte header of <fileName>.tmp to learn how many bytes are
 * already stored, and requests only the rest with a Range header. Received data is appended to the
 * temporary file, and its size is checked against the expected length. The data is then copied
 * without its header to the final name, and the temporary file is deleted. cancelled and finished
 * are shared with other threads, and setting either one stops the read loop.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class FileDownloader2
{
    /** 未找到文件 */
    public static final int ERROR_FILE_NOT_FOUND_EXCEPTION = 1;

    /*** 文件读写错误 */
    public static final int ERROR_IO_EXCEPTION = 2;

    /*** 文件地址不正确 */
    public static final int ERROR_MALFORMED_URL_EXCEPTION = 3;

    /**
     * This flag is volatile because other threads set it to stop the read loop, which checks it
     * after each chunk is read.
     */
    public volatile boolean cancelled;
    
    /**
     * This flag works both as a stop request, set by the notifier's cancel receiver, and as the
     * success mark set before onComplete.
     */
    public volatile boolean finished;
    
    /**
     * This holds the running thread and is reset to null when run ends, whatever the outcome.
     */
    public DownloadThread downloadThread;
    
    public DownloadListener listener;
    
    /**
     * When false, streams are opened through Context file APIs with only the file name, so the
     * data lives in the app's private files directory; savePath then needs to be that directory so
     * the File length and existence checks see the same files.
     */
    public boolean useAbsolutePaths;
    
    public String url;
    
    String savePath;
    
    Context context;
    
    public String fileName;
    
    private boolean makeExecutable;
    
    public FileDownloader2(String url, String savePath, String fileName, Context context)
    {
        this.makeExecutable = false;

        // Only the application context is kept, so a passed-in activity is not retained by the
        // running thread.
        this.context = context.getApplicationContext();
        this.url = url;
        
        // One trailing separator is removed, because paths are built as savePath plus separator
        // plus name; a/b/ becomes a/b.
        if (savePath.endsWith(File.separator)) {
            this.savePath = savePath.substring(0, savePath.length() - 1);
        } else {
            this.savePath = savePath;
        }
        
        this.fileName = fileName;
        this.listener = null;
        // For example, …/app.apk?v=2 yields app.apk_v_2.
        if (this.fileName == null || "".equals(this.fileName)) {
        	// derive the file name from the last segment of the url
            this.fileName = url.substring(url.lastIndexOf('/') + 1).replace('?', '_').replace('&', '_').replace('=', '_');
        }

        this.cancelled = false;
        this.finished = false;
    }

    /**
     * 通知监听器开始下载, 并启动下载线程
     */
    public final void download()
    {
        // onStart runs on the caller's thread before the worker starts; each call creates and
        // starts a new DownloadThread.
        if (listener != null) {
            listener.onStart(url, fileName);
        }
        downloadThread = new DownloadThread();
        downloadThread.start();
    }

    /**
     * Returns Content-Length from a HEAD request on status 200 or 206. It returns -1 for any other
     * status, a missing header, a malformed URL or an I/O error, and the connection is
     * disconnected in every case.
     */
    static int fetchContentLength(String url)
    {
        HttpURLConnection connection = null;
        int length = -1;

        try {
            URL downloadURL = new URL(url);
            connection = (HttpURLConnection)downloadURL.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("Accept", 
                    "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
            connection.setRequestProperty("Referer", url);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.connect();

            int respCode = connection.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK || respCode == HttpURLConnection.HTTP_PARTIAL) {
                length = connection.getHeaderFieldInt("Content-Length", -1);
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return length;
    }

    /**
     * read file header information 
     */
    final FileHeader readHeader(File file)
    {
        // Returns null unless the file exists, holds at least 256 bytes, starts with the marker,
        // has a name length under the limit and stores exactly this file's own name.
        if (!file.isFile() || !file.exists()) {
            return null;
        }

        FileHeader fileHeader = null;
        // The layout is shared with writeHeader: the marker bytes, one length byte, the name
        // bytes, space padding, and the total size in the last 4 bytes with the high byte first.
        byte[] buffer = new byte[FileHeader.HEADER_SIZE];
        InputStream in = null;
        try {
            if (useAbsolutePaths) {
                in = new BufferedInputStream(new FileInputStream(file));
            } else {
                in = new BufferedInputStream(context.openFileInput(file.getName()));
            }
            
            int len = 0;
            // Bytes are read one at a time until 256 are read or the stream ends; a shorter file
            // leaves len below 256 and yields null.
            for (; len<FileHeader.HEADER_SIZE; len++) {
            	int readed = in.read();
            	if (readed < 0) {
            		break;
            	}
            	buffer[len] = (byte)readed;
            }
            
            // check out the data if available
            // read file name and file total size
            if (len == FileHeader.HEADER_SIZE) {
                
            	// check header file format
            	boolean hasHeader = true;
            	for (int k = 0; k < FileHeader.HEADER.length(); k++)
                {
                    // Each byte is compared with a char, which matches for the ASCII marker; every
                    // position is checked even after a mismatch.
                    if (buffer[k] != FileHeader.HEADER.charAt(k))
                    {
                        hasHeader = false;
                    }
                }
                
            	// if has header 
                if (hasHeader) {
                    // The mask reads the length byte as 0–255 instead of a negative value.
                    int fileNameLen = buffer[FileHeader.HEADER.length()] & 0xFF;
                    // the name has to fit between the name length byte and the 4 size bytes
                    if (fileNameLen < FileHeader.HEADER_SIZE - FileHeader.HEADER.length() - 5) {
                        // The name is decoded with the platform charset, the same one writeHeader
                        // uses to encode it.
                        String name = new String(buffer, FileHeader.HEADER.length() + 1, fileNameLen);
                        // The stored name must equal this file's name, so a header copied from
                        // another temporary file is rejected.
                        if (name.equals(file.getName())) {
                        	fileHeader = new FileHeader();
                            fileHeader.fileName = name;
                            fileHeader.totalSize = 0;
                            // The size is rebuilt from the last four bytes, high byte first: 00 98
                            // 96 80 gives 10,000,000, and FF FF FF FF gives -1 for an unknown
                            // length.
                            fileHeader.totalSize |= (buffer[FileHeader.HEADER_SIZE - 4] & 0xFF);
                            fileHeader.totalSize <<= 8;
                            fileHeader.totalSize |= (buffer[FileHeader.HEADER_SIZE - 3] & 0xFF);
                            fileHeader.totalSize <<= 8;
                            fileHeader.totalSize |= (buffer[FileHeader.HEADER_SIZE - 2] & 0xFF);
                            fileHeader.totalSize <<= 8;
                            fileHeader.totalSize |= (buffer[FileHeader.HEADER_SIZE - 1] & 0xFF);
                        } // 文件名未吻合
                    }
                } //  标注 无 文件头 ，则返回 null
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try
                {
                    in.close();
                }
                catch (IOException ex) {}
            }
        }
        
        // Any read error also ends in null, which run treats as having no partial data.
        return fileHeader;
    }

    /**
     * 把文件头信息 写入文件头
     * @param out
     * @param header
     * @return
     */
    static boolean writeHeader(OutputStream out, FileHeader header)
    {
        // Exactly 256 bytes are written when the name fits. With the 17-byte marker, the encoded
        // name must be under 234 bytes, leaving room for the length byte, at least one pad byte
        // and the 4 size bytes.
        boolean success = true;
        try {
            
        	// check file name bytes length
        	if (header.fileName.getBytes().length < FileHeader.HEADER_SIZE - FileHeader.HEADER.length() - 5) { 
                out.write(FileHeader.HEADER.getBytes());
                // write(int) keeps only the low byte, which is enough because the length is below
                // 234.
                out.write(header.fileName.getBytes().length);
                out.write(header.fileName.getBytes());
                int k = FileHeader.HEADER.length() + 1 + header.fileName.getBytes().length;
                // Spaces pad from just after the name up to byte 251; for example, a 10-byte name
                // gets 224 spaces.
                while (k++ < FileHeader.HEADER_SIZE - 4)
                {
                    out.write(' ');
                }
                // The size is written high byte first, the order in which readHeader rebuilds it.
                out.write((header.totalSize >> 24) & 0xFF);
                out.write((header.totalSize >> 16) & 0xFF);
                out.write((header.totalSize >> 8) & 0xFF);
                out.write(header.totalSize & 0xFF);
            } else {
                // A name that is too long returns false without writing anything, and run turns
                // that into an IOException.
                success = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }
    
    /**
     * 复制文件
     * @param source 源文件
     * @param target 目标文件
     * @return
     */
    final boolean copyFile(File source, File target)
    {
        // Any existing target is replaced; the source's 256-byte header is skipped and the rest is
        // copied in 16 KiB chunks.
        if (target.exists()) {
            target.delete();
        }
        
        OutputStream out = null;
        InputStream in = null;
        boolean success = false;
        try {
            
        	if (useAbsolutePaths) {
                out = new BufferedOutputStream(new FileOutputStream(target));
                in = new BufferedInputStream(new FileInputStream(source));
            } else {
                // readable by others: the system installer opens the finished file through its file uri
                out = new BufferedOutputStream(context.openFileOutput(target.getName(), Context.MODE_WORLD_READABLE));
                in = new BufferedInputStream(context.openFileInput(source.getName()));
            }

            byte[] buffer = new byte[16 * 1024];
            int k;
            // Each pass reads and discards one byte, for 256 passes, stopping early only if the
            // source ends inside the header.
            for (k = 0; k++ < FileHeader.HEADER_SIZE; ) {
                if (in.read() == -1)
                {
                    break;
                }
            }

            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // This is reached only when every read and write finished; close failures below do not
            // change the result.
            success = true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (out != null) {
                try
                {
                    out.flush();
                    out.close();
                }
                catch (IOException ex) {}
            }
            if (in != null) {
                try
                {
                    in.close();
                }
                catch (IOException ex) {}
            }
        }
        
        if (makeExecutable)
        {
            // owner rwx, group and others r-x
            String command = new StringBuilder("chmod 755 ").append(target.getAbsolutePath()).toString();
            Runtime runtime = Runtime.getRuntime();

            try {
                runtime.exec(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    // 文件下载线程
    public final class DownloadThread extends Thread
    {
        @Override
        public final void run()
        {
            // The value is -1 when the length is unknown; it decides both whether to resume and
            // whether the final size is checked.
            int contentLength = FileDownloader2.fetchContentLength(url); // 获得文件大小
            // Partial data is kept in a file such as app.apk.tmp, behind its 256-byte header.
            File tmpFile = new File(new StringBuilder()
                    .append(savePath).append(File.separatorChar)
                    .append(fileName).append(".tmp").toString());

            int downLoadedBytes = 0;
            FileHeader fileHeader;
            // 获取文件头 文件名和文件大小
            fileHeader = readHeader(tmpFile);

            if (fileHeader != null) // 如果 下载 中 存在文件，则下载文件大小，为文件大小-FileHeader.HEADER_SIZE
            {
                // The bytes already received are the file length minus the header, e.g. 4,000,256
                // bytes on disk means the download resumes at 4,000,000.
                downLoadedBytes = (int)tmpFile.length() - FileHeader.HEADER_SIZE;
                if ((contentLength > 0) && (contentLength != fileHeader.totalSize)) // 如果 已存时 文件大小不匹配时，从头下载
                {
                    // The old data is discarded because no Range header is sent with offset 0, so
                    // a 200 reply truncates the file and a fresh header is written.
                    fileHeader.totalSize = contentLength;
                    downLoadedBytes = 0;
                }
            }

            // With no known length there is nothing to resume against, so the download starts at
            // byte 0.
            if (contentLength < 0)
            {
                downLoadedBytes = 0;
            }

            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection conn = null;
            try {
                // bytes received by this run
                int sessionBytes = 0;
                // The request is skipped when the temporary file already holds the full length,
                // and control goes straight to the size check and the copy.
                if ((contentLength < 0) || (downLoadedBytes < contentLength)) // 文件小于0 或者 已下载文件小于文件大小，则还需要下载, 文件正常情况下只有 三种状态： 还没下载完成、 或正在下载、 或下载完成
                {
                    URL downloadURL = new URL(url);
                    conn = (HttpURLConnection)downloadURL.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty(
                            "Accept",
                            "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                    conn.setRequestProperty("Referer", url);
                    conn.setRequestProperty("Charset", "UTF-8");
                    
                    if ((downLoadedBytes > 0) && (contentLength > 0))  // 已下载的字节数，设置 续传请求头
                    {
                        // For example, bytes=4000000-10000000 for a 10,000,000-byte file resumed
                        // at 4,000,000.
                        conn.setRequestProperty("Range", new StringBuilder("bytes=").append(downLoadedBytes).append("-").append(contentLength).toString());
                    }
                    conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
                    conn.setRequestProperty("Connection", "Keep-Alive");

                    conn.connect();

                    int respCode = conn.getResponseCode();
                    if ((respCode == HttpURLConnection.HTTP_OK) || (respCode == HttpURLConnection.HTTP_PARTIAL))
                    {
                        File saveFileDir = new File(savePath);
                        if (!saveFileDir.exists()) // 如果 保存目录 不存在，则创建一个目录
                        {
                            if (!saveFileDir.mkdirs()) {
                            	throw new IOException(new StringBuilder().append("can not create diretory ").append(savePath).toString());
                            }
                        }

                        // A 206 reply carries only the requested range, so it is appended after
                        // the existing data.
                        boolean append = true;
                        
                        // if serverCode is 200, means that all contents return
                        if (respCode == HttpURLConnection.HTTP_OK)
                        {
                            // A 200 reply is the whole body even if a range was requested, so the
                            // file is rewritten from the start.
                            append = false;
                            downLoadedBytes = 0;
                        }
                        in = new BufferedInputStream(conn.getInputStream());
                        if (useAbsolutePaths) {
                            out = new BufferedOutputStream(new FileOutputStream(tmpFile, append));
                        } else {
                            // get data file output stream
                        	if (!append) {
                            	out = new BufferedOutputStream(context.openFileOutput(tmpFile.getName(), Context.MODE_PRIVATE));
                            } else {
                            	// MODE_PRIVATE is 0, so the sum equals MODE_APPEND alone.
                            	out = new BufferedOutputStream(context.openFileOutput(tmpFile.getName(), Context.MODE_PRIVATE + Context.MODE_APPEND));
                            }
                        }
                        // A header is written for a new file or a restart; an append keeps the
                        // header already on disk.
                        if ((fileHeader == null) || (!append)) {
                        	FileHeader header = new FileHeader();
                            header.fileName = tmpFile.getName();
                            header.totalSize = contentLength;
                            if (!FileDownloader2.writeHeader(out, header)) {
                            	throw new IOException("write tmp file header failed."); // 写文件头失败时，抛出异常返回
                            }
                        }
                        
                        byte[] buffer = new byte[16*1024];
                        int progress = 0;
                        int progressIncrement = -1;
                        if (contentLength > 0) // 计算每次更新进度大概的进度大小
                        {
                            // This is about 1% of the length, e.g. 100,000 for 10,000,000 bytes;
                            // with full 16 KiB reads, a report goes out on every 7th chunk
                            // (114,688 bytes).
                            progressIncrement = contentLength / 100;
                        }
                        int readBytes = 0;
                        // A read that returns 0 also ends the loop.
                        while ((readBytes = in.read(buffer)) > 0) {
                            // The check comes after a read, so the chunk read at the moment of
                            // stopping is dropped; data already written stays in the temporary
                            // file for a later resume.
                            if ((finished) || (cancelled)) { // 当用户主动停止下载时, 退出下载块
                            	break;
                            }
                            out.write(buffer, 0, readBytes);
                            sessionBytes += readBytes;
                            // When the length is unknown, every chunk is reported.
                            boolean refreshProgress = contentLength <= 0;
                            
                            // 更新下载进度
                            if (contentLength > 0) { // 当设置了更新步长时
                                progress += readBytes;
                                if (progress > progressIncrement) {
                                    refreshProgress = true;
                                    progress = 0;
                                }
                            }
                            if (refreshProgress && listener != null) {
                                // The report counts bytes from earlier runs plus this run, so
                                // progress continues from the resume point.
                                listener.onProgress(downLoadedBytes + sessionBytes, contentLength);
                            }
                        }
                        out.flush();
                    } else {
                        throw new IOException(new StringBuilder().append("server response code ").append(respCode).toString());
                    }
                } // 下载完成
                
                // A stop request ends quietly, calling neither onComplete nor onError, and the
                // temporary file is kept.
                if ((cancelled) || (finished)) { // 当用户主动 取消 下载动作时，直接退出
                	return;
                }
                
                // With a known length the total must match exactly, e.g. 4,000,000 resumed plus
                // 5,999,000 new against 10,000,000 fails; an unknown length skips this check.
                if ((contentLength >= 0) && (contentLength != sessionBytes + downLoadedBytes)) // 文件实际大小与下载的文件大小不吻合时，抛出异常
                {
                    throw new IOException("data size mismatch , delete the tmp file than restart downloading.");
                }
                
                File destFile = new File(savePath + File.separatorChar + fileName);
                // A copy is used rather than a rename because it drops the header and, in private
                // mode, makes the result world-readable.
                if (!copyFile(tmpFile, destFile))  // 复制并且重命名失败时，抛出异常
                {
                	 throw new IOException(new StringBuilder().append("rename file ").append(tmpFile.getName()).append(" to ").append(fileName).append(" failed.").toString());
                }
                // A leftover temporary file only logs a warning; the download still counts as
                // complete.
                if (!tmpFile.delete()) { // 删除临时文件失败, 记录日志
                    Log.w("AcmecoDownloader", "delete tmp file failed.");
                }
                // The download is marked finished before the listener runs.
                finished = true;
                if (listener != null)  // 更新下载完成
                {
                    listener.onComplete(savePath, fileName);
                }
            } catch (MalformedURLException e) {
            	 // 当下载链接不当时，提示更新失败
                if (listener != null) {
                    // Every failure, including a bad status or a size mismatch thrown above, ends
                    // in the same onError call with no detail.
                    listener.onError();
                }
            } catch (FileNotFoundException e) {
                if (listener != null) {
                    listener.onError();
                }
            } catch (IOException e) {
                if (listener != null) { // 当下载失败时， 提示更新失败 
                    listener.onError();
                }
            } finally {
            	// release the connection
                if (conn != null) {
                    conn.disconnect();
                }
                
                // close file output stream
                if (out != null) {
                    try
                    {
                        out.flush();
                        out.close();
                    }
                    catch (IOException ex)
                    {
                    }
                }
                
                // close file input stream
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException ex)
                    {
                    }
                }
                // The field is cleared on every exit, including a stop request.
                downloadThread = null;
            }
        }
    }

    /**
     * onStart is called on the thread that calls download; onProgress, onComplete and onError come
     * from the DownloadThread.
     */
    public interface DownloadListener
    {
        /**
         * 通知开始下载
         * @param url
         * @param fileName
         */
        void onStart(String url, String fileName);

        /**
         * 通知下载进度
         * @param downloaded 已经成功下载的字节总数
         * @param contentLength 声明的总的进度条的长度
         */
        void onProgress(int downloaded, int contentLength);

        /**
         * 下载完成通知
         * @param savePath 保存路径
         * @param apkName 下载文件的名称
         */
        void onComplete(String savePath, String apkName);

        /**
         * 下载出现异常时的通知
         */
        void onError();
    }

    /**
     * 文件头信息
     *
     */
    static final class FileHeader
    {
        String fileName;
        
        /**
         * The expected length in bytes, or -1 when the server gave none.
         */
        int totalSize;
        
        /**
         * the size of the file header 
         */
        static final int HEADER_SIZE = 256;
        
        
        /**
         * the header of the file 
         */
        static final String HEADER = "Acmeco Downloader";
    }
}
