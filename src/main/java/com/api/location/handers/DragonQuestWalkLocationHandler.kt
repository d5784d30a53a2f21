package com.api.location.handers

import android.content.Context
import com.api.location.argame.ArGame

class DragonQuestWalkLocationHandler(context: Context) : ArGameLocationHandler(context, ArGame.DRAGON_QUEST_WALK)
