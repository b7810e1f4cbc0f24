/*
 * States of a run; the engine stops stepping once it leaves PLAYING.
 */
package com.soltazo.spinshift

enum class EngineStatus { PLAYING, WON, LOST }
