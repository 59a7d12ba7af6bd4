/*
 * An Exception type that carries only its message.
 */
package net.pellatix.pipoidcsdk.service

class NoInternetException(message: String) : Exception(message)
