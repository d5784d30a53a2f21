/*
 * Checks the LocalDatabase module through the app's React host, with a fresh launch and initialize
 * before each test. call fails the test on any rejection and returns the resolved value, rejection
 * returns only the code, and list casts the result to an array. The tests pin the module's rules:
 * newest first, one history row per place, at most 100 history rows and 15 recent searches, and
 * trimmed labels that keep the original. Duplicates are recognised by coordinates or route
 * signature, arguments are checked strictly, and imports validate every record before writing.
 */
package com.valdania

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: LocalDatabase, called from the app's React host as the JS app calls it. */
@RunWith(RobolectricTestRunner::class)
class LocalDatabaseModuleTest {
  private lateinit var db: LocalDatabaseModule

  @Before
  fun start() {
    JsApp.launch()
    db = JsApp.module("LocalDatabase")
    call { db.initialize(it) }
  }

  private fun call(block: (JsPromise) -> Unit): Any? {
    val promise = JsPromise()
    block(promise)
    // Asserts the code is null and shows the rejection's message as the failure text.
    assertNull(promise.message, promise.code)
    return promise.value
  }

  private fun rejection(block: (JsPromise) -> Unit): String? = JsPromise().also(block).code

  private fun list(block: (JsPromise) -> Unit) = call(block) as ReadableArray

  private fun ReadableArray.strings(key: String) = (0 until size()).map { getMap(it)!!.getString(key) }

  private fun ReadableArray.record(index: Int) = getMap(index)!!.getMap("record")!!

  /**
   * The signature is the character repeated 64 times, so routes built with the same character
   * count as the same route. pointCount 2 matches the two points in pointsJson.
   */
  private fun route(signature: Char, name: String, timestamp: Double = 1.0) = JavaOnlyMap.of(
    "kind", "navigation", "name", name, "pointsJson", "[[1,2],[3,4]]", "distanceMetres", 12.5,
    "pointCount", 2.0, "signature", signature.toString().repeat(64), "timestamp", timestamp,
  )

