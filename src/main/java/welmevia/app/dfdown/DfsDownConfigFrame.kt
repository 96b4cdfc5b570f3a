/*
 * Keeps the downloader's settings in a properties file under the data directory and shows a small
 * window for editing the number of concurrent downloads. Two observable values are keyed into one
 * Properties object. The constructor builds the window first, then creates or loads the file, then
 * notifies the thread listeners. Saving happens on download-location changes and whenever the
 * window is hidden.
 */
package welmevia.app.dfdown

import welmevia.shared.kotlin.*
import welmevia.shared.os.Os
import welmevia.shared.swing.*
import java.io.File
import java.io.FileWriter
import java.util.Properties
import javax.swing.*

class DfsDownConfigFrame(val dataDir: File, val applicationId: String, val appName: String, val appMenu: DfsDownMenu) {
    val os = Os.getInstance()

    var file = File(dataDir, applicationId + ".config")

    val properties = Properties()

    val downloadLocation = ObservableMapped(properties, "download-location", os.getDownloadDir().absolutePath)
    val downloadThreads = ObservableMapped(properties, "download-threads", 4)

    init {
        // Only location changes save at once; a thread-count change reaches disk when hide() runs.
        downloadLocation.onChange { _, _ ->
            save()
        }
    }

    val frame = JFrame(if (os.isMac()) "Preferences" else "Options")

    init {
        frame.onClose { hide() }
        frame.menu = appMenu.toMenu()

        val panel = JBorderPanel()
        panel.setPadding(10)
        val grid = JGridBagPanel()
        with(grid) {
            +JLabel("Concurrent Downloads: ")

            // Slider and value label both follow the stored thread count
            +JFlowPanel.left().apply {
                +JSlider(
                        JSlider.HORIZONTAL,
                        1, 8, downloadThreads.value).bindChange(downloadThreads) {
                    value = downloadThreads.value
                }.onChange {
                    // User drags write back to the stored count, limited to 1 through 8 by the
                    // slider.
                    downloadThreads.value = value
                }
                +JLabel(downloadThreads.toString()).bindChange(downloadThreads) {
                    text = downloadThreads.value.toString()
                    // Repacks the enclosing frame so the window fits the new label text.
                    getJFrame()?.pack()
                }
            }


            nextLine()

            // Empty label spanning both columns acts as a spacer row above the button.
            columnSpan(2) + JLabel()

            nextLine()
            columnSpan(2)
            anchorSouth()

            +JFlowPanel.center().apply {
                +JButton("Save").onClick {
                    this@DfsDownConfigFrame.hide()
                }
            }
        }


        panel.center = grid

        frame.isResizable = false

        frame.pack()
        frame.root = panel


        if (!file.exists()) {
            file.parentFile?.mkdirs()
            // A new empty file leaves the mapped values at the fallbacks they were built with.
            file.createNewFile().otherwise {
                frame.popMessage("Error", "Cannot create config file:" + file)
            }
        } else {
            try {
                file.reader().use {
                    properties.load(it)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                frame.popMessage("Error", ex.toString())
            }
        }
        // Pushes a thread count loaded from the file into the slider and label.
        downloadThreads.notifyListeners()
    }

    fun save() {
        try {
            FileWriter(file).use {
                properties.store(it, "Sample.example Downloader Config")
            }
        } catch (ex: Exception) {
            frame.popMessage("Error", "Cannot save config files")
        }
    }

    fun hide() {
        // Saving before hiding lets both window close and the Save button persist the settings.
        save()
        frame.isVisible = false
    }


    fun show() {
        frame.display()
    }

}
