package com.hz.ypzj.pda.manager

/**
 * A paired device as startScan reports it; its text form shows all three values.
 */
data class DevicesInfo(var address: String?, var name: String?, var type: Int)
