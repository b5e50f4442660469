/*
 * Wraps a Windows taskbar COM object so a window's taskbar overlay icon can be set and cleared.
 * `open` initializes COM in a single-threaded apartment, creates the object and calls `hrInit`,
 * and returns a session only if all of these succeed. Callers then use `setOverlayIcon` and must
 * call `close` once. `close` clears the overlay, releases the object, and balances
 * `CoInitializeEx` when this session performed it.
 */
package com.talvira.desktop

import com.sun.jna.platform.win32.COM.COMUtils
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.WTypes
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.ptr.PointerByReference

/**
 * Short-lived STA COM client for the desktop taskbar overlay operation.
 */
internal class TaskbarList3Session private constructor(
    private val taskbar: TaskbarList3,
    private val mustUninitialize: Boolean,
) {
    /**
     * Returns false instead of throwing when the HRESULT is a failure code, and passes the fixed
     * text as the overlay description.
     */
    fun setOverlayIcon(hwnd: WinDef.HWND, icon: WinDef.HICON?): Boolean {
        val result = taskbar.setOverlayIcon(
            hwnd,
            icon,
            "Blooming K: новое сообщение",
        )
        return COMUtils.SUCCEEDED(result)
    }

    fun close(hwnd: WinDef.HWND) {
        // Each cleanup step is wrapped on its own, so a failure while clearing the overlay still
        // lets Release and CoUninitialize run.
        runCatching { taskbar.setOverlayIcon(hwnd, null, "") }
        runCatching { taskbar.Release() }
        if (mustUninitialize) {
            runCatching { Ole32.INSTANCE.CoUninitialize() }
        }
    }

    companion object {
        fun open(): TaskbarList3Session {
            val initialized = Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED)
            val initializationCode = initialized.toInt()
            // S_FALSE means COM was already initialized in this apartment, but it still counts as
            // an initialization, so it needs a matching CoUninitialize just like S_OK.
            val mustUninitialize = initializationCode == WinError.S_OK.toInt() ||
                initializationCode == WinError.S_FALSE.toInt()
            // COM already initialized on this thread with another apartment model is still usable.
            val changedMode = initializationCode == RPC_E_CHANGED_MODE
            // RPC_E_CHANGED_MODE is a failure HRESULT, so it must be excluded here;
            // mustUninitialize stays false for it.
            if (!COMUtils.SUCCEEDED(initialized) && !changedMode) {
                error("Unable to initialize COM for Windows taskbar: 0x${initializationCode.toUInt().toString(16)}")
            }

            val instance = PointerByReference()
            try {
                COMUtils.checkRC(
                    Ole32.INSTANCE.CoCreateInstance(
                        TASKBAR_LIST_CLSID,
                        null,
                        WTypes.CLSCTX_INPROC_SERVER,
                        TASKBAR_LIST3_IID,
                        instance,
                    ),
                )
                val taskbar = TaskbarList3(instance.value)
                // HrInit must succeed before any other taskbar method is called; on failure the
                // created object is released before COM is uninitialized.
                try {
                    COMUtils.checkRC(taskbar.hrInit())
                } catch (failure: Throwable) {
                    runCatching { taskbar.Release() }
                    throw failure
                }
                return TaskbarList3Session(taskbar, mustUninitialize)
            } catch (failure: Throwable) {
                // This runs when CoCreateInstance fails or when an hrInit failure is rethrown, and
                // by then any created object has already been released.
                if (mustUninitialize) Ole32.INSTANCE.CoUninitialize()
                throw failure
            }
        }

        /**
         * Kept as a signed Int to match toInt().
         */
        private const val RPC_E_CHANGED_MODE = -2147417850
        private val TASKBAR_LIST_CLSID = Guid.CLSID("{56FDF344-FD6D-11d0-958A-006097C9A090}")
        private val TASKBAR_LIST3_IID = Guid.IID("{EA1AFB91-9E28-4B86-90E9-9E9F8A5EEA84}")
    }
}
