package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

/** Per-device "connect" click handler. */
internal class ConnectDeviceAction(
    private val remoteDeviceManager: RemoteDeviceManager,
    private val device: PairedDeviceEntity,
) : () -> Unit {
    /**
     * Because it is a () -> Unit, an instance can be passed wherever a click handler is expected.
     */
    override fun invoke() {
        remoteDeviceManager.connectDevice(device.peerDeviceUuid)
    }
}
