package com.esri.arcgis.discovery.persistence.impl;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Keeps the documents of a configuration store as files in a folder, each under its path relative to the
 * folder. A document is replaced by writing a new file in the folder's <code>.tmp</code> and moving it into
 * place, so a reader never sees half a document.
 */
public class FSConfigPersistence {

    private static final String TEMP_DIR = ".tmp";

    private File root;

    /**
     * Opens the folder, creating it when it does not exist.
     *
     * @param location the folder's path
     * @throws IOException if the folder cannot be created
     */
    public void open(String location) throws IOException {
        File dir = new File(location);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create the folder " + dir);
        root = dir;
    }

    public File getRoot() {
        return root;
    }

    /**
     * Returns the document's bytes, or null if there is no such document.
     */
    public byte[] readBytes(String path) throws IOException {
        File file = new File(root, path);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    public void write(String path, String content) throws IOException {
        write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    public void write(String path, byte[] content) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        File tempDir = new File(root, TEMP_DIR);
        tempDir.mkdirs();
        File temp = File.createTempFile("document", ".tmp", tempDir);
        Files.write(temp.toPath(), content);
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public boolean exists(String path) {
        return new File(root, path).exists();
    }

    /**
     * Returns the sorted names of the entries of a folder, or none if there is no such folder.
     */
    public String[] list(String folder) {
        String[] names = new File(root, folder).list();
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        return names;
    }

    /**
     * Deletes a document, or a folder with everything in it.
     */
    public void delete(String path) throws IOException {
        File file = new File(root, path);
        if (!FileUtil.deleteDir(file.getPath()))
            throw new IOException("Cannot delete " + file);
    }
}
