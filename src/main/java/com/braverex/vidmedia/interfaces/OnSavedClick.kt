/*
 * One callback passing the list position of a tapped saved item.
 */
package com.braverex.vidmedia.interfaces

interface OnSavedClick {
    fun onSavedItemClick(position: Int)
}
