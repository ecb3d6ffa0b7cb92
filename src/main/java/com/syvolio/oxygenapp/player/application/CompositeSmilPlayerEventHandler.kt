/*
 * Fans each player event out to every registered handler in registration order, passing the event
 * and data through unchanged.
 */
package com.syvolio.oxygenapp.player.application

import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayerEventHandler

class CompositeSmilPlayerEventHandler : SmilPlayerEventHandler {
    private val registeredListeners = mutableListOf<SmilPlayerEventHandler>()

    val registeredListenerCount: Int
        get() = registeredListeners.count()

    fun registerListener(listener: SmilPlayerEventHandler) {
        // There is no duplicate check, so a listener registered twice receives each event twice.
        registeredListeners.add(listener)
    }

    override fun onSmilPlayerEvent(event: SmilPlayer.PlayerEvent?, data: Any?) {
        registeredListeners.forEach { it.onSmilPlayerEvent(event, data) }
    }
}
