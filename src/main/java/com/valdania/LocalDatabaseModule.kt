/*
 * Stores and queries a device-local SQLite database of location history, favorite locations,
 * recent searches, route history and route favorites on behalf of React Native JavaScript. Each
 * public method first checks its arguments and rejects the promise with INVALID_ARGUMENTS_ERROR
 * before any database access. The database work itself runs inside execute, which resolves with
 * the block's result or rejects with DATABASE_OPERATION_ERROR. All methods share one
 * LocationDatabaseHelper, and writes that touch several rows are grouped into one transaction.
 * Helpers build LIKE filters from free text and coordinates, page results newest first, chunk id
 * lists, and read large route JSON columns in slices.
 */
package com.valdania

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * Collection keys from JavaScript are resolved through SavedListKind, whose storageName, isRoute
 * and isFavorite choose the table, the columns and the row reader. Numbers cross the bridge as
 * doubles, so ids and timestamps are sent out with putDouble and read in as Double.
 */
class LocalDatabaseModule(
    private val reactContext: ReactApplicationContext,
    databaseName: String
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * The single helper is shared by every method and closed in invalidate, so no method may use
     * it after the module is invalidated.
     */
    private val databaseHelper = LocationDatabaseHelper(reactContext, databaseName)

    /**
     * JavaScript finds this module under MODULE_NAME.
     */
    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun initialize(promise: Promise) {
        // Touching writableDatabase opens the database now, so an open failure is reported through
        // this promise instead of surfacing in a later call.
        execute(promise) {
            databaseHelper.writableDatabase
            null
        }
    }

    @ReactMethod
    fun listHistory(page: Int, pageSize: Int, query: String?, promise: Promise) {
        // Page is zero-based: page 0 is accepted and only pageSize must be above zero.
        if (!isValidPage(page, pageSize)) {
            promise.reject(
                INVALID_ARGUMENTS_ERROR,
                "History page and page size must be positive."
            )
            return
        }

        execute(promise) {
            // A null or blank query gives null selection and null arguments, which lists every
            // row; otherwise the predicates from historySelection and the patterns from
            // historySelectionArgs must have the same count and order.
            databaseHelper.readableDatabase.query(
                HISTORY_TABLE,
                HISTORY_COLUMNS,
                historySelection(query),
                historySelectionArgs(query),
                null,
                null,
                LIST_ORDER,
                pageLimit(page, pageSize)
            ).use { cursor ->
                Arguments.createArray().apply {
                    // Rows come back newest first per LIST_ORDER, and each one is turned into a
                    // map by readHistory.
                    while (cursor.moveToNext()) {
                        pushMap(readHistory(cursor))
                    }
                }
            }
        }
    }

    @ReactMethod
    fun listFavorites(page: Int, pageSize: Int, query: String?, promise: Promise) {
        if (!isValidPage(page, pageSize)) {
            promise.reject(
                INVALID_ARGUMENTS_ERROR,
                "Favorite page and page size must be positive."
            )
            return
        }

        execute(promise) {
            databaseHelper.readableDatabase.query(
                FAVORITES_TABLE,
                FAVORITE_COLUMNS,
                favoriteSelection(query),
                favoriteSelectionArgs(query),
                null,
                null,
                LIST_ORDER,
                pageLimit(page, pageSize)
            ).use { cursor ->
                Arguments.createArray().apply {
                    while (cursor.moveToNext()) {
                        pushMap(readFavorite(cursor))
                    }
                }
            }
        }
    }

    @ReactMethod
    fun listFavoriteCoordinates(promise: Promise) {
        execute(promise) {
            // There is no selection, order or limit, so every favorite is returned in whatever
            // order SQLite yields.
            databaseHelper.readableDatabase.query(
                FAVORITES_TABLE,
                arrayOf("longitude_e7", "latitude_e7"),
                null,
                null,
                null,
                null,
                null
            ).use { cursor ->
                Arguments.createArray().apply {
                    while (cursor.moveToNext()) {
                        pushMap(Arguments.createMap().apply {
                            // Indexes 0 and 1 follow the projection order given above, so the two
                            // arrays must stay in step.
                            putInt("longitudeE7", cursor.getInt(0))
                            putInt("latitudeE7", cursor.getInt(1))
                        })
                    }
                }
            }
        }
    }

    @ReactMethod
    fun listRecordIds(collection: String, promise: Promise) {
        // An unknown key rejects before any query; route collections are accepted here as well,
        // since only the id column is read.
        val kind = SavedListKind.fromKey(collection)
        if (kind == null) {
            rejectCollection(promise, collection)
            return
        }

        execute(promise) {
            databaseHelper.readableDatabase.query(
                kind.storageName,
                arrayOf("id"),
                null,
                null,
                null,
                null,
                LIST_ORDER
            ).use { cursor ->
                Arguments.createArray().apply {
                    while (cursor.moveToNext()) {
                        // Ids are sent as doubles because that is how the bridge carries numbers.
                        pushDouble(cursor.getLong(0).toDouble())
                    }
                }
            }
        }
    }

    @ReactMethod
    fun getLocations(collection: String, ids: ReadableArray, promise: Promise) {
        // takeUnless drops route kinds, so only location collections get past this check.
        val kind = SavedListKind.fromKey(collection)?.takeUnless { it.isRoute }
        if (kind == null) {
            rejectCollection(promise, collection)
            return
        }
        // Malformed ids reject with the validation message before the database is touched.
        val identities = try {
            readIdArguments(ids, "Location")
        } catch (error: IllegalArgumentException) {
            promise.reject(INVALID_ARGUMENTS_ERROR, error.message, error)
            return
        }

        execute(promise) {
            Arguments.createArray().apply {
                // Results follow queryByIds order, which is LIST_ORDER within each chunk of ids
                // and not the order of the ids passed in; ids with no matching row are simply
                // absent.
                queryByIds(kind, identities, locationColumns(kind)) { cursor ->
                    pushMap(readLocation(kind, cursor))
                }
            }
        }
    }

    @ReactMethod
    fun addHistory(
        longitudeE7: Int,
        latitudeE7: Int,
        label: String,
        timestamp: Double,
        promise: Promise
    ) {
        // A timestamp that is NaN or infinite is rejected, and the fraction of a valid one is
        // dropped later by toLong.
        if (label.isBlank() || !timestamp.isFinite()) {
            promise.reject(INVALID_ARGUMENTS_ERROR, "History label and timestamp are required.")
            return
        }

        execute(promise) {
            databaseHelper.writableDatabase.apply {
                // The de-duplicate, insert and trim steps share one transaction, so a failure
                // leaves the history exactly as it was.
                beginTransaction()
                try {
                    val values = ContentValues().apply {
                        put("longitude_e7", longitudeE7)
                        put("latitude_e7", latitudeE7)
                        put("label", label)
                        // toLong truncates toward zero, so 1700.9 is stored as 1700.
                        put("created_at", timestamp.toLong())
                    }
                    // Removing any earlier entry at the same coordinates before the insert moves
                    // that place to the top instead of listing it twice.
                    delete(
                        HISTORY_TABLE,
                        "longitude_e7 = ? AND latitude_e7 = ?",
                        arrayOf(longitudeE7.toString(), latitudeE7.toString())
                    )
                    // insertOrThrow turns a failed insert into an exception, which rolls back the
                    // transaction and rejects through execute.
                    insertOrThrow(HISTORY_TABLE, null, values)
                    // Trimming runs after the insert so the new row counts toward the cap; with
                    // 100 rows already stored, the oldest by LIST_ORDER is deleted and 100 remain.
                    delete(
                        HISTORY_TABLE,
                        """
                        id NOT IN (
                            SELECT id FROM $HISTORY_TABLE
                            ORDER BY $LIST_ORDER
                            LIMIT ?
                        )
                        """.trimIndent(),
                        arrayOf(HISTORY_LIMIT.toString())
                    )
                    // Without this call, endTransaction rolls back every step above.
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
            null
        }
    }

    @ReactMethod
    fun addRouteHistory(record: ReadableMap, promise: Promise) {
        val values = try {
            readRouteValues(record)
        } catch (error: IllegalArgumentException) {
            promise.reject(INVALID_ARGUMENTS_ERROR, error.message, error)
            return
        }

        execute(promise) {
            databaseHelper.writableDatabase.apply {
                beginTransaction()
                try {
                    // Routes are de-duplicated by signature rather than coordinates, and the same
                    // HISTORY_LIMIT cap is then applied to this table on its own.
                    delete(
                        ROUTE_HISTORY_TABLE,
                        "signature = ?",
                        arrayOf(values.getAsString("signature"))
                    )
                    insertOrThrow(ROUTE_HISTORY_TABLE, null, values)
                    delete(
                        ROUTE_HISTORY_TABLE,
                        """
                        id NOT IN (
                            SELECT id FROM $ROUTE_HISTORY_TABLE
                            ORDER BY $LIST_ORDER
                            LIMIT ?
                        )
                        """.trimIndent(),
                        arrayOf(HISTORY_LIMIT.toString())
                    )
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
            null
        }
    }

    @ReactMethod
    fun saveFavorite(
        longitudeE7: Int,
        latitudeE7: Int,
        originalLabel: String,
        timestamp: Double,
        promise: Promise
    ) {
        // The label is stored twice, as original_label and label, so updateFavorite can later
        // change label while original_label keeps the first value.
        if (originalLabel.isBlank() || !timestamp.isFinite()) {
            promise.reject(INVALID_ARGUMENTS_ERROR, "Favorite label and timestamp are required.")
            return
        }

        execute(promise) {
            databaseHelper.writableDatabase.apply {
                beginTransaction()
                try {
                    val values = ContentValues().apply {
                        put("longitude_e7", longitudeE7)
                        put("latitude_e7", latitudeE7)
                        put("original_label", originalLabel)
                        put("label", originalLabel)
                        put("created_at", timestamp.toLong())
                        put("updated_at", timestamp.toLong())
                    }
                    // CONFLICT_IGNORE keeps any existing row that the insert would conflict with,
                    // so saving again does not overwrite the stored label or timestamps.
                    insertWithOnConflict(
                        FAVORITES_TABLE,
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE
                    )
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
            null
        }
    }

    @ReactMethod
    fun getFavorite(longitudeE7: Int, latitudeE7: Int, promise: Promise) {
        execute(promise) {
            databaseHelper.readableDatabase.query(
                FAVORITES_TABLE,
                FAVORITE_COLUMNS,
                "longitude_e7 = ? AND latitude_e7 = ?",
                arrayOf(longitudeE7.toString(), latitudeE7.toString()),
                null,
                null,
                null,
                "1"
            ).use { cursor ->
                if (cursor.moveToFirst()) readFavorite(cursor) else null
            }
        }
    }

    @ReactMethod
    fun updateFavorite(id: Double, label: String, timestamp: Double, promise: Promise) {
        // isValidRecordId requires a finite, non-negative whole number, so 12.0 passes while 12.5
        // and -1.0 are rejected.
        if (!id.isValidRecordId() || label.isBlank() || !timestamp.isFinite()) {
            promise.reject(
                INVALID_ARGUMENTS_ERROR,
                "Favorite id, label, and timestamp are invalid."
            )
            return
        }

        execute(promise) {
            val updated = databaseHelper.writableDatabase.update(
                FAVORITES_TABLE,
                ContentValues().apply {
                    // The label is trimmed here, whereas saveFavorite stores its label untrimmed.
                    put("label", label.trim())
                    put("updated_at", timestamp.toLong())
                },
                "id = ?",
                arrayOf(id.toLong().toString())
            )
            // check throws IllegalStateException when no row matched; execute catches it, so a
            // missing id rejects with DATABASE_OPERATION_ERROR rather than
            // INVALID_ARGUMENTS_ERROR.
            check(updated == 1) { "Favorite id ${id.toLong()} was not found." }
            null
        }
    }

    @ReactMethod
    fun removeFavorite(longitudeE7: Int, latitudeE7: Int, promise: Promise) {
        execute(promise) {
            databaseHelper.writableDatabase.delete(
                FAVORITES_TABLE,
                "longitude_e7 = ? AND latitude_e7 = ?",
                arrayOf(longitudeE7.toString(), latitudeE7.toString())
            )
            null
        }
    }

    @ReactMethod
    fun removeRecords(collection: String, ids: ReadableArray, promise: Promise) {
        val kind = SavedListKind.fromKey(collection)
        if (kind == null) {
            rejectCollection(promise, collection)
            return
        }
        val identities = try {
            readIdArguments(ids, "Record")
        } catch (error: IllegalArgumentException) {
            promise.reject(INVALID_ARGUMENTS_ERROR, error.message, error)
            return
        }

        execute(promise) {
            databaseHelper.writableDatabase.apply {
                beginTransaction()
                try {
                    // Ids are deleted in groups of at most MAX_ID_ARGUMENTS bound parameters;
                    // 1,200 ids become statements of 500, 500 and 200, and all of them commit or
                    // roll back together.
                    identities.asList().chunked(MAX_ID_ARGUMENTS).forEach { chunk ->
                        delete(
                            kind.storageName,
                            "id IN (${placeholders(chunk.size)})",
                            chunk.toTypedArray()
                        )
                    }
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
            null
        }
    }

    @ReactMethod
    fun saveRecentSearch(
        longitudeE7: Int,
        latitudeE7: Int,
        label: String,
        timestamp: Double,
        promise: Promise
    ) {
        if (label.isBlank() || !timestamp.isFinite()) {
            promise.reject(
                INVALID_ARGUMENTS_ERROR,
                "Recent search label and timestamp are required."
            )
            return
        }

        execute(promise) {
            databaseHelper.writableDatabase.apply {
                beginTransaction()
                try {
                    val values = ContentValues().apply {
                        put("longitude_e7", longitudeE7)
                        put("latitude_e7", latitudeE7)
                        put("label", label)
                        put("selected_at", timestamp.toLong())
                    }
                    // CONFLICT_REPLACE deletes any row the new one conflicts with before
                    // inserting, so a repeated search takes the new label and selected_at.
                    insertWithOnConflict(
                        RECENT_SEARCHES_TABLE,
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                    // rowid is used because this table is read without an id column; every row
                    // outside the RECENT_SEARCH_LIMIT newest by selected_at is deleted.
                    delete(
                        RECENT_SEARCHES_TABLE,
                        """
                        rowid NOT IN (
                            SELECT rowid FROM $RECENT_SEARCHES_TABLE
                            ORDER BY selected_at DESC
                            LIMIT ?
                        )
                        """.trimIndent(),
                        arrayOf(RECENT_SEARCH_LIMIT.toString())
                    )
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
            null
        }
    }

    @ReactMethod
    fun listRecentSearches(limit: Int, promise: Promise) {
        // This limit is independent of RECENT_SEARCH_LIMIT, so asking for more than the stored
        // count simply returns every stored row.
        if (limit <= 0) {
            promise.reject(
                INVALID_ARGUMENTS_ERROR,
                "Recent search limit must be positive."
            )
            return
        }

        execute(promise) {
            databaseHelper.readableDatabase.query(
                RECENT_SEARCHES_TABLE,
                RECENT_SEARCH_COLUMNS,
                null,
                null,
                null,
                null,
                "selected_at DESC",
                limit.toString()
            ).use { cursor ->
                Arguments.createArray().apply {
                    while (cursor.moveToNext()) {
                        pushMap(readRecentSearch(cursor))
                    }
                }
            }
        }
    }

    @ReactMethod
    fun clearRecentSearches(promise: Promise) {
        execute(promise) {
            databaseHelper.writableDatabase.delete(RECENT_SEARCHES_TABLE, null, null)
            null
        }
    }

    @ReactMethod
    fun countRecords(collection: String, promise: Promise) {
        val kind = SavedListKind.fromKey(collection)
        if (kind == null) {
            rejectCollection(promise, collection)
            return
        }

        execute(promise) {
            // queryNumEntries returns a long that is converted to a double for the bridge; any
            // collection kind, route or location, is counted.
            DatabaseUtils.queryNumEntries(databaseHelper.readableDatabase, kind.storageName)
                .toDouble()
        }
    }

    @ReactMethod
    fun listRoutes(
        collection: String,
        page: Int,
        pageSize: Int,
        query: String?,
        promise: Promise
    ) {
        // takeIf keeps only route kinds, the opposite of the filter in getLocations.
        val kind = SavedListKind.fromKey(collection)?.takeIf { it.isRoute }
        if (kind == null) {
            rejectCollection(promise, collection)
            return
        }
        if (!isValidPage(page, pageSize)) {
            promise.reject(
                INVALID_ARGUMENTS_ERROR,
                "Route page and page size must be positive."
            )
            return
        }

        execute(promise) {
            databaseHelper.readableDatabase.query(
                kind.storageName,
                routeColumns(kind),
                routeSelection(query),
                routeSelectionArgs(query),
                null,
                null,
                LIST_ORDER,
                pageLimit(page, pageSize)
            ).use { cursor ->
                Arguments.createArray().apply {
                    while (cursor.moveToNext()) {
                        // withGeometry = false leaves out geometry_json and leg_distances_json,
                        // though readRoute still runs an extra query per row for pointsJson.
                        pushMap(readRoute(kind, cursor, withGeometry = false))
                    }
                }
            }
        }
    }

    @ReactMethod
    fun getRoutes(collection: String, ids: ReadableArray, promise: Promise) {
        val kind = SavedListKind.fromKey(collection)?.takeIf { it.isRoute }
        if (kind == null) {
            rejectCollection(promise, collection)
            return
        }
        val identities = try {
            readIdArguments(ids, "Route")
        } catch (error: IllegalArgumentException) {
            promise.reject(INVALID_ARGUMENTS_ERROR, error.message, error)
            return
        }

        execute(promise) {
            Arguments.createArray().apply {
                // Unlike listRoutes, each route carries geometryJson and legDistancesJson, so
                // every route row costs at least four queries in total.
                queryByIds(kind, identities, routeColumns(kind)) { cursor ->
                    pushMap(readRoute(kind, cursor, withGeometry = true))
                }
            }
        }
    }

    @ReactMethod
    fun saveRouteFavorite(record: ReadableMap, promise: Promise) {
        val values = try {
            // A new favorite starts with original_name equal to name and updated_at equal to
            // created_at, taken from the validated route values.
            readRouteValues(record).apply {
                put("original_name", getAsString("name"))
                put("updated_at", getAsLong("created_at"))
            }
        } catch (error: IllegalArgumentException) {
            promise.reject(INVALID_ARGUMENTS_ERROR, error.message, error)
            return
        }

        execute(promise) {
            // With CONFLICT_IGNORE an existing conflicting route favorite is left as it was, and
            // the promise resolves null either way.
            databaseHelper.writableDatabase.insertWithOnConflict(
                ROUTE_FAVORITES_TABLE,
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
            )
            null
        }
    }

    @ReactMethod
    fun getRouteFavorite(signature: String, promise: Promise) {
        // The full string must be 64 lowercase hex characters, so uppercase hex or a 63-character
        // value rejects before any query.
        if (!ROUTE_SIGNATURE_PATTERN.matches(signature)) {
            promise.reject(
                INVALID_ARGUMENTS_ERROR,
                "Route signature must be a SHA-256 hex string."
            )
            return
        }

        execute(promise) {
            databaseHelper.readableDatabase.query(
                ROUTE_FAVORITES_TABLE,
                arrayOf("id", "name"),
                "signature = ?",
                arrayOf(signature),
                null,
                null,
                null,
                "1"
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    null
                } else {
                    Arguments.createMap().apply {
                        // Only id and name are returned, which is enough to show that the route is
                        // a favorite and to call renameRouteFavorite.
                        putDouble("id", cursor.getLong(0).toDouble())
                        putString("name", cursor.getString(1))
                    }
                }
            }
        }
    }

    @ReactMethod
    fun renameRouteFavorite(
        id: Double,
        name: String,
        timestamp: Double,
        promise: Promise
    ) {
        if (!id.isValidRecordId() || name.isBlank() || !timestamp.isFinite()) {
            promise.reject(
                INVALID_ARGUMENTS_ERROR,
                "Route favorite id, name, and timestamp are invalid."
            )
            return
        }

        execute(promise) {
            val updated = databaseHelper.writableDatabase.update(
                ROUTE_FAVORITES_TABLE,
                ContentValues().apply {
                    put("name", name.trim())
                    put("updated_at", timestamp.toLong())
                },
                "id = ?",
                arrayOf(id.toLong().toString())
            )
            // As in updateFavorite, a missing id becomes an IllegalStateException and rejects with
            // DATABASE_OPERATION_ERROR; original_name stays unchanged.
            check(updated == 1) { "Route favorite id ${id.toLong()} was not found." }
            null
        }
    }

    @ReactMethod
    fun removeRouteFavorite(signature: String, promise: Promise) {
        if (!ROUTE_SIGNATURE_PATTERN.matches(signature)) {
            promise.reject(
                INVALID_ARGUMENTS_ERROR,
                "Route signature must be a SHA-256 hex string."
            )
            return
        }

        execute(promise) {
            databaseHelper.writableDatabase.delete(
                ROUTE_FAVORITES_TABLE,
                "signature = ?",
                arrayOf(signature)
            )
            null
        }
    }

    @ReactMethod
    fun importFavorites(
        locations: ReadableArray,
        routes: ReadableArray,
        timestamp: Double,
        promise: Promise
    ) {
        val locationValues: List<ContentValues>
        val routeValues: List<ContentValues>
        try {
            // Every record is validated and converted before any write, so one bad entry rejects
            // the whole import and nothing is stored.
            if (!timestamp.isFinite() || timestamp < 0) {
                throw IllegalArgumentException("Import timestamp is invalid.")
            }
            if (locations.size() + routes.size() <= 0) {
                throw IllegalArgumentException("Import must contain at least one record.")
            }
            // Each location is read by readMapAt and readImportedLocation, which reject non-object
            // entries, coordinates that are not whole numbers, and blank labels.
            locationValues = (0 until locations.size()).map { index ->
                readImportedLocation(readMapAt(locations, index, "Location"), timestamp.toLong())
            }
            // The route must still carry its own timestamp field to pass readRouteValues, but
            // created_at is then overwritten with the import timestamp.
            routeValues = (0 until routes.size()).map { index ->
                readRouteValues(readMapAt(routes, index, "Route")).apply {
                    put("created_at", timestamp.toLong())
                    put("original_name", getAsString("name"))
                    put("updated_at", timestamp.toLong())
                }
            }
        } catch (error: IllegalArgumentException) {
            promise.reject(INVALID_ARGUMENTS_ERROR, error.message, error)
            return
        }

        execute(promise) {
            // All inserts share one transaction, so a thrown error undoes every insert made before
            // it.
            databaseHelper.writableDatabase.run {
                beginTransaction()
                try {
                    var locationsAdded = 0
                    // An insert that returns -1, which includes a conflict ignored under
                    // CONFLICT_IGNORE, counts as not added.
                    locationValues.forEach { values ->
                        if (insertWithOnConflict(
                                FAVORITES_TABLE,
                                null,
                                values,
                                SQLiteDatabase.CONFLICT_IGNORE
                            ) != -1L
                        ) {
                            locationsAdded += 1
                        }
                    }
                    var routesAdded = 0
                    routeValues.forEach { values ->
                        if (insertWithOnConflict(
                                ROUTE_FAVORITES_TABLE,
                                null,
                                values,
                                SQLiteDatabase.CONFLICT_IGNORE
                            ) != -1L
                        ) {
                            routesAdded += 1
                        }
                    }
                    setTransactionSuccessful()
                    // The map is built inside try, so it is the value of run and becomes the
                    // resolved result after endTransaction commits.
                    Arguments.createMap().apply {
                        putInt("locationsAdded", locationsAdded)
                        putInt("routesAdded", routesAdded)
                        // skipped is total minus added; with 3 locations and 2 routes of which 1
                        // location and 1 route were ignored, the result is 2 added, 1 added and 2
                        // skipped.
                        putInt(
                            "skipped",
                            locationValues.size + routeValues.size - locationsAdded - routesAdded
                        )
                    }
                } finally {
                    endTransaction()
                }
            }
        }
    }

    @ReactMethod
    fun searchRecords(scope: String, page: Int, pageSize: Int, query: String, promise: Promise) {
        // The scope picks a matching pair of location and route kinds; any other string rejects at
        // once.
        val searchKinds =
            when (scope) {
                SCOPE_FAVORITES -> {
                    SavedListKind.FAVORITE_LOCATIONS to SavedListKind.FAVORITE_ROUTES
                }
                SCOPE_HISTORY -> {
                    SavedListKind.HISTORY_LOCATIONS to SavedListKind.HISTORY_ROUTES
                }
                else -> {
                    promise.reject(
                        INVALID_ARGUMENTS_ERROR,
                        "Search scope is not supported: $scope"
                    )
                    return
                }
            }
        val (locationKind, routeKind) = searchKinds
        // Unlike the list methods, search needs a non-blank query, so searchRecords never returns
        // unfiltered rows.
        if (!isValidPage(page, pageSize) || query.isBlank()) {
            promise.reject(
                INVALID_ARGUMENTS_ERROR,
                "Search page, page size, and query are invalid."
            )
            return
        }

        execute(promise) {
            val database = databaseHelper.readableDatabase
            // Favorites match either label column and history matches only label; both add the
            // same coordinate predicates.
            val locationSelection =
                if (locationKind.isFavorite) favoriteSelection(query) else historySelection(query)
            val locationArguments =
                if (locationKind.isFavorite) favoriteSelectionArgs(query) else historySelectionArgs(query)
            // The union returns only type, id and created_at, so ordering and paging span both
            // tables before any full row is loaded. For example, location 7 and route 3 at time
            // 100 and location 9 at time 90 come back as location 7, route 3, location 9, because
            // 'location' sorts before 'route' on equal times.
            val sql =
                """
                SELECT 'location' AS type, id, created_at FROM ${locationKind.storageName} WHERE $locationSelection
                UNION ALL
                SELECT 'route' AS type, id, created_at FROM ${routeKind.storageName} WHERE ${routeSelection(query)}
                ORDER BY created_at DESC, type ASC, id DESC
                LIMIT ${pageLimit(page, pageSize)}
                """.trimIndent()
            // Location arguments come first because their placeholders come first in the SQL;
            // swapping the two lists would bind patterns to the wrong predicates.
            val arguments = (locationArguments ?: emptyArray()).asList() +
                (routeSelectionArgs(query) ?: emptyArray()).asList()
            // Each entry in ordered is a type and id pair, in the final page order.
            val ordered = database.rawQuery(sql, arguments.toTypedArray()).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(cursor.getString(0) to cursor.getLong(1))
                    }
                }
            }
            // Full rows are keyed by id because queryByIds returns them in its own order, not in
            // the union's order.
            val locations = linkedMapOf<Long, WritableMap>()
            queryByIds(
                locationKind,
                ordered.filter { it.first == "location" }.map { it.second.toString() }.toTypedArray(),
                locationColumns(locationKind)
            ) { cursor ->
                locations[cursor.getLong(cursor.getColumnIndexOrThrow("id"))] = readLocation(locationKind, cursor)
            }
            val routes = linkedMapOf<Long, WritableMap>()
            queryByIds(
                routeKind,
                ordered.filter { it.first == "route" }.map { it.second.toString() }.toTypedArray(),
                routeColumns(routeKind)
            ) { cursor ->
                routes[cursor.getLong(cursor.getColumnIndexOrThrow("id"))] =
                    readRoute(routeKind, cursor, withGeometry = false)
            }

            // Walking ordered restores the union's order; remove returns null when a row vanished
            // between the two queries, and that entry is skipped rather than sent empty.
            Arguments.createArray().apply {
                ordered.forEach { (type, id) ->
                    val record = if (type == "location") locations.remove(id) else routes.remove(id)
                    if (record != null) {
                        pushMap(Arguments.createMap().apply {
                            putString("type", type)
                            putMap("record", record)
                        })
                    }
                }
            }
        }
    }

    /**
     * Any Exception thrown by the action, including the IllegalStateException from check, rejects
     * with one generic message; otherwise the promise resolves with the action's value, which may
     * be null.
     */
    private fun execute(promise: Promise, action: () -> Any?) {
        try {
            promise.resolve(action())
        } catch (error: Exception) {
            promise.reject(DATABASE_OPERATION_ERROR, "Local database operation failed.", error)
        }
    }

    /**
     * The helper is closed before the base class invalidates, and no method reopens it afterward.
     */
    override fun invalidate() {
        databaseHelper.close()
        super.invalidate()
    }

    /**
     * Builds an OR of predicates: one on label for the whole query, plus four per numeric term
     * matching the stored E7 integer and the six-decimal degree text. For "121.5, 25.03", that
     * gives 1 + 2 × 4 = 9 placeholders.
     */
    private fun historySelection(query: String?): String? {
        if (query.isNullOrBlank()) return null
        val textPredicates = listOf("label COLLATE NOCASE LIKE ? ESCAPE '\\'")
        // Dividing by 10000000.0 turns 1215000000 into "121.500000", which the pattern "%121.5%"
        // matches.
        val coordinatePredicates = coordinateSearchTerms(query).flatMap {
            listOf(
                "CAST(longitude_e7 AS TEXT) LIKE ? ESCAPE '\\'",
                "CAST(latitude_e7 AS TEXT) LIKE ? ESCAPE '\\'",
                "printf('%.6f', longitude_e7 / 10000000.0) LIKE ? ESCAPE '\\'",
                "printf('%.6f', latitude_e7 / 10000000.0) LIKE ? ESCAPE '\\'"
            )
        }
        // The parentheses keep the OR group together when it is combined with other conditions.
        return (textPredicates + coordinatePredicates).joinToString(
            prefix = "(",
            separator = " OR ",
            postfix = ")"
        )
    }

    /**
     * Must return exactly as many arguments, in the same order, as historySelection has
     * placeholders; the label pattern comes first, then four copies of each term's pattern.
     */
    private fun historySelectionArgs(query: String?): Array<String>? {
        if (query.isNullOrBlank()) return null
        // The label is matched against the whole trimmed query, including any numbers, not just
        // its non-numeric words.
        val textPattern = likePattern(query)
        val coordinateArguments = coordinateSearchTerms(query).flatMap { term ->
            val pattern = "%${escapeLikeQuery(term)}%"
            listOf(pattern, pattern, pattern, pattern)
        }
        return (listOf(textPattern) + coordinateArguments).toTypedArray()
    }

    private fun readHistory(cursor: android.database.Cursor): WritableMap =
        Arguments.createMap().apply {
            putDouble("id", cursor.getLong(cursor.getColumnIndexOrThrow("id")).toDouble())
            putInt("longitudeE7", cursor.getInt(cursor.getColumnIndexOrThrow("longitude_e7")))
            putInt("latitudeE7", cursor.getInt(cursor.getColumnIndexOrThrow("latitude_e7")))
            putString("label", cursor.getString(cursor.getColumnIndexOrThrow("label")))
            putDouble(
                "createdAt",
                cursor.getLong(cursor.getColumnIndexOrThrow("created_at")).toDouble()
            )
        }

    /**
     * Same layout as historySelection, but with two text predicates for label and original_label,
     * so "121.5, 25.03" yields 2 + 8 = 10 placeholders.
     */
    private fun favoriteSelection(query: String?): String? {
        if (query.isNullOrBlank()) return null
        val textPredicates = listOf(
            "label COLLATE NOCASE LIKE ? ESCAPE '\\'",
            "original_label COLLATE NOCASE LIKE ? ESCAPE '\\'"
        )
        val coordinatePredicates = coordinateSearchTerms(query).flatMap {
            listOf(
                "CAST(longitude_e7 AS TEXT) LIKE ? ESCAPE '\\'",
                "CAST(latitude_e7 AS TEXT) LIKE ? ESCAPE '\\'",
                "printf('%.6f', longitude_e7 / 10000000.0) LIKE ? ESCAPE '\\'",
                "printf('%.6f', latitude_e7 / 10000000.0) LIKE ? ESCAPE '\\'"
            )
        }
        return (textPredicates + coordinatePredicates).joinToString(
            prefix = "(",
            separator = " OR ",
            postfix = ")"
        )
    }

    /**
     * Two copies of the text pattern match the two text predicates in favoriteSelection.
     */
    private fun favoriteSelectionArgs(query: String?): Array<String>? {
        if (query.isNullOrBlank()) return null
        val textPattern = likePattern(query)
        val coordinateArguments = coordinateSearchTerms(query).flatMap { term ->
            val pattern = "%${escapeLikeQuery(term)}%"
            listOf(pattern, pattern, pattern, pattern)
        }
        // The order is label, original_label, then four arguments per coordinate term, matching
        // favoriteSelection exactly.
        return (listOf(textPattern, textPattern) + coordinateArguments).toTypedArray()
    }

    /**
     * The value is trimmed before escaping, so surrounding spaces never become part of the
     * pattern.
     */
    private fun likePattern(value: String): String =
        "%${escapeLikeQuery(value.trim())}%"

    /**
     * The full-width comma is changed to ',' before splitting on commas and whitespace; only
     * tokens that parse as finite doubles are kept, so "NaN" and "Infinity" are dropped and
     * "Taipei 101" yields just "101".
     */
    private fun coordinateSearchTerms(value: String): List<String> =
        value.replace('，', ',').trim().split(Regex("[,\\s]+")).filter {
            it.toDoubleOrNull()?.isFinite() == true
        }

    /**
     * Backslash is escaped first so the backslashes added for % and _ are not doubled; "50%_off"
     * becomes "50\%\_off", which every predicate reads with ESCAPE '\'.
     */
    private fun escapeLikeQuery(value: String): String =
        value
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")

    /**
     * Reads columns by name, so the cursor must include every FAVORITE_COLUMNS entry or
     * getColumnIndexOrThrow throws and the call rejects.
     */
    private fun readFavorite(cursor: android.database.Cursor): WritableMap =
        Arguments.createMap().apply {
            putDouble("id", cursor.getLong(cursor.getColumnIndexOrThrow("id")).toDouble())
            putInt("longitudeE7", cursor.getInt(cursor.getColumnIndexOrThrow("longitude_e7")))
            putInt("latitudeE7", cursor.getInt(cursor.getColumnIndexOrThrow("latitude_e7")))
            putString(
                "originalLabel",
                cursor.getString(cursor.getColumnIndexOrThrow("original_label"))
            )
            putString("label", cursor.getString(cursor.getColumnIndexOrThrow("label")))
            putDouble(
                "createdAt",
                cursor.getLong(cursor.getColumnIndexOrThrow("created_at")).toDouble()
            )
            putDouble(
                "updatedAt",
                cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")).toDouble()
            )
        }

    /**
     * The kind decides both the reader and, through locationColumns, the projection, so the two
     * choices stay consistent.
     */
    private fun readLocation(kind: SavedListKind, cursor: android.database.Cursor): WritableMap =
        if (kind.isFavorite) readFavorite(cursor) else readHistory(cursor)

    /**
     * History rows have no original_label or updated_at, so readHistory is used with
     * HISTORY_COLUMNS.
     */
    private fun locationColumns(kind: SavedListKind): Array<String> =
        if (kind.isFavorite) FAVORITE_COLUMNS else HISTORY_COLUMNS

    /**
     * Large JSON columns are left out of the projection and fetched separately by readRoute;
     * favorites add the two columns that readRoute reads only for favorite kinds.
     */
    private fun routeColumns(kind: SavedListKind): Array<String> =
        buildList {
            addAll(listOf("id", "kind", "name", "distance_m", "point_count", "signature", "created_at"))
            if (kind.isFavorite) addAll(listOf("original_name", "updated_at"))
        }.toTypedArray()

    /**
     * Calls block once per matching row, giving no output for ids that match nothing and issuing
     * no query at all for an empty array.
     */
    private fun queryByIds(
        kind: SavedListKind,
        ids: Array<String>,
        columns: Array<String>,
        block: (android.database.Cursor) -> Unit
    ) {
        // Each chunk is its own query sorted by LIST_ORDER, so with more than 500 ids the rows are
        // ordered only within each chunk.
        ids.asList().chunked(MAX_ID_ARGUMENTS).forEach { chunk ->
            databaseHelper.readableDatabase.query(
                kind.storageName,
                columns,
                "id IN (${placeholders(chunk.size)})",
                chunk.toTypedArray(),
                null,
                null,
                LIST_ORDER
            ).use { cursor -> while (cursor.moveToNext()) block(cursor) }
        }
    }

    /**
     * Routes are searched by name only; coordinate terms do not apply to them.
     */
    private fun routeSelection(query: String?): String? =
        if (query.isNullOrBlank()) null else "name COLLATE NOCASE LIKE ? ESCAPE '\\'"

    private fun routeSelectionArgs(query: String?): Array<String>? =
        if (query.isNullOrBlank()) null else arrayOf(likePattern(query))

    /**
     * The cursor must hold the columns from routeColumns for the same kind, because favorite kinds
     * also read original_name and updated_at.
     */
    private fun readRoute(
        kind: SavedListKind,
        cursor: android.database.Cursor,
        withGeometry: Boolean
    ): WritableMap =
        Arguments.createMap().apply {
            val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
            putDouble("id", id.toDouble())
            putString("kind", cursor.getString(cursor.getColumnIndexOrThrow("kind")))
            putString("name", cursor.getString(cursor.getColumnIndexOrThrow("name")))
            // pointsJson is always loaded by id through readLargeText, even in list views, since
            // the cursor does not hold it.
            putString("pointsJson", readLargeText(kind, id, "points_json"))
            putDouble(
                "distanceMetres",
                cursor.getDouble(cursor.getColumnIndexOrThrow("distance_m"))
            )
            putInt("pointCount", cursor.getInt(cursor.getColumnIndexOrThrow("point_count")))
            putString("signature", cursor.getString(cursor.getColumnIndexOrThrow("signature")))
            putDouble(
                "createdAt",
                cursor.getLong(cursor.getColumnIndexOrThrow("created_at")).toDouble()
            )
            if (kind.isFavorite) {
                putString(
                    "originalName",
                    cursor.getString(cursor.getColumnIndexOrThrow("original_name"))
                )
                putDouble(
                    "updatedAt",
                    cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")).toDouble()
                )
            }
            // Geometry and leg distances are fetched only when asked for, which keeps listing and
            // search to one extra query per route.
            if (withGeometry) {
                putString("geometryJson", readLargeText(kind, id, "geometry_json"))
                putString("legDistancesJson", readLargeText(kind, id, "leg_distances_json"))
            }
        }

    /**
     * Fields are checked in a fixed order (kind, signature, distance, point count, timestamp, then
     * the strings), and the first failure throws IllegalArgumentException with its own message.
     */
    private fun readRouteValues(record: ReadableMap): ContentValues {
        val kind = readRequiredString(record, "kind")
        if (kind !in ROUTE_KINDS) {
            throw IllegalArgumentException("Route kind is not supported: $kind")
        }
        val signature = readRequiredString(record, "signature")
        if (!ROUTE_SIGNATURE_PATTERN.matches(signature)) {
            throw IllegalArgumentException("Route signature must be a SHA-256 hex string.")
        }
        val distance = readRequiredNumber(record, "distanceMetres")
        if (distance < 0) {
            throw IllegalArgumentException("Route distance must not be negative.")
        }
        val pointCount = readRequiredNumber(record, "pointCount")
        // The point count must be a whole number of at least 2; 2.5 fails because 2.5 differs from
        // 2.0.
        if (pointCount < 2 || pointCount != pointCount.toLong().toDouble()) {
            throw IllegalArgumentException("Route point count must be an integer of at least 2.")
        }
        // The timestamp only needs to be finite, so negative values pass here, unlike in
        // importFavorites.
        val timestamp = readRequiredNumber(record, "timestamp")
        return ContentValues().apply {
            put("kind", kind)
            put("name", readRequiredString(record, "name"))
            put("points_json", readRequiredString(record, "pointsJson"))
            // Missing or null optional JSON is stored as null, but a present, blank string still
            // fails through readRequiredString.
            put("geometry_json", readOptionalString(record, "geometryJson"))
            put("leg_distances_json", readOptionalString(record, "legDistancesJson"))
            put("distance_m", distance)
            put("point_count", pointCount.toInt())
            put("signature", signature)
            put("created_at", timestamp.toLong())
        }
    }

    // Reads the column piece by piece, LARGE_TEXT_CHUNK_CHARACTERS characters per query.
    private fun readLargeText(kind: SavedListKind, id: Long, column: String): String? {
        val output = StringBuilder()
        // SQL substr counts from 1, so the first slice starts at offset 1.
        var offset = 1
        while (true) {
            val chunk =
                databaseHelper.readableDatabase.rawQuery(
                    "SELECT substr($column, $offset, $LARGE_TEXT_CHUNK_CHARACTERS) FROM ${kind.storageName} WHERE id = ?",
                    arrayOf(id.toString())
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            // A null first slice means the column is null or no row has this id, and the method
            // returns null; a later null ends the read with the text gathered so far.
            if (chunk == null) return if (offset == 1) null else output.toString()
            output.append(chunk)
            // A slice shorter than the chunk size is the last one; 600,000 characters take slices
            // of 262,144, 262,144 and 75,712, while an exact multiple needs one more, shorter
            // query to stop.
            if (chunk.length < LARGE_TEXT_CHUNK_CHARACTERS) return output.toString()
            offset += LARGE_TEXT_CHUNK_CHARACTERS
        }
    }

    /**
     * An absent key and an explicit JSON null both become null; any other type goes through
     * readRequiredString and is rejected if it is not a non-blank string.
     */
    private fun readOptionalString(record: ReadableMap, key: String): String? =
        if (!record.hasKey(key) || record.getType(key) == ReadableType.Null) null
        else readRequiredString(record, key)

    /**
     * Builds a favorite row from an imported object, using the import timestamp for both
     * created_at and updated_at.
     */
    private fun readImportedLocation(record: ReadableMap, timestamp: Long): ContentValues {
        val longitude = readRequiredNumber(record, "longitudeE7")
        val latitude = readRequiredNumber(record, "latitudeE7")
        // Each coordinate must be a whole number inside Int range; 3e9 fails because toInt
        // saturates to 2147483647, which differs from 3e9.
        if (longitude != longitude.toInt().toDouble() ||
            latitude != latitude.toInt().toDouble()
        ) {
            throw IllegalArgumentException("Imported location coordinates must be E7 integers.")
        }
        // Unlike saveFavorite, the imported label is trimmed before being stored in both label
        // columns.
        val label = readRequiredString(record, "label").trim()
        return ContentValues().apply {
            put("longitude_e7", longitude.toInt())
            put("latitude_e7", latitude.toInt())
            put("original_label", label)
            put("label", label)
            put("created_at", timestamp)
            put("updated_at", timestamp)
        }
    }

    /**
     * No id is returned, since recent searches are read and trimmed without one.
     */
    private fun readRecentSearch(cursor: android.database.Cursor): WritableMap =
        Arguments.createMap().apply {
            putInt("longitudeE7", cursor.getInt(cursor.getColumnIndexOrThrow("longitude_e7")))
            putInt("latitudeE7", cursor.getInt(cursor.getColumnIndexOrThrow("latitude_e7")))
            putString("label", cursor.getString(cursor.getColumnIndexOrThrow("label")))
            putDouble(
                "selectedAt",
                cursor.getLong(cursor.getColumnIndexOrThrow("selected_at")).toDouble()
            )
        }

    /**
     * Checks every element before the caller uses any of them and returns the ids as whole-number
     * strings, with 42.0 becoming "42".
     */
    private fun readIdArguments(ids: ReadableArray, label: String): Array<String> {
        if (ids.size() == 0) {
            throw IllegalArgumentException("$label ids must not be empty.")
        }
        // Array fills indexes in order, so the first invalid element stops the method and its
        // index appears in the message.
        return Array(ids.size()) { index ->
            if (ids.getType(index) != ReadableType.Number) {
                throw IllegalArgumentException("$label id at index $index must be a number.")
            }
            val value = ids.getDouble(index)
            if (!value.isValidRecordId()) {
                throw IllegalArgumentException(
                    "$label id at index $index must be a non-negative integer."
                )
            }
            value.toLong().toString()
        }
    }

    /**
     * The type check comes first so a wrong type gives a clear error instead of failing inside
     * getMap.
     */
    private fun readMapAt(values: ReadableArray, index: Int, label: String): ReadableMap {
        if (values.getType(index) != ReadableType.Map) {
            throw IllegalArgumentException("$label at index $index must be an object.")
        }
        // A null from getMap is still turned into IllegalArgumentException, so the callers' catch
        // blocks handle it.
        return values.getMap(index)
            ?: throw IllegalArgumentException("$label at index $index is null.")
    }

    /**
     * Rejects missing keys, non-string values and blank strings, but returns the value without
     * trimming it.
     */
    private fun readRequiredString(record: ReadableMap, key: String): String {
        if (!record.hasKey(key) || record.getType(key) != ReadableType.String) {
            throw IllegalArgumentException("Route field $key must be a string.")
        }
        return record.getString(key)
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Route field $key must not be blank.")
    }

    /**
     * NaN and infinite values are rejected, so callers can compare and convert the result
     * directly.
     */
    private fun readRequiredNumber(record: ReadableMap, key: String): Double {
        if (!record.hasKey(key) || record.getType(key) != ReadableType.Number) {
            throw IllegalArgumentException("Route field $key must be a number.")
        }
        val value = record.getDouble(key)
        if (!value.isFinite()) {
            throw IllegalArgumentException("Route field $key must be finite.")
        }
        return value
    }

    /**
     * Makes count comma-separated markers for an IN list; 3 gives "?,?,?".
     */
    private fun placeholders(count: Int): String =
        List(count) { "?" }.joinToString(",")

    /**
     * Returns the body of a LIMIT clause: page 2 with pageSize 20 gives "20 OFFSET 40", the third
     * page.
     */
    private fun pageLimit(page: Int, pageSize: Int): String =
        "$pageSize OFFSET ${page * pageSize}"

    /**
     * Page 0 is the first page; pageSize must be at least 1.
     */
    private fun isValidPage(page: Int, pageSize: Int): Boolean =
        page >= 0 && pageSize > 0

    /**
     * Values beyond Long range fail: 1e19 converts to Long.MAX_VALUE, whose double value is not
     * 1e19.
     */
    private fun Double.isValidRecordId(): Boolean =
        isFinite() && this >= 0 && this == toLong().toDouble()

    /**
     * Used by every method that takes a collection key, so all of them share one message and error
     * code.
     */
    private fun rejectCollection(promise: Promise, collection: String) {
        promise.reject(
            INVALID_ARGUMENTS_ERROR,
            "Record collection is not supported: $collection"
        )
    }

    /**
     * Table names here must match the tables created by LocationDatabaseHelper, since they are put
     * straight into SQL strings.
     */
    companion object {
        const val MODULE_NAME = "LocalDatabase"
        const val DATABASE_NAME = "location-changer.db"
        private const val HISTORY_TABLE = "location_history"
        private const val FAVORITES_TABLE = "favorites"
        private const val RECENT_SEARCHES_TABLE = "recent_searches"
        private const val ROUTE_HISTORY_TABLE = "route_history"
        private const val ROUTE_FAVORITES_TABLE = "route_favorites"
        private const val SCOPE_FAVORITES = "favorites"
        private const val SCOPE_HISTORY = "history"
        /**
         * One cap is applied separately to location history and route history.
         */
        private const val HISTORY_LIMIT = 100
        /**
         * This is the stored cap, enforced by saveRecentSearch; listRecentSearches can still ask
         * for any positive count.
         */
        private const val RECENT_SEARCH_LIMIT = 15
        /**
         * Upper bound on bound parameters per IN statement, used by removeRecords and queryByIds.
         */
        private const val MAX_ID_ARGUMENTS = 500
        /**
         * Each substr query returns at most this many characters, keeping any single cursor value
         * bounded regardless of column length.
         */
        private const val LARGE_TEXT_CHUNK_CHARACTERS = 262_144
        /**
         * Newest first, with id as the tie-breaker so rows sharing a created_at keep a stable
         * order across pages.
         */
        private const val LIST_ORDER = "created_at DESC, id DESC"
        private const val DATABASE_OPERATION_ERROR = "LOCAL_DATABASE_OPERATION_FAILED"
        private const val INVALID_ARGUMENTS_ERROR = "LOCAL_DATABASE_INVALID_ARGUMENTS"

        private val HISTORY_COLUMNS = arrayOf(
            "id",
            "longitude_e7",
            "latitude_e7",
            "label",
            "created_at"
        )

        private val FAVORITE_COLUMNS = arrayOf(
            "id",
            "longitude_e7",
            "latitude_e7",
            "original_label",
            "label",
            "created_at",
            "updated_at"
        )
        /**
         * readRouteValues rejects any other kind string, compared case-sensitively.
         */
        private val ROUTE_KINDS = setOf("navigation", "multi_straight", "multi_navigation", "jump")
        /**
         * Regex.matches needs the whole string to match, so only exactly 64 lowercase hex
         * characters pass.
         */
        private val ROUTE_SIGNATURE_PATTERN = Regex("[0-9a-f]{64}")

        /**
         * No id column is listed, which is why saveRecentSearch trims by rowid.
         */
        private val RECENT_SEARCH_COLUMNS = arrayOf(
            "longitude_e7",
            "latitude_e7",
            "label",
            "selected_at"
        )
    }
}
