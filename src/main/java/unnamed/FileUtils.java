package unnamed;

import java.io.File;

/**
 * 文件工具.
 */
public class FileUtils {

    /**
     * 删除文件或目录(连同其中的所有内容).
     */
    public static boolean deleteRecursively(String path) {
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteRecursively(children[i]);
            }
        }
        return file.delete();
    }
}
