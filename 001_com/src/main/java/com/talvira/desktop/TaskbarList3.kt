/*
 * Calls ITaskbarList3 through JNA by vtable slot: 3 for HrInit and 18 for SetOverlayIcon, each
 * passing the interface pointer first. HrInit must succeed before other taskbar calls. A null icon
 * is passed through as is.
 */
package com.talvira.desktop

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT

/** JNA binding for ITaskbarList3; methods are called by their vtable index. */
internal class TaskbarList3(
    pointer: Pointer,
) : Unknown(pointer) {
    fun hrInit(): WinNT.HRESULT =
        _invokeNativeObject(
            3,
            arrayOf(pointer),
            WinNT.HRESULT::class.java,
        ) as WinNT.HRESULT

    fun setOverlayIcon(
        hwnd: WinDef.HWND,
        icon: WinDef.HICON?,
        description: String,
    ): WinNT.HRESULT =
        _invokeNativeObject(
            18,
            arrayOf(pointer, hwnd, icon, WString(description)),
            WinNT.HRESULT::class.java,
        ) as WinNT.HRESULT
}
