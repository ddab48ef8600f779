/*
 * Contract for a colleague that holds its mediator and reacts when notified.
 */
package com.valdafen.bipf.base

interface IMainColleague {
    var mMediator: IMainMediator
    fun received()
}
