package com.zenrolix.vinestride

/** A walker and their improvement in percent. */
data class Improved(val walker: GroupWalker, val percent: Int)
