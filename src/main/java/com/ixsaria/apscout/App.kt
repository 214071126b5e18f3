/*
 * Holds one shared Context; reading ctx before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package com.ixsaria.apscout

import android.content.Context

object App {
    lateinit var ctx: Context
}
