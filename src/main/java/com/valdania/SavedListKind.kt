package com.valdania

/// Kinds of saved lists, each with its lookup key and storage name.
enum class SavedListKind(
  val key: String,
  val storageName: String,
  val isFavorite: Boolean,
  val isRoute: Boolean,
) {
  /**
   * The lookup key and the storage name differ for each kind, so they are not interchangeable.
   */
  FAVORITE_LOCATIONS("favorite_locations", "favorites", true, false),
  FAVORITE_ROUTES("favorite_routes", "route_favorites", true, true),
  HISTORY_LOCATIONS("history_locations", "location_history", false, false),
  HISTORY_ROUTES("history_routes", "route_history", false, true);

  companion object {
    /**
     * Matches only on key, not on the enum name or storageName. Returns null for an unknown key.
     */
    fun fromKey(key: String) = entries.firstOrNull { it.key == key }
  }
}
