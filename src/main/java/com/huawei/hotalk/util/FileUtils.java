/*
 * Copies one file, or a whole directory tree recursively, from the first path to the second. If
 * either argument is null, nothing happens. Files are streamed through 8192-byte buffers, and for
 * a directory the target folder is made first, then each child is copied under the same name.
 */
package com.huawei.hotalk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {
    public static void copyFileOrDirectory(File file, File file2) throws IOException {
        if (!(file == null || file2 == null)) {
            // When the target does not exist, its immediate parent is created with mkdir. mkdir
            // makes only one level, so a deeper missing path is not built here.
            if (!file2.exists()) {
                File file3 = new File(file2.getParent());
                if (!file3.exists()) {
                    file3.mkdir();
                }
            }
            // FileOutputStream truncates an existing target. Reading stops when read returns -1,
            // and each write uses the count read, so a final partial buffer is copied exactly. The
            // try block closes both file streams even when copying throws.
            if (file.isFile()) {
                try (FileInputStream fileInputStream = new FileInputStream(file);
                     FileOutputStream fileOutputStream = new FileOutputStream(file2)) {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    byte[] bArr = new byte[8192];
                    for (int read = bufferedInputStream.read(bArr); read != -1; read = bufferedInputStream.read(bArr)) {
                        bufferedOutputStream.write(bArr, 0, read);
                    }
                    bufferedInputStream.close();
                    bufferedOutputStream.close();
                }
            }
            // A directory gets its target folder from mkdir, then each child, file or folder, is
            // copied by a recursive call to the target path joined with File.separator.
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                file2.mkdir();
                for (int i = 0; i < listFiles.length; i++) {
                    copyFileOrDirectory(listFiles[i].getAbsoluteFile(), new File(file2.getAbsoluteFile() + File.separator + listFiles[i].getName()));
                }
            }
        }
    }
}
