package com.alsafen.desktop.ui

/** Content type used for every item of the QIF import preview list. */
internal val ImportBlockItemContentType: (Any?) -> Any? = { _ -> null }
