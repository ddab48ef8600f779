/*
 * Groups three read-only strings: title, version and contents.
 */
package com.valdafen.bipf.data

class ModelPrivate(val title : String, val version : String, val contents : String)
