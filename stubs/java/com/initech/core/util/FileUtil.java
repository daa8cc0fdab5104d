/*
 * Stand-in for INISAFE's com.initech.core.util.FileUtil: keeps a copy of a file before it is
 * overwritten.
 */
package com.initech.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    /** Copies path to path + ".bak"; a file that does not exist yet needs no copy. */
    public static void backupFile(String path) throws IOException {
        File file = new File(path);
        if (file.isFile()) {
            Files.copy(file.toPath(), new File(path + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
