package com.api.location

import android.content.Context
import com.api.location.argame.ArGame
import com.api.location.handers.ArGameLocationHandler
import com.api.location.handers.CommonLocationHandler
import com.api.location.handers.DragonQuestWalkLocationHandler
import com.api.location.handers.MonsterHunterLocationHandler
import com.api.location.handers.PokemonGoLocationHandler

/**
 * Passes the runtime's calls to the handler of the current [LocationMode]; a mode change stops
 * the previous handler.
 */
internal class LocationController(private val context: Context) {

    private var handler: LocationModeHandler = CommonLocationHandler(context)

    /** The handler of a game mode, null in common mode. */
    val gameHandler: ArGameLocationHandler?
        get() = handler as? ArGameLocationHandler

    fun setMode(mode: LocationMode) {
        val next = createHandler(mode)
        // The next handler takes over even when the previous one fails to stop; the failure is
        // still thrown.
        try {
            handler.stop()
        } finally {
            handler = next
        }
    }

    fun start(options: LocationStartOptions) = handler.start(options)

    fun stop() = handler.stop()

    fun setLocation(data: LocationData) = handler.setLocation(data)

    fun setUpdateInterval(intervalMs: Long) = handler.setUpdateInterval(intervalMs)

    /** Stops writing, so the device's own location comes back. */
    fun restoreOriginalLocation() = handler.stop()

    private fun createHandler(mode: LocationMode): LocationModeHandler {
        return when (mode.game) {
            ArGame.POKEMON_GO -> PokemonGoLocationHandler(context)
            ArGame.MONSTER_HUNTER -> MonsterHunterLocationHandler(context)
            ArGame.DRAGON_QUEST_WALK -> DragonQuestWalkLocationHandler(context)
            null -> CommonLocationHandler(context)
        }
    }
}
