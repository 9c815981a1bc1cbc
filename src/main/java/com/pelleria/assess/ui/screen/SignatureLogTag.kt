/*
 * Declares a log tag that is private, so only this file can use it.
 */
package com.pelleria.assess.ui.screen

private const val TAG = "SignatureScreen"
