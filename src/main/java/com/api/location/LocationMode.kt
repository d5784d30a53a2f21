package com.api.location

import com.api.location.argame.ArGame

/**
 * Where location updates go: COMMON writes Android's mock location provider, a game mode drives
 * that [ArGame] through its plug-in. `value` is the mode's name on the JS side.
 */
enum class LocationMode(
    val value: String,
    val game: ArGame?,
) {
    COMMON("common", null),
    POKEMON_GO("pokemon_go", ArGame.POKEMON_GO),
    MONSTER_HUNTER("monster_hunter", ArGame.MONSTER_HUNTER),
    DRAGON_QUEST_WALK("dragon_quest_walk", ArGame.DRAGON_QUEST_WALK),
}
