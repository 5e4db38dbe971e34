package com.su.chesswizard.views

/**
 * Private to this file, so only code here can change it.
 */
private var dashMargin = 3f

private var dashSize = 6f