  @Test
  fun jsAppKeepsPlacesRoutesAndRecords() {
    call { db.addHistory(10, 20, "Cafe", 1.0, it) }
    call { db.addHistory(30, 40, "Park", 2.0, it) }
    // Lists are newest first by timestamp, so Park (2.0) comes before Cafe (1.0).
    assertEquals(listOf("Park", "Cafe"), list { db.listHistory(0, 10, null, it) }.strings("label"))

    call { db.saveFavorite(10, 20, "Home ", 3.0, it) }
    call { db.saveFavorite(50, 60, "Office", 4.0, it) }
    val home = call { db.getFavorite(10, 20, it) } as ReadableMap
    call { db.updateFavorite(home.getDouble("id"), " Sweet home ", 5.0, it) }
    // The query ignores case: SWEET finds "Sweet home".
    val found = list { db.listFavorites(0, 10, "SWEET", it) }
    assertEquals(listOf("Sweet home"), found.strings("label"))
    // The update trims the new label, while originalLabel keeps the first saved text, trailing
    // space included.
    assertEquals(listOf("Home "), found.strings("originalLabel"))
    call { db.removeFavorite(50, 60, it) }
    // Only the Home favourite remains after (50, 60) is removed by its coordinates.
    assertEquals(1, list { db.listFavoriteCoordinates(it) }.size())

    call { db.saveRecentSearch(1, 2, "Tower", 1.0, it) }
    assertEquals(listOf("Tower"), list { db.listRecentSearches(5, it) }.strings("label"))
    call { db.clearRecentSearches(it) }
    assertEquals(0, list { db.listRecentSearches(5, it) }.size())

    call { db.addRouteHistory(route('a', "Loop"), it) }
    call { db.saveRouteFavorite(route('b', "Walk"), it) }
    val favorite = call { db.getRouteFavorite("b".repeat(64), it) } as ReadableMap
    call { db.renameRouteFavorite(favorite.getDouble("id"), " Long walk ", 2.0, it) }
    // "long" matches "Long walk" regardless of case.
    val routes = list { db.listRoutes("favorite_routes", 0, 10, "long", it) }
    assertEquals(listOf("Long walk"), routes.strings("name"))
    val ids = list { db.listRecordIds("history_routes", it) }
    // getRoutes returns full rows, pointsJson included, for ids taken from listRecordIds.
    val full = list { db.getRoutes("history_routes", ids, it) }
    assertEquals(listOf("[[1,2],[3,4]]"), full.strings("pointsJson"))

    val historyIds = list { db.listRecordIds("history_locations", it) }
    assertEquals(listOf("Park", "Cafe"), list { db.getLocations("history_locations", historyIds, it) }.strings("label"))
    // Ids come back as doubles, as JS numbers do; removing the first id leaves one history row.
    call { db.removeRecords("history_locations", JavaOnlyArray.of(historyIds.getDouble(0)), it) }
    assertEquals(1.0, call { db.countRecords("history_locations", it) })

    // Coordinates are E7 integers passed as doubles; the imported label " Beach " is found later
    // as "Beach".
    val imported = call {
      db.importFavorites(
        JavaOnlyArray.of(JavaOnlyMap.of("longitudeE7", 70.0, "latitudeE7", 80.0, "label", " Beach ")),
        JavaOnlyArray.of(route('c', "Coast walk")),
        9.0,
        it,
      )
    } as ReadableMap
    assertEquals(1, imported.getInt("locationsAdded"))
    assertEquals(1, imported.getInt("routesAdded"))
    val hits = list { db.searchRecords("favorites", 0, 10, "walk", it) }
    // Searching favourites covers both places and routes, newest first, so the imported Coast walk
    // (9.0) comes before Long walk (2.0).
    assertEquals(listOf("Coast walk", "Long walk"), (0 until hits.size()).map { hits.record(it).getString("name") })
    assertEquals("Beach", list { db.searchRecords("favorites", 0, 10, "beach", it) }.record(0).getString("label"))

    call { db.removeRouteFavorite("b".repeat(64), it) }
    assertNull(call { db.getRouteFavorite("b".repeat(64), it) })
  }

  @Test
  fun historyKeepsOneRowAPlaceAndTheNewestHundred() {
    // This adds 101 places at timestamps 0 to 100, then place 50 again at 200. The repeat replaces
    // that place's row, and the cap keeps the newest 100, so Place 0 is dropped and Place 1 is the
    // oldest.
    for (i in 0..100) call { db.addHistory(i, i, "Place $i", i.toDouble(), it) }
    call { db.addHistory(50, 50, "Again", 200.0, it) }
    val rows = list { db.listHistory(0, 200, null, it) }
    assertEquals(100, rows.size())
    assertEquals("Again", rows.getMap(0)!!.getString("label"))
    assertEquals(listOf("Place 1"), rows.strings("label").takeLast(1))

    // This adds 16 searches at 0 to 15, then search 15 again at 30. The repeat moves to the top
    // and the list keeps at most 15, so the oldest search is gone.
    for (i in 0..15) call { db.saveRecentSearch(i, 0, "Search $i", i.toDouble(), it) }
    call { db.saveRecentSearch(15, 0, "Search again", 30.0, it) }
    val recent = list { db.listRecentSearches(50, it) }
    assertEquals(15, recent.size())
    assertEquals("Search again", recent.getMap(0)!!.getString("label"))

    call { db.addRouteHistory(route('a', "First", 1.0), it) }
    // In history, a route with the same signature replaces the older entry.
    call { db.addRouteHistory(route('a', "Same route", 2.0), it) }
    call { db.saveRouteFavorite(route('b', "Kept"), it) }
    // In favourites, the first save with a signature is kept and a later one is ignored.
    call { db.saveRouteFavorite(route('b', "Ignored"), it) }
    assertEquals(listOf("Same route"), list { db.listRoutes("history_routes", 0, 10, null, it) }.strings("name"))
    assertEquals(listOf("Kept"), list { db.listRoutes("favorite_routes", 0, 10, null, it) }.strings("name"))
  }

