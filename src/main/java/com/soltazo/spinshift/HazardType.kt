/*
 * Lists the two hazard kinds; Hazard gives SPRING the smaller radius.
 */
package com.soltazo.spinshift

enum class HazardType { SPRING, PISTON }
