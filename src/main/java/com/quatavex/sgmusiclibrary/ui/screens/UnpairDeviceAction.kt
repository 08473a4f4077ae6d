/*
 * Click handler that asks RemoteDeviceManager to unpair the captured device by its peerDeviceUuid,
 * usable wherever a () -> Unit is expected.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

/** Per-device "unpair" click handler. */
internal class UnpairDeviceAction(
    private val remoteDeviceManager: RemoteDeviceManager,
    private val device: PairedDeviceEntity,
) : () -> Unit {
    override fun invoke() {
        remoteDeviceManager.unpairDevice(device.peerDeviceUuid)
    }
}
