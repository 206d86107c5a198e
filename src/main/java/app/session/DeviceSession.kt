/*
 * Exposes the installation's stored player id as the device session id.
 */
package app.session

import app.player.PlayerIds

object DeviceSession {
    val instance: DeviceSession get() = this

    fun id(): String = PlayerIds.instance.playerId()
}
