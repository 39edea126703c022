/*
 * Gson fills these classes from the server's JSON by matching property names; pics lists the
 * question entries.
 */
package com.renvoro.android.item

object Model {

    data class ItemServerData(
            val splash: String,
            val pics: List<Pic>,
            val buttontext: String,
            val buttonurl: String
    )

    data class Pic(
            val pic: String,
            val question: String,
            val answer: String
    )
}
