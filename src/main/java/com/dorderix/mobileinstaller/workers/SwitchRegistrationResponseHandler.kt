/*
 * Callback contract reporting whether a switch registration request succeeded.
 */
package com.dorderix.mobileinstaller.workers

interface SwitchRegistrationResponseHandler {
    fun switchRegistrationResponseCallback(response:Boolean)
}
