/*
 * Forwards each draft emitted by a flow to onDraftChange for the selected contact's owner,
 * skipping values equal to the current draft state so unchanged text triggers no update.
 */
package com.talvira.desktop

import androidx.compose.runtime.State
import com.talvira.desktop.core.integration.QaContact
import kotlinx.coroutines.flow.FlowCollector

internal class DesktopConversationComposerDraftCollector(
    private val onDraftChange: (ownerId: String, text: String) -> Unit,
    private val selected: QaContact,
    private val latestDraft: State<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value != latestDraft.value) {
            onDraftChange(selected.ownerId, value)
        }
    }
}
