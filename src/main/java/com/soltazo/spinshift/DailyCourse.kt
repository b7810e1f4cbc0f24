/*
 * Holds the date, kind and id that identify a daily course.
 */
package com.soltazo.spinshift

data class DailyCourse(val date: String, val kind: String, val id: String)
