/*
 * Identifies an event by its namespace, sender and id, all of which are non-null.
 */
package com.valdafen.bipf.data

abstract class EventHeader {
    abstract val namespace:String
    abstract val from:String
    abstract val id:String
}
