package com.api.location.handers

import android.content.Context
import com.api.location.argame.ArGame

class MonsterHunterLocationHandler(context: Context) : ArGameLocationHandler(context, ArGame.MONSTER_HUNTER)
