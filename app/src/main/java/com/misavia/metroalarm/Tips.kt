package com.misavia.metroalarm

/** One tip of the tips JSON, shown while a search runs. */
class Tips(val sovet: String)
