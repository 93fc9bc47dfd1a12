/*
 * Reports the outcome of an ad request as one boolean flag.
 */
package com.solvefen.proAdQueue

interface AppAdCallback {
    fun onAdResult(success: Boolean)
}
