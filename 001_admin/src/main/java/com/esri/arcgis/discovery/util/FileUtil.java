package com.esri.arcgis.discovery.util;

import java.io.InputStream;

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
}
