package com.pelvono.base.bean

/**
 * Settings the download manager keeps in its sr_config file; no field of it is read here.
 */
class SRConfigModel
