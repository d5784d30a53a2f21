/*
 * Stand-in for the discovery provider that newer game plug-ins declare (authority
 * "<game package>.clarkkent.discovery"): it tells the app which port the plug-in's first stage
 * listens on. Here it serves the port of the GamePluginServer it is given.
 */
package com.clarkkent.plugin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

class LocationDiscoveryProvider(private val server: GamePluginServer) : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
        if (method == "getLocationEndpoint") Bundle().apply { putInt("ckLocationPort", server.firstStagePort) } else null

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
