/*
 * Reads identity data from a Windows Installer package through the msi library, loaded with JNA.
 * inspect opens the database, reads three Property values and checks the summary Template
 * platform. It also finds the RemoveExistingProducts step. Each table lookup goes through
 * queryOne, which requires exactly one row. Each native handle is closed in a finally block inside
 * the one owning its parent, so records close before views and views close before the database.
 */
package com.talvira.desktop.core.integration

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

internal object NativeWindowsMsiIdentityInspector : WindowsMsiIdentityInspector {

    override fun inspect(path: Path): WindowsMsiIdentity {
        // Any other OS fails here, before MsiNative.INSTANCE is first read and the library is
        // loaded.
        require(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
        val normalized = path.toAbsolutePath().normalize()
        require(Files.isRegularFile(normalized)) { "MSI artifact is unavailable" }
        val database = IntByReference()
        requireSuccess(
            MsiNative.INSTANCE.MsiOpenDatabaseW(normalized.toString(), windowsMsiReadOnlyPersistence(), database),
            "open MSI",
        )
        // A success code paired with a zero handle is still rejected, because zero is never a
        // usable handle; the same guard follows every native open below.
        val handle = database.value.takeIf { it != 0 }
            ?: throw IllegalArgumentException("Windows Installer returned an invalid handle")
        try {
            val productVersion = queryString(handle, "ProductVersion")
            val productCode = queryString(handle, "ProductCode")
            val upgradeCode = queryString(handle, "UpgradeCode")
            // Template reads as platform;languages, so "x64;1033" keeps "x64". A value with no
            // semicolon is used whole.
            val template = summaryTemplate(handle).substringBefore(';')
            // Both accepted spellings are compared under the root locale, and either one is
            // reported below as the fixed string "x64".
            check(template.lowercase(Locale.ROOT) == "x64" || template.lowercase(Locale.ROOT) == "intel64") {
                "MSI architecture is not x64"
            }
            val removeExistingProductsSequence = queryRemoveExistingProductsSequence(handle)
            return WindowsMsiIdentity(
                productVersion,
                productCode,
                upgradeCode,
                "x64",
                removeExistingProductsSequence,
            )
        } finally {
            // Runs on every exit, including a failed read or architecture check, so the database
            // handle is always released.
            MsiNative.INSTANCE.MsiCloseHandle(handle)
        }
    }

    /**
     * A missing row fails inside queryOne, and a present but blank value fails here.
     */
    private fun queryString(database: Int, property: String): String {
        val value = queryOne(database, "SELECT `Value` FROM `Property` WHERE `Property` = '$property'") { record ->
            record.recordString(1)
        }
        require(value.isNotBlank()) { "MSI $property is empty" }
        return value
    }

    private fun queryRemoveExistingProductsSequence(database: Int): Int =
        queryOne(
            database,
            "SELECT `Sequence` FROM `InstallExecuteSequence` WHERE `Action` = 'RemoveExistingProducts'",
        ) { record ->
            val sequence = MsiNative.INSTANCE.MsiRecordGetInteger(record, 1)
            // MsiRecordGetInteger returns MSI_NULL_INTEGER for a null column, so an empty Sequence
            // cell is rejected instead of being returned as Int.MIN_VALUE.
            require(sequence != MSI_NULL_INTEGER)
            sequence
        }

    /**
     * Runs the query, hands the first record handle to read and returns its result only if no
     * second row follows. With zero rows, the first fetch returns ERROR_NO_MORE_ITEMS and
     * requireSuccess turns that into an exception.
     */
    private fun <T> queryOne(database: Int, query: String, read: (Int) -> T): T {
        val view = IntByReference()
        requireSuccess(MsiNative.INSTANCE.MsiDatabaseOpenViewW(database, query, view), "open MSI query")
        val viewHandle = view.value.takeIf { it != 0 }
            ?: throw IllegalArgumentException("Windows Installer returned an invalid handle")
        try {
            // A parameter record of 0 runs the query with no bound parameters.
            requireSuccess(MsiNative.INSTANCE.MsiViewExecute(viewHandle, 0), "execute MSI query")
            val record = IntByReference()
            requireSuccess(MsiNative.INSTANCE.MsiViewFetch(viewHandle, record), "fetch MSI query")
            val recordHandle = record.value.takeIf { it != 0 }
                ?: throw IllegalArgumentException("Windows Installer returned an invalid handle")
            // The record is closed before the second fetch, whether read returns or throws.
            val result = try {
                read(recordHandle)
            } finally {
                MsiNative.INSTANCE.MsiCloseHandle(recordHandle)
            }
            // The query must yield exactly one row.
            val extra = IntByReference()
            require(MsiNative.INSTANCE.MsiViewFetch(viewHandle, extra) == ERROR_NO_MORE_ITEMS) {
                "MSI identity query returned duplicate rows"
            }
            return result
        } finally {
            MsiNative.INSTANCE.MsiCloseHandle(viewHandle)
        }
    }

    private fun summaryTemplate(database: Int): String {
        val summary = IntByReference()
        requireSuccess(
            MsiNative.INSTANCE.MsiGetSummaryInformationW(database, null, 0, summary),
            "open MSI summary",
        )
        val handle = summary.value.takeIf { it != 0 }
            ?: throw IllegalArgumentException("Windows Installer returned an invalid handle")
        try {
            val dataType = IntByReference()
            val integerValue = IntByReference()
            val length = IntByReference(0)
            // The first call passes a null buffer so Windows Installer reports the needed length
            // in characters. ERROR_MORE_DATA is the expected result for a non-empty value.
            val first = MsiNative.INSTANCE.MsiSummaryInfoGetPropertyW(
                handle,
                PID_TEMPLATE,
                dataType,
                integerValue,
                windowsMsiIgnoredFileTime(),
                null,
                length,
            )
            // Any other code, such as a non-string property type, fails here.
            require(first == ERROR_SUCCESS || first == ERROR_MORE_DATA)
            val value = windowsMsiStringBuffer(length)
            requireSuccess(
                MsiNative.INSTANCE.MsiSummaryInfoGetPropertyW(
                    handle,
                    PID_TEMPLATE,
                    dataType,
                    integerValue,
                    windowsMsiIgnoredFileTime(),
                    value,
                    length,
                ),
                "read MSI summary template",
            )
            // After a successful call, length holds the count of characters copied without the
            // terminating null, so only those become the string.
            return value.concatToString(0, length.value)
        } finally {
            MsiNative.INSTANCE.MsiCloseHandle(handle)
        }
    }

    /**
     * Reads a string field from the record handle this Int holds, using the same size-then-read
     * calls as summaryTemplate; fields are numbered from 1.
     */
    private fun Int.recordString(field: Int): String {
        val length = IntByReference(0)
        val first = MsiNative.INSTANCE.MsiRecordGetStringW(this, field, null, length)
        require(first == ERROR_SUCCESS || first == ERROR_MORE_DATA)
        val value = windowsMsiStringBuffer(length)
        requireSuccess(MsiNative.INSTANCE.MsiRecordGetStringW(this, field, value, length), "read MSI field")
        return value.concatToString(0, length.value)
    }

    /**
     * Every code except ERROR_SUCCESS becomes an IllegalArgumentException that names the action
     * and the raw code.
     */
    private fun requireSuccess(code: Int, action: String) {
        if (code != ERROR_SUCCESS) {
            throw IllegalArgumentException("Windows Installer failed to $action (code $code)")
        }
    }

    /**
     * Handles cross the JNA boundary as plain Int values.
     */
    private interface MsiNative : StdCallLibrary {
        fun MsiOpenDatabaseW(path: String, persistence: Pointer?, database: IntByReference): Int
        fun MsiDatabaseOpenViewW(database: Int, query: String, view: IntByReference): Int
        fun MsiViewExecute(view: Int, record: Int): Int
        fun MsiViewFetch(view: Int, record: IntByReference): Int
        fun MsiRecordGetStringW(record: Int, field: Int, value: CharArray?, length: IntByReference): Int
        fun MsiRecordGetInteger(record: Int, field: Int): Int
        fun MsiGetSummaryInformationW(database: Int, packagePath: String?, updateCount: Int, summary: IntByReference): Int
        fun MsiSummaryInfoGetPropertyW(
            summary: Int,
            property: Int,
            dataType: IntByReference,
            integerValue: IntByReference,
            fileTime: Pointer?,
            value: CharArray?,
            length: IntByReference,
        ): Int
        fun MsiCloseHandle(handle: Int): Int

        companion object {
            /**
             * UNICODE_OPTIONS maps Kotlin strings and CharArray buffers to UTF-16 for the W entry
             * points. The library loads when INSTANCE is first read.
             */
            val INSTANCE: MsiNative = Native.load("msi", MsiNative::class.java, W32APIOptions.UNICODE_OPTIONS)
        }
    }

    private const val ERROR_SUCCESS = 0
    private const val ERROR_MORE_DATA = 234
    private const val ERROR_NO_MORE_ITEMS = 259
    /**
     * The value MsiRecordGetInteger returns for a null integer field.
     */
    private const val MSI_NULL_INTEGER = Int.MIN_VALUE
    private const val PID_TEMPLATE = 7
}
