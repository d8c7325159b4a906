package com.esri.arcgis.discovery.admin.store.file;

import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

/**
 * The former name of the file-system persistence; connections that still name it are given
 * {@link FSConfigPersistence}.
 */
public class FSConfigStore extends FSConfigPersistence {
}
