package com.quatavex.sgmusiclibrary.data.db.dao

import com.quatavex.sgmusiclibrary.data.db.entity.TrackEntity

/** A library track as the screens show it: the tracks row itself, names, file and favourite flag. */
typealias TrackWithNames = TrackEntity
