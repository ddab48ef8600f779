/*
 * Base type for mediator events: the header is always present, while the payload may be null.
 */
package com.valdafen.bipf.data

abstract class Event {
    abstract val header:EventHeader
    abstract val payload:EventPayload?
}
