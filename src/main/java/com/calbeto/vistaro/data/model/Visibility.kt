/*
 * Five boolean flags, one per detail, recording whether city, gender, birthday, interests and
 * links are visible.
 */
package com.calbeto.vistaro.data.model

data class Visibility(
    val city: Boolean,
    val gender: Boolean,
    val birthday: Boolean,
    val interests: Boolean,
    val links: Boolean
)
