/*
 * Click handler that asks RemoteDeviceManager to disconnect the captured device by its
 * peerDeviceUuid, usable anywhere a () -> Unit is expected.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

/** Per-device "disconnect" click handler. */
internal class DisconnectDeviceAction(
    private val remoteDeviceManager: RemoteDeviceManager,
    private val device: PairedDeviceEntity,
) : () -> Unit {
    override fun invoke() {
        remoteDeviceManager.disconnectDevice(device.peerDeviceUuid)
    }
}
