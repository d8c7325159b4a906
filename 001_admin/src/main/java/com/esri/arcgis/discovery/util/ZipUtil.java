package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives.
 */
public class ZipUtil {

    /**
     * Extracts the archive into the folder. An entry whose path would lead outside the folder is refused.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir).getCanonicalFile();
        try (ZipFile zip = new ZipFile(zipPath)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                File target = new File(dest, entry.getName()).getCanonicalFile();
                if (!target.toPath().startsWith(dest.toPath()))
                    throw new IOException("The entry " + entry.getName() + " lies outside " + destDir);
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Writes an archive of the given entries.
     *
     * @param zipPath the archive's path
     * @param names the entries' names
     * @param contents the entries' contents, in the order of their names
     */
    public static void zip(String zipPath, String[] names, byte[][] contents) throws IOException {
        try (OutputStream file = new FileOutputStream(zipPath)) {
            zip(file, names, contents);
        }
    }

    /**
     * Writes an archive of the given entries to the stream, which is left open.
     */
    public static void zip(OutputStream out, String[] names, byte[][] contents) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        for (int i = 0; i < names.length; i++) {
            zip.putNextEntry(new ZipEntry(names[i]));
            zip.write(contents[i]);
            zip.closeEntry();
        }
        zip.finish();
    }
}
