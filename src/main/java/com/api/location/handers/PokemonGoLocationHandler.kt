package com.api.location.handers

import android.content.Context
import com.api.location.argame.ArGame

class PokemonGoLocationHandler(context: Context) : ArGameLocationHandler(context, ArGame.POKEMON_GO)
