/*
 * Models the stations JSON: each station holds a nested Properties with its line color and warning
 * cell ids.
 */
package com.misavia.metroalarm

/**
 * One station of the stations JSON. Stations are numbered from 1 in list order. warningIds, the
 * cell ids seen near the station, is absent (null) for a station that cannot be searched.
 */
class Stations(val name: String, val number: Int, val properties: Properties) {
    class Properties(val color: String, val warningIds: List<Int>)
}
