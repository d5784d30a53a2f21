/*
 * Creates and upgrades the SQLite schema for saved places and routes at schema version 2, using a
 * database name the caller chooses. A new install runs both table groups in onCreate. onUpgrade
 * runs only the steps newer than the stored version, so each group is created once.
 */
package com.valdania

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class LocationDatabaseHelper(context: Context, databaseName: String) :
    SQLiteOpenHelper(context, databaseName, null, 2) {
    override fun onCreate(database: SQLiteDatabase) {
        createCoreTables(database)
        createRouteTables(database)
    }

    /**
     * The steps add up in order: a version-1 database gets only the route tables. A new schema
     * version needs its own step here and in onCreate, because the CREATE statements lack IF NOT
     * EXISTS and fail when the table already exists.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 1) {
            createCoreTables(database)
        }
        if (oldVersion < 2) {
            createRouteTables(database)
        }
    }

    private fun createCoreTables(database: SQLiteDatabase) {
        // Coordinates are stored as integers, and the unique pair constraint allows at most one
        // favorite for each exact coordinate.
        database.execSQL(
            """
            CREATE TABLE favorites (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              longitude_e7 INTEGER NOT NULL,
              latitude_e7 INTEGER NOT NULL,
              original_label TEXT NOT NULL,
              label TEXT NOT NULL,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL,
              UNIQUE(longitude_e7, latitude_e7)
            )
            """.trimIndent(),
        )
        // The NOCASE collation lets lookups and ordering on label ignore letter case.
        database.execSQL("CREATE INDEX favorites_label_index ON favorites(label COLLATE NOCASE)")

        database.execSQL(
            """
            CREATE TABLE location_history (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              longitude_e7 INTEGER NOT NULL,
              latitude_e7 INTEGER NOT NULL,
              label TEXT NOT NULL,
              created_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Sorting by created_at and then id gives a stable newest-first order when two rows share
        // a timestamp.
        database.execSQL(
            "CREATE INDEX location_history_created_at_index ON location_history(created_at DESC, id DESC)",
        )
        // This unique index allows only one history row per coordinate pair, so inserting a
        // repeated coordinate fails unless the caller replaces or updates the existing row.
        createLocationHistoryIndex(database)

        // The coordinate pair is the primary key, so each place appears only once among recent
        // searches and has no separate id.
        database.execSQL(
            """
            CREATE TABLE recent_searches (
              longitude_e7 INTEGER NOT NULL,
              latitude_e7 INTEGER NOT NULL,
              label TEXT NOT NULL,
              selected_at INTEGER NOT NULL,
              PRIMARY KEY(longitude_e7, latitude_e7)
            )
            """.trimIndent(),
        )
        database.execSQL(
            "CREATE INDEX recent_searches_selected_at_index ON recent_searches(selected_at DESC)",
        )
    }

    private fun createRouteTables(database: SQLiteDatabase) {
        // signature is unique, so two routes with the same signature cannot both be saved.
        // geometry_json and leg_distances_json may be null, but points_json is required.
        database.execSQL(
            """
            CREATE TABLE route_favorites (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              kind TEXT NOT NULL,
              name TEXT NOT NULL,
              original_name TEXT NOT NULL,
              points_json TEXT NOT NULL,
              geometry_json TEXT,
              leg_distances_json TEXT,
              distance_m REAL NOT NULL,
              point_count INTEGER NOT NULL,
              signature TEXT NOT NULL UNIQUE,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        database.execSQL(
            "CREATE INDEX route_favorites_name_index ON route_favorites(name COLLATE NOCASE)",
        )
        // Route history has the same columns as route_favorites except original_name and
        // updated_at, and it also allows only one row per signature.
        database.execSQL(
            """
            CREATE TABLE route_history (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              kind TEXT NOT NULL,
              name TEXT NOT NULL,
              points_json TEXT NOT NULL,
              geometry_json TEXT,
              leg_distances_json TEXT,
              distance_m REAL NOT NULL,
              point_count INTEGER NOT NULL,
              signature TEXT NOT NULL UNIQUE,
              created_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        database.execSQL(
            "CREATE INDEX route_history_created_at_index ON route_history(created_at DESC, id DESC)",
        )
    }

    private fun createLocationHistoryIndex(database: SQLiteDatabase) {
        database.execSQL(
            "CREATE UNIQUE INDEX location_history_coordinate_index ON location_history(longitude_e7, latitude_e7)",
        )
    }
}
