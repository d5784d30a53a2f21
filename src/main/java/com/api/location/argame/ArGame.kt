package com.api.location.argame

enum class ArGame(
    val packageName: String,
    val displayName: String
) {
    POKEMON_GO("com.nianticlabs.pokemongo", "Pokémon GO"),
    MONSTER_HUNTER("com.nianticlabs.monsterhunter", "Monster Hunter Now"),
    DRAGON_QUEST_WALK("com.square_enix.android_googleplay.dqwalkj", "Dragon Quest Walk");

    /**
     * Built from the package name; for POKEMON_GO this gives
     * "com.nianticlabs.pokemongo.clarkkent.discovery".
     */
    val discoveryAuthority: String
        get() = "$packageName.clarkkent.discovery"

    companion object {
        const val CLARK_KENT_SIGNATURE_HASH = "96b5544"
        const val FIRST_STAGE_PORT = 4396
    }
}
