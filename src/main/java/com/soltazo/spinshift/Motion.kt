/*
 * Holds one process-wide switch, false at start, that callers may flip.
 */
package com.soltazo.spinshift

object Motion {
    /**
     * Exposed to Java as a plain static field rather than through accessors.
     */
    @JvmField
    var frozen = false
}
