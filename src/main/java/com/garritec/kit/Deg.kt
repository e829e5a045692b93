package com.garritec.kit

/** An angle in degrees. */
typealias Deg = Double
