/*
 * Immutable heart-rate record; every field has a default, and the timestamp defaults to the
 * creation time in epoch milliseconds.
 */
package com.example.mppsv3

data class HeartRate(
    val code: String = "",
    val bpm: Int = 0,
    val totalBeats: Int = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val age: Int = 0,
    val gender: String = "",
    val weight: Int = 0
)
