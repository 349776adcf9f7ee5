package com.cymezo.idphotolite.util

/** A callback without arguments, e.g. a dialog button or a retry. */
typealias Action = () -> Unit

/** A callback with one Int, e.g. a seek bar's value. */
typealias IntAction = (Int) -> Unit
