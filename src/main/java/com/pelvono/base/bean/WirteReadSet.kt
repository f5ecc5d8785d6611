package com.pelvono.base.bean

/**
 * One entry of a bracelet's read or write list; no field of it is read here.
 */
class WirteReadSet
