/*
 * Lists the two kinds of chat mutation: editing and deleting a message.
 */
package com.talvira.desktop.core.integration

enum class QaChatMutationAction { Edit, Delete }
