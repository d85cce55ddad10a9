/*
 * Creates DefaultReadWriteStorage instances for a given name and version.
 */
package com.lormevo.android.widgets.storage

class StorageFactory {
    fun createStorage(storageName: String, version: Int): ReadWriteStorage {
        return DefaultReadWriteStorage(storageName, version)
    }
}
