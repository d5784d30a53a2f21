/*
 * Robolectric tests of ProtocolAppSession against GamePluginServer instances on loopback ports.
 * The shared session and plug-in are created for each test and torn down in stop, and tests may
 * also build their own sessions and servers. One test follows a location and an interval through
 * discovery and ArGameConnection to confirmation, then checks that losing the game is reported
 * once. Another collects the code for each way a start can fail. A third checks a game whose port
 * opens only partway through the start.
 */
package com.api.location.argame

import com.api.location.LocationData
import com.api.location.code
import com.clarkkent.plugin.GamePluginServer
import com.clarkkent.plugin.LocationDiscoveryProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver

/** The session with a game's plug-in, behind the target app's checks, on the stand-in plug-in. */
@RunWith(RobolectricTestRunner::class)
class ProtocolAppSessionTest {
    private val game = ArGame.POKEMON_GO.packageName
    private val plugin = GamePluginServer(game)
    /**
     * Its port lookup always returns null; the discovery-backed session below shows that the
     * lambda's second argument is a timeout.
     */
    private val session = ProtocolAppSession(plugin.firstStagePort) { _, _ -> null }

    @After
    fun stop() {
        // Runs after every test, including those that have already stopped the plug-in.
        session.disconnect()
        plugin.stop()
    }

    @Test
    fun updatesAreConfirmedAndALostGameIsReportedOnce() {
        // The plug-in's first stage is found through its discovery provider.
        ShadowContentResolver.registerProviderInternal(ArGame.POKEMON_GO.discoveryAuthority, LocationDiscoveryProvider(plugin))
        val discovery = ArGameEndpointDiscovery(RuntimeEnvironment.getApplication().contentResolver, ArGame.POKEMON_GO.discoveryAuthority)
        // FIRST_STAGE_PORT is given, but the lookup lambda reaches the plug-in through
        // discovery.getPort and the registered provider.
        val gameSession = ProtocolAppSession(ArGame.FIRST_STAGE_PORT) { _, timeout -> discovery.getPort(timeout) }
        gameSession.start(game, 2_000)
        assertEquals(true, gameSession.tryStartConnected())
        val confirmed = CopyOnWriteArrayList<LocationData>()
        val lost = CopyOnWriteArrayList<Int>()
        val connection = ArGameConnection(gameSession, game, 1L, null, { _, l -> confirmed.add(l) }, { _, e -> lost.add(e.code) }, {})
        // There is no confirmed location yet, so moving from it is refused.
        assertFalse(connection.canMoveFromConfirmedLocation())
        // Waiting up to two seconds on each future means confirmed is filled before the assertions
        // read it.
        connection.setLocation(LocationData(35.0, 139.0), "test").get(2, TimeUnit.SECONDS)
        connection.setInterval(50, "test").get(2, TimeUnit.SECONDS)
        assertEquals(listOf(LocationData(35.0, 139.0)), confirmed)
        assertEquals(LocationData(35.0, 139.0), connection.confirmedLocation)
        assertEquals(50L, connection.confirmedInterval)
        assertTrue(connection.canMoveFromConfirmedLocation())
        // The plug-in side recorded one location and the 50 ms interval.
        assertEquals(listOf(35.0 to 139.0), plugin.locations)
        assertEquals(50L, plugin.updateIntervalMs)

        plugin.stop()
        waitUntil { lost.isNotEmpty() }
        // The extra 1.5 s gives any repeated report time to arrive, so a list holding exactly one
        // 1019 proves the loss was reported once.
        Thread.sleep(1_500)
        assertEquals(listOf(1019), lost)
        assertFalse(gameSession.isConnected())
    }

    @Test
    fun startFailsWithoutAServerOnRefusalOnAnotherGameAndOnSilence() {
        plugin.stop()
        // With no server, probing returns null and the first-stage port counts as released; start
        // then fails with 1015 after its 300 ms.
        assertNull(session.probeServicePort(game))
        assertTrue(session.isPortReleased(plugin.firstStagePort))
        assertEquals(1015, code { session.start(game, 300) })

        // A server that is running but not ready refuses the start with 1017.
        val notReady = GamePluginServer(game).apply { ready = false }
        assertEquals(1017, code { ProtocolAppSession(notReady.firstStagePort) { _, _ -> null }.start(game, 2_000) })
        notReady.stop()

        // Another game's plug-in holds the first stage: it is told apart, and moves away when asked
        // with the token it was launched with.
        val other = GamePluginServer(ArGame.MONSTER_HUNTER.packageName, taskToken = "token")
        // The fixed port is 0 and the lookup returns the other plug-in's port, so every connection
        // reaches the other game's server.
        val held = ProtocolAppSession(0) { _, _ -> other.firstStagePort }
        // Probing that server for this game gives 0, not null; that is how a port held by another
        // game is told apart from no server at all.
        assertEquals(0, held.probeServicePort(game))
        assertEquals(other.servicePort, held.probeServicePort(other.packageName))
        assertEquals(1016, code { held.start(game, 2_000) })
        // Asking with the other plug-in's launch token makes it move away, and the wait then
        // checks that both of its ports are freed.
        assertTrue(held.requestGameTaskSwitch(other.packageName, "token"))
        waitUntil { held.isPortReleased(other.firstStagePort) && held.isPortReleased(other.servicePort) }

        // A loopback socket that accepts but never answers makes the start time out with 1015, the
        // same code as having no server.
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { silent ->
            assertEquals(1015, code { ProtocolAppSession(silent.localPort) { _, _ -> null }.start(game, 300) })
        }
    }

    @Test
    fun aGameThatOpensLateInTheStartGetsTheRequestTimeoutAfterIt() {
        // Opens and closes a socket just to learn a free loopback port number that the late server
        // can bind.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The server appears 1.5 s into a start that is allowed 2 s, so the session connects
        // partway through its start window.
        val late = CompletableFuture.supplyAsync { Thread.sleep(1_500); GamePluginServer(game, firstStagePort = port) }
        val lateSession = ProtocolAppSession(port) { _, _ -> null }
        lateSession.start(game, 2_000)
        // Replies are delayed by 1 s and setLocation still succeeds, which shows the full request
        // timeout applies after the late start.
        late.get().replyDelayMs = 1_000
        try {
            assertTrue(lateSession.setLocation(LocationData(35.0, 139.0)))
        } finally {
            lateSession.disconnect()
            late.get().stop()
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Polls every 20 ms for up to five seconds, then fails with Timed out.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(20)
        }
    }
}
