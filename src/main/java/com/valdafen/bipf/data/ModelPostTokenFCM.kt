/*
 * Carries one integer status code that cannot change after construction.
 */
package com.valdafen.bipf.data

class ModelPostTokenFCM(val status_code: Int)
