/*
 * Immutable user profile; none of its four fields has a default, so each must be passed when it is
 * constructed.
 */
package com.example.mppsv3

data class User(
    val age: Int,
    val gender: String,
    val weight: Int,
    val userId: String
)
