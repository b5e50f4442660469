/*
 * Shows a single transient popup window on the Swing event dispatch thread and dismisses it on a
 * click or after eight seconds. `show` bumps a generation counter, disposes any earlier popup,
 * then builds and displays a new rounded, non-focusable window. It arms a one-shot timer bound to
 * that generation. The counter, window and timer are changed only inside `onEdt` blocks or by the
 * Swing timer, which also fires on the event thread. Clicking the panel, the mark or the text
 * dismisses the popup and then calls `onOpen`, while the "×" label only dismisses.
 */
package com.talvira.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.border.EmptyBorder

/** Transient branded popup drawn with Swing; it closes on click or after a timeout. */
internal class SwingDesktopPopupNotification(
    private val onOpen: () -> Unit,
) : CloseableDesktopPopupNotificationSink {
    /**
     * The popup now on screen, or null when none is shown; it is cleared by `dismissWindowOnEdt`.
     */
    private var activeWindow: JWindow? = null
    private var dismissTimer: Timer? = null
    /**
     * Incremented on every show and dismissal, so a timer's captured value goes stale. Example:
     * `show` sets it to 1 and `dismiss` sets it to 2, so the timer holding 1 returns without
     * acting.
     */
    private var generation = 0L

    override fun show(
        notification: DesktopNotification,
        owner: Window?,
    ) = onEdt {
        // The increment comes before tearing down the old popup, so the previous popup's pending
        // timeout can no longer match the counter.
        generation += 1L
        val currentGeneration = generation
        dismissWindowOnEdt()
        // With no owner window, the popup goes to the default screen device.
        val configuration = owner?.graphicsConfiguration
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        val window = buildWindow(notification, owner, configuration)
        activeWindow = window
        window.isVisible = true
        window.toFront()
        // Swing's `Timer` fires on the event thread, so the callback can change state directly.
        dismissTimer = Timer(8000) { dismissIfCurrentOnEdt(currentGeneration) }
            .apply {
                isRepeats = false
                start()
            }
    }

    /**
     * Bumps the generation even when nothing is shown, so any pending timeout becomes a no-op.
     */
    override fun dismiss() = onEdt {
        generation += 1L
        dismissWindowOnEdt()
    }

    override fun close() = dismiss()

    private fun buildWindow(
        notification: DesktopNotification,
        owner: Window?,
        configuration: GraphicsConfiguration,
    ): JWindow {
        // The window is non-focusable so showing it does not take focus, and it has a transparent
        // background so only the painted rounded panel is visible.
        val window = JWindow(configuration).apply {
            type = Window.Type.POPUP
            isAlwaysOnTop = true
            focusableWindowState = false
            background = Color(0, 0, 0, 0)
            name = "Blooming K notification"
            accessibleContext.accessibleName = "Уведомление Blooming K"
        }
        // Mouse events arrive on the event thread, so `dismiss` runs inline and the window is
        // disposed before `onOpen` runs.
        val openListener = object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                dismiss()
                onOpen()
            }
        }
        val closeListener = object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                dismiss()
            }
        }
        val panel = RoundedPopupPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            border = EmptyBorder(16, 18, 16, 18)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(openListener)
        }
        val mark = PopupBrandMark().apply {
            addMouseListener(openListener)
        }
        panel.add(mark)
        panel.add(Box.createHorizontalStrut(14))
        panel.add(PopupTextContent(notification).apply { addMouseListener(openListener) })
        // The glue takes up the spare width, which pushes the close label to the right edge.
        panel.add(Box.createHorizontalGlue())
        panel.add(JLabel("×").apply {
            foreground = PopupMutedText
            font = Font(Font.SANS_SERIF, Font.PLAIN, 22)
            // Its height of 126 matches the text panel, and top alignment keeps the "×" in the
            // upper corner.
            preferredSize = Dimension(20, 126)
            minimumSize = preferredSize
            maximumSize = preferredSize
            verticalAlignment = JLabel.TOP
            horizontalAlignment = JLabel.CENTER
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            accessibleContext.accessibleName = "Закрыть уведомление"
            addMouseListener(closeListener)
        })
        window.contentPane = panel
        val screen = configuration.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration)
        // The insets passed to `desktopPopupBounds` cover screen areas reserved by the desktop,
        // such as a taskbar.
        window.bounds = desktopPopupBounds(screen, insets)
        // Clips the window to the same 32-pixel arc that the panel paints, so the corners outside
        // it are not part of the window.
        window.shape = RoundRectangle2D.Double(
            0.0,
            0.0,
            window.width.toDouble(),
            window.height.toDouble(),
            32.0,
            32.0,
        )
        return window
    }

    internal fun activeWindowForTesting(): JWindow? = activeWindow

    internal fun activeGenerationForTesting(): Long = generation

    /**
     * Lets a test fire the timeout path for a chosen generation without waiting for the timer.
     */
    internal fun dismissGenerationForTesting(expectedGeneration: Long) = onEdt {
        dismissIfCurrentOnEdt(expectedGeneration)
    }

    /**
     * Acts only if no show or dismissal has happened since `expectedGeneration` was captured. It
     * then bumps the counter, so a second call with the same value does nothing.
     */
    private fun dismissIfCurrentOnEdt(expectedGeneration: Long) {
        if (expectedGeneration != generation) return
        generation += 1L
        dismissWindowOnEdt()
    }

    /**
     * Stops the timer before disposing the window. With nothing shown, it only clears the fields.
     */
    private fun dismissWindowOnEdt() {
        dismissTimer?.stop()
        dismissTimer = null
        activeWindow?.let { window ->
            window.isVisible = false
            window.dispose()
        }
        activeWindow = null
    }

    /**
     * Runs the action inline on the event thread and otherwise queues it, so callers off that
     * thread return before the action has run.
     */
    private fun onEdt(action: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) {
            action()
        } else {
            SwingUtilities.invokeLater(action)
        }
    }

    private class RoundedPopupPanel : JPanel() {
        init {
            isOpaque = false
        }

        override fun paintComponent(graphics: Graphics) {
            // Draws on a copy of the graphics so the hints and stroke do not leak into child
            // painting; the `finally` block disposes the copy.
            val g = graphics.create() as Graphics2D
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                val outer = RoundRectangle2D.Double(
                    0.0,
                    0.0,
                    width.toDouble(),
                    height.toDouble(),
                    32.0,
                    32.0,
                )
                g.color = PopupBackground
                g.fill(outer)
                // A stroke is centred on its path, so insetting by half the width keeps the whole
                // line inside the bounds. For a width of 2, the inset is 1 and the rectangle
                // shrinks by 2.
                val strokeInset = DESKTOP_POPUP_BORDER_WIDTH / 2.0
                val borderArc = 30.0
                val outline = RoundRectangle2D.Double(
                    strokeInset,
                    strokeInset,
                    width - DESKTOP_POPUP_BORDER_WIDTH,
                    height - DESKTOP_POPUP_BORDER_WIDTH,
                    borderArc,
                    borderArc,
                )
                g.color = PopupAccent
                g.stroke = BasicStroke(DESKTOP_POPUP_BORDER_WIDTH.toFloat())
                g.draw(outline)
            } finally {
                g.dispose()
            }
        }
    }

    private class PopupBrandMark : JPanel() {
        init {
            isOpaque = false
            preferredSize = Dimension(54, 54)
            minimumSize = preferredSize
            maximumSize = preferredSize
            getAccessibleContext().accessibleName = "Blooming K"
        }

        override fun paintComponent(graphics: Graphics) {
            val g = graphics.create() as Graphics2D
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                // Fits the image inside the component while keeping its aspect ratio. Example: a
                // 200×100 image in 54×54 gives a scale of 0.27, so it is drawn at 54×27 with y =
                // 13.
                val scale = minOf(
                    width.toDouble() / desktopPopupCanonicalBrandImage.width,
                    height.toDouble() / desktopPopupCanonicalBrandImage.height,
                )
                // `coerceAtLeast(1)` keeps the drawn size non-zero when the component is tiny.
                val renderedWidth = (desktopPopupCanonicalBrandImage.width * scale).toInt().coerceAtLeast(1)
                val renderedHeight = (desktopPopupCanonicalBrandImage.height * scale).toInt().coerceAtLeast(1)
                val x = (width - renderedWidth) / 2
                val y = (height - renderedHeight) / 2
                g.drawImage(desktopPopupCanonicalBrandImage, x, y, renderedWidth, renderedHeight, null)
            } finally {
                g.dispose()
            }
        }
    }

    private class PopupTextContent(
        private val notification: DesktopNotification,
    ) : JPanel() {
        private val titleFont = Font(Font.SANS_SERIF, Font.BOLD, 16)
        private val bodyFont = Font(Font.SANS_SERIF, Font.PLAIN, 14)
        private val hintFont = Font(Font.SANS_SERIF, Font.PLAIN, 11)

        init {
            isOpaque = false
            preferredSize = Dimension(292, 126)
            minimumSize = preferredSize
            maximumSize = preferredSize
            // Screen readers get the title and body joined as one name.
            getAccessibleContext().accessibleName = "${notification.title}. ${notification.body}"
        }

        override fun paintComponent(graphics: Graphics) {
            val g = graphics.create() as Graphics2D
            try {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                g.font = titleFont
                g.color = Color.WHITE
                val titleMetrics = g.fontMetrics
                // The title is cut to the panel width, and its baseline at the ascent puts the
                // glyph tops at y = 0.
                g.drawString(
                    desktopPopupEllipsize(notification.title, titleMetrics, width),
                    0,
                    titleMetrics.ascent,
                )

                g.font = bodyFont
                g.color = PopupMutedText
                val bodyMetrics = g.fontMetrics
                // The body starts 5 pixels below the title line. For example, a title height of 20
                // and a body ascent of 13 put the first baseline at 38.
                var baseline = titleMetrics.height + 5 + bodyMetrics.ascent
                for (line in desktopPopupWrapBody(notification.body, bodyMetrics, width)) {
                    g.drawString(line, 0, baseline)
                    baseline += bodyMetrics.height
                }

                g.font = hintFont
                g.color = PopupAccent
                val hintMetrics = g.fontMetrics
                // The hint's baseline at height minus descent puts its lowest glyph parts on the
                // bottom edge.
                g.drawString(
                    desktopPopupEllipsize("Нажмите, чтобы открыть", hintMetrics, width),
                    0,
                    height - hintMetrics.descent,
                )
            } finally {
                g.dispose()
            }
        }
    }

    private companion object {
        /**
         * This width sets both the stroke and the outline inset.
         */
        const val DESKTOP_POPUP_BORDER_WIDTH = 2.0
        val PopupBackground = Color(12, 25, 39)
        val PopupAccent = Color(105, 122, 220)
        val PopupMutedText = Color(214, 220, 232)
    }
}
