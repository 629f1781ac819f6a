package com.misavia.metroalarm

/** An entry of the links JSON: where the stations JSON and the tips JSON are downloaded from. */
class Links(val linkMetro: String, val linkTips: String)
