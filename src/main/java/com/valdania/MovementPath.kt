/*
 * Models a polyline of coordinates and finds the point reached after travelling a given distance
 * along it. The constructor precomputes cumulative haversine distances from the first coordinate.
 * pointAt therefore only scans for the segment that holds the distance and interpolates linearly
 * within it. reversed builds a new path from the coordinates in reverse order, which runs the same
 * validation again.
 */
package com.valdania

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class MovementPath(val coordinates: List<MovementCoordinate>) {
  /**
   * Entry i holds the metres from coordinates[0] to coordinates[i]; entry 0 is 0.0 and the values
   * never decrease.
   */
  private val cumulativeDistances: List<Double>
  val totalDistance: Double

  init {
    require(coordinates.size >= 2) { "Movement path requires at least two coordinates." }

    cumulativeDistances =
        buildList(coordinates.size) {
          add(0.0)
          for (index in 1 until coordinates.size) {
            val lastDistance = last()
            add(lastDistance + haversineDistance(coordinates[index - 1], coordinates[index]))
          }
        }
    totalDistance = cumulativeDistances.last()
    // A path whose points all coincide has zero length and is rejected, which keeps the clamping
    // range in pointAt non-empty.
    require(totalDistance > 0.0) { "Movement path origin and destination must differ." }
  }

  fun reversed(): MovementPath = MovementPath(coordinates.reversed())

  fun pointAt(distance: Double): MovementCoordinate {
    // Out-of-range input clamps: a negative distance gives the first coordinate and anything past
    // totalDistance gives the last.
    val clampedDistance = distance.coerceIn(0.0, totalDistance)

    for (index in 1 until coordinates.size) {
      val nextDistance = cumulativeDistances[index]
      // The first segment whose end distance reaches the target is chosen; with cumulative [0,
      // 100, 250] and distance 180, index 2 is picked and the fraction is (180 - 100) / 150 ≈
      // 0.533.
      if (clampedDistance <= nextDistance) {
        val previousIndex = index - 1
        val previousDistance = cumulativeDistances[previousIndex]
        val previousCoordinate = coordinates[previousIndex]
        val nextCoordinate = coordinates[index]
        val segmentLength = nextDistance - previousDistance
        // Repeated consecutive points make a zero-length segment, so its end point is returned
        // rather than dividing by zero.
        if (segmentLength <= 0.0) return nextCoordinate
        val fraction = (clampedDistance - previousDistance) / segmentLength

        // Interpolation is linear in degrees, not along the great circle, so intermediate points
        // only approximate the true arc on long segments.
        return MovementCoordinate(
            longitude =
                previousCoordinate.longitude +
                    (nextCoordinate.longitude - previousCoordinate.longitude) * fraction,
            latitude =
                previousCoordinate.latitude +
                    (nextCoordinate.latitude - previousCoordinate.latitude) * fraction,
        )
      }
    }

    return coordinates.last()
  }

  companion object {
    // Great-circle distance in metres between two coordinates.
    fun haversineDistance(first: MovementCoordinate, second: MovementCoordinate): Double {
      val earthRadius = 6_371_008.8
      val latitudeDelta = Math.toRadians(second.latitude - first.latitude)
      val longitudeDelta = Math.toRadians(second.longitude - first.longitude)
      val firstLatitude = Math.toRadians(first.latitude)
      val secondLatitude = Math.toRadians(second.latitude)

      val a =
          sin(latitudeDelta / 2) * sin(latitudeDelta / 2) +
              cos(firstLatitude) *
                  cos(secondLatitude) *
                  sin(longitudeDelta / 2) *
                  sin(longitudeDelta / 2)
      // c is the central angle in radians, and multiplying it by the radius gives the arc length
      // in metres.
      val c = 2 * atan2(sqrt(a), sqrt(1 - a))
      return earthRadius * c
    }
  }
}
