/*
 * Reports, as an IOException, that no Windows update is currently on offer.
 */
package com.talvira.desktop

import java.io.IOException

class DesktopUpdaterNoOfferException : IOException("No Windows update is offered")