  @Test
  fun pagingAndArgumentsAreChecked() {
    for (i in 1..5) call { db.saveFavorite(i, i, "Spot $i", i.toDouble(), it) }
    // A favourite at coordinates already saved is ignored, leaving five rows.
    call { db.saveFavorite(1, 1, "Duplicate", 9.0, it) }
    // The arguments are a page index and a page size: page 1 of size 2 skips Spot 5 and Spot 4,
    // and page 2 holds only Spot 1.
    assertEquals(listOf("Spot 3", "Spot 2"), list { db.listFavorites(1, 2, null, it) }.strings("label"))
    assertEquals(listOf("Spot 1"), list { db.listFavorites(2, 2, null, it) }.strings("label"))

    val invalid = "LOCAL_DATABASE_INVALID_ARGUMENTS"
    // A negative page, a zero size, unknown tables, a table of the wrong kind, a fractional id and
    // a blank query are argument errors; updating an id that does not exist is an operation
    // failure.
    assertEquals(invalid, rejection { db.listFavorites(-1, 2, null, it) })
    assertEquals(invalid, rejection { db.listHistory(0, 0, null, it) })
    assertEquals(invalid, rejection { db.countRecords("places", it) })
    assertEquals(invalid, rejection { db.getLocations("favorite_routes", JavaOnlyArray.of(1.0), it) })
    assertEquals(invalid, rejection { db.listRoutes("favorite_locations", 0, 2, null, it) })
    assertEquals(invalid, rejection { db.removeRecords("favorite_locations", JavaOnlyArray.of(1.5), it) })
    assertEquals(invalid, rejection { db.searchRecords("favorites", 0, 2, " ", it) })
    assertEquals("LOCAL_DATABASE_OPERATION_FAILED", rejection { db.updateFavorite(99.0, "Gone", 1.0, it) })
  }

  @Test
  fun importValidatesEveryRecordBeforeWriting() {
    call { db.saveFavorite(1, 1, "Existing", 1.0, it) }
    val good = JavaOnlyMap.of("longitudeE7", 2.0, "latitudeE7", 2.0, "label", "New")
    val invalid = "LOCAL_DATABASE_INVALID_ARGUMENTS"
    val fraction = JavaOnlyMap.of("longitudeE7", 1.5, "latitudeE7", 2.0, "label", "Half")
    // One bad record, here a fractional coordinate, rejects the whole import and nothing is
    // written, as the count of 1 shows.
    assertEquals(invalid, rejection { db.importFavorites(JavaOnlyArray.of(good, fraction), JavaOnlyArray(), 5.0, it) })
    // pointCount is set to 1 while pointsJson still holds two points, and the route is rejected.
    val badRoute = route('d', "Bad").apply { putDouble("pointCount", 1.0) }
    assertEquals(invalid, rejection { db.importFavorites(JavaOnlyArray.of(good), JavaOnlyArray.of(badRoute), 5.0, it) })
    // An import with no records and a negative timestamp are rejected too.
    assertEquals(invalid, rejection { db.importFavorites(JavaOnlyArray(), JavaOnlyArray(), 5.0, it) })
    assertEquals(invalid, rejection { db.importFavorites(JavaOnlyArray.of(good), JavaOnlyArray(), -1.0, it) })
    assertEquals(1.0, call { db.countRecords("favorite_locations", it) })

    val existing = JavaOnlyMap.of("longitudeE7", 1.0, "latitudeE7", 1.0, "label", "Existing again")
    // The existing coordinate is skipped, not overwritten: one place added, no routes, one
    // skipped, and the old label stays.
    val result = call { db.importFavorites(JavaOnlyArray.of(good, existing), JavaOnlyArray(), 5.0, it) } as ReadableMap
    assertEquals(listOf(1, 0, 1), listOf("locationsAdded", "routesAdded", "skipped").map(result::getInt))
    assertEquals(listOf("New", "Existing"), list { db.listFavorites(0, 10, null, it) }.strings("label"))
  }
}
