package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Opens a file that ships on the class path of the given class.
     *
     * @param clazz the class whose class loader finds the file
     * @param name the file's path from the root of the class path
     * @return the file's content, or null if there is no such file (a folder, such as the root "", is no file)
     */
    public static InputStream getFileResourceAsStream(Class<?> clazz, String name) {
        if (name.isEmpty() || name.endsWith("/"))
            return null;
        return clazz.getClassLoader().getResourceAsStream(name);
    }

    /**
     * Deletes a folder with everything in it. A path whose last name is empty (such as "" or one that ends
     * with a separator) selects nothing.
     *
     * @param path the folder's path
     * @return whether the folder is gone
     */
    public static boolean deleteDir(String path) {
        if (path.isEmpty() || path.endsWith("/") || path.endsWith(File.separator))
            return false;
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        return file.delete() || !file.exists();
    }

    /**
     * Tells whether two paths name the same folder.
     *
     * @param path1 a path
     * @param path2 another path
     * @return whether both name the same existing folder
     * @throws IOException if a path cannot be resolved
     */
    public static boolean isSameDirectory(String path1, String path2) throws IOException {
        File dir1 = new File(path1);
        File dir2 = new File(path2);
        return dir1.isDirectory() && dir2.isDirectory()
                && dir1.getCanonicalFile().equals(dir2.getCanonicalFile());
    }

    /**
     * Reads a file of UTF-8 text.
     */
    public static String readFileAsString(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes UTF-8 text to a file, replacing the file when <code>overwrite</code> is set and appending to it
     * otherwise.
     */
    public static void writeStringToFile(String path, String text, boolean overwrite) throws IOException {
        if (overwrite)
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
        else
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Makes a new, empty folder in the system's temporary folder.
     *
     * @param prefix the start of the folder's name
     */
    public static File createTempDirectory(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }

    /**
     * Copies the stream to the other and closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream source = in; OutputStream target = out) {
            source.transferTo(target);
        }
    }

    /**
     * Reads a file of UTF-8 text, one element per line.
     */
    public static String[] readFileAsStringArray(String path) throws IOException {
        return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
    }

    /**
     * Deletes the files; an empty path selects nothing.
     *
     * @throws IOException if a file is there and cannot be deleted
     */
    public static void deleteFiles(String[] paths) throws IOException {
        for (String path : paths) {
            if (!path.isEmpty())
                Files.deleteIfExists(new File(path).toPath());
        }
    }

    /**
     * Returns what the filter accepts in the folder and, when <code>recursive</code>, in each of its subfolders.
     */
    public static List<File> findFiles(File dir, FileFilter filter, boolean recursive) {
        List<File> found = new ArrayList<File>();
        File[] children = dir.listFiles();
        if (children == null)
            return found;
        for (File child : children) {
            if (filter.accept(child))
                found.add(child);
            if (recursive && child.isDirectory())
                found.addAll(findFiles(child, filter, true));
        }
        return found;
    }

    /**
     * Sorts the files by their last change, the oldest first.
     */
    public static void sort(File[] files) {
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    }
}
