/*
 * Has the same read-only title, version and contents string fields as ModelPrivate.
 */
package com.valdafen.bipf.data

class ModelTerms(val title : String, val version : String, val contents : String)
