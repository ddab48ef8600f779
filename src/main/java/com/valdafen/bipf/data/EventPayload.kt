/*
 * Empty base type that concrete event payloads extend.
 */
package com.valdafen.bipf.data

abstract class EventPayload() {}
