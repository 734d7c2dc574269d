package com.beltavex.app.account

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/**
 * A random id for this install, made once into no-backup storage, so a restore onto another
 * install does not bring it back. Never touches Db or Kv: it runs inside Db.open.
 */
object InstallId {
    private const val FILE = "install_id"
    private val lock = Any()
    @Volatile private var cached: String? = null

    /** The id, made on first use; null when its file can be neither read nor written. */
    fun getOrNull(context: Context): String? {
        cached?.let { return it }
        synchronized(lock) {
            cached?.let { return it }
            val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, FILE))
            cached = try {
                String(file.readFully(), Charsets.US_ASCII).takeIf { it.isNotEmpty() }
            } catch (e: FileNotFoundException) {
                write(file, UUID.randomUUID().toString())
            } catch (e: IOException) {
                null
            }
            return cached
        }
    }

    private fun write(file: AtomicFile, id: String): String? {
        var out: FileOutputStream? = null
        return try {
            out = file.startWrite()
            out.write(id.toByteArray(Charsets.US_ASCII))
            file.finishWrite(out)
            id
        } catch (e: IOException) {
            out?.let { file.failWrite(it) }
            null
        }
    }
}
