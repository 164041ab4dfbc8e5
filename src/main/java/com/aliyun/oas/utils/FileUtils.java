/*
 * Creates a file after making any missing parent folders.
 */
package com.aliyun.oas.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    /**
     * Creates the file, and its missing parent folders first.
     */
    public static boolean createNewFile(File file) throws IOException {
        // getAbsoluteFile gives a bare file name the working directory as its parent;
        // createNewFile returns false when the file already exists.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Create folder failed: " + parent.getAbsolutePath());
        }
        return file.createNewFile();
    }
}
