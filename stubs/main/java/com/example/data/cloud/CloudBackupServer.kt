// STAND-IN for the cloud backup server (no real server can be had here). Sign-in is an e-mail alone,
// no password; the "server" keeps each e-mail's latest backup ZIP (made by InkpadZipManager.createExportZip)
// in a folder under the app's files dir and hands it back on the next login.
package com.example.data.cloud

import java.io.File
import java.net.URLEncoder

class CloudBackupServer(filesDir: File) {
    private val folder = File(filesDir, "cloud_backups")

    private fun backupFile(email: String) =
        File(folder, URLEncoder.encode(email.trim().lowercase(), "UTF-8") + ".zip")

    fun upload(email: String, zipBytes: ByteArray) {
        folder.mkdirs()
        backupFile(email).writeBytes(zipBytes)
    }

    fun download(email: String): ByteArray? = backupFile(email).takeIf { it.isFile }?.readBytes()
}
