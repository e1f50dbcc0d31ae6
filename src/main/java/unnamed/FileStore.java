package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 文件管理
 *
 */
public final class FileStore {

    public String filesDir;
    private String externalDir;
    private boolean externalMounted;
    private Context context;

    public FileStore(Context context) {
        externalMounted = false;
        this.context = context;
        // The external storage state and path are captured once here and never refreshed.
        externalMounted = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        externalDir = Environment.getExternalStorageDirectory()
                .getPath();
        File f = this.context.getFilesDir();
        if (f == null) {
            // Fallback path, used only when getFilesDir returns null.
            filesDir = "/data/data/" + context.getPackageName() + "/files";
        } else {
            filesDir = f.getPath();
        }
    }

    /**
     * 创建文件
     *
     * @throws IOException
     */
    public static File createFile(String path, String filename) throws IOException {
        // Joined with "//", which File collapses, so "/data/x" and "a.log" give "/data/x/a.log".
        // Parent directories are not created, so a missing path makes createNewFile throw
        // IOException.
        File file = new File(path + "//" + filename);
        if (file.exists() == false) {
            file.createNewFile();
        }
        return file;
    }

    /**
     * 删除文件
     *
     */
    public static boolean deleteFile(String path, String filename) {
        boolean result = false;
        File file = new File(path + "//" + filename);
        // Returns false for a missing file, a directory or a failed delete.
        if (file.exists() && !file.isDirectory()) result = file.delete();
        return result;
    }

    /**
     * 向文件末尾写入数据
     *
     * @return 是否写入成功
     */
    public static boolean appendToFile(String filebuffer, String path, String filename) {
        try {
            File file = new File(path + "//" + filename);
            if (file.exists() == false) {
                file.createNewFile();
            }
            // Seeks to the current length so the write appends. Bytes use the platform charset,
            // and any failure returns false.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                raf.seek(file.length());
                raf.write(filebuffer.getBytes());
            } finally {
                raf.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 读取文件最后一行内容
     *
     */
    public static String readLastLine(String path, String filename) {
        // Returns "" when the file is missing, unreadable or empty. The whole file is read to
        // reach its last line.
        String ret = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(path + "//" + filename));
            try {
                String line = null;
                while ((line = br.readLine()) != null) {
                    ret = line;
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
        }
        return ret;
    }
}
