package welmevia.app.dfdown

import welmevia.shared.concurrent.BlockingVar
import welmevia.shared.kotlin.ObservableCalc
import welmevia.shared.kotlin.ObservableEvery
import welmevia.shared.kotlin.ObservableValue
import welmevia.shared.kotlin.ReadOnceWriteChangesVar
import welmevia.shared.kotlin.listBy
import welmevia.shared.kotlin.toStringClassMessage
import welmevia.shared.log.KLog
import welmevia.shared.number.extensions.formatBytes
import welmevia.shared.number.extensions.toDeltaMedium
import welmevia.shared.os.AppInfo
import welmevia.shared.string.extensions.head
import welmevia.shared.string.extensions.tail
import welmevia.shared.swing.BackgroundPanel
import welmevia.shared.swing.DisclosurePanel
import welmevia.shared.swing.JBorderPanel
import welmevia.shared.swing.JBoxPanel
import welmevia.shared.swing.JCardPanel
import welmevia.shared.swing.JFlowPanel
import welmevia.shared.swing.JGridBagPanel
import welmevia.shared.swing.bind
import welmevia.shared.swing.bindChange
import welmevia.shared.swing.bindValue
import welmevia.shared.swing.focus
import welmevia.shared.swing.onClick
import welmevia.shared.swing.onClose
import welmevia.shared.swing.onMouseClick
import welmevia.shared.swing.popInfo
import welmevia.shared.swing.setMenu
import welmevia.shared.swing.setPadding
import welmevia.shared.swing.setRoot
import welmevia.shared.swing.showDialog
import welmevia.shared.util.TimeDelta
import java.awt.Color
import java.awt.Font
import java.io.File
import java.net.URL
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.border.TitledBorder

/**
 * One download window, with its own queue, tracker, worker threads and frame. Closing it runs the
 * close callback, disposes the frame and shuts down the workers.
 */
class DownloadSession(
        val id: Int,
        val context: DownloadAppContext,
        val inputUrl: String?,
        val appMenu: DfsDownMenu,
        val closeCallback: (DownloadSession) -> Unit
) {

    var jsonUrl = ObservableValue(inputUrl ?: "")

    val downloadBase = ReadOnceWriteChangesVar(context.config.downloadLocation)
    val projectName = ObservableValue("")
    val setupsAsFolders = ObservableValue(true)

    val projectFolder: File
        get() = File(downloadBase.value, projectName.value)

    /**
     * Starts paused. The same flag is shared with the tracker and the queue, and runDone sets it
     * back to true once everything is finished.
     */
    val paused = BlockingVar<Boolean>(true)

    val tracker = DownloadTracker(paused)
    val queue = DownloadQueue(paused)

    /**
     * Workers are started during construction. The thread count is read from config only once, so
     * later config changes do not affect this session.
     */
    val workers = listBy(context.config.downloadThreads.value) { i ->
        DownloadWorker("worker-$id-$i", queue, tracker).start()
    }

    /**
     * Live speed is the sum of each worker's own rate. totalBytesPerSecond is the tracker's
     * average over the whole run.
     */
    val currentBytesPerSecond: Float
        get() = workers.fold(0f) { value, worker -> value + worker.bytesPerSecond }

    val totalBytesPerSecond: Float get() = tracker.totalBytesPerSecond

    val loaded = ObservableValue(false)

    // Done once loading has finished, the queue is drained and no worker is busy
    val runDone = ObservableCalc<Boolean>(
            arrayOf(loaded, queue.isEmpty(), *workers.map { it.working }.toTypedArray())) {
        if (queue.isEmpty().value && loaded.value
                && workers.fold(true) { sum, worker -> sum && !worker.working.value }) {
            true
        } else {
            false
        }
    }.apply {
        // Finishing a run pauses the shared flag. If runDone becomes false again, the flag is
        // cleared and work resumes.
        onChange { old, done ->
            paused.value = done
            if (done) {
                KLog.info("Done. Downloaded ${tracker.totalBytesPerSecond} in ${TimeDelta(tracker.timer.time)}")
            }
        }
    }

    /**
     * Periodic trigger for labels whose text depends on elapsed time rather than on a tracker
     * change.
     */
    val everyTimer = ObservableEvery(context.timer, 10)

    val mainPanel = JCardPanel().apply {
        set(Card.LOADING, JBorderPanel().apply {
            border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
            north = JGridBagPanel().apply {
                anchorLineStart().fillFixed()
                +JLabel("Loading...")
                nextLine()
                anchorNorth().fillWidth()
                +JProgressBar().apply { isIndeterminate = true }
            }
        })
        set(Card.PROGRESS, JGridBagPanel().apply {
            setPadding(15)
            anchorLineStart().fillWidth()
            +JFlowPanel.left().apply {
                +JLabel("Downloading to:")
                +JButton().apply {
                    font = DfSwingConstants.buttonFont
                    icon = DfSwingConstants.folderIcon
                }.bindChange(projectName) {
                    text = projectName.value
                }.onClick {
                    // If the OS cannot open the folder, its path is shown in a popup instead.
                    if (!context.os.openFile(projectFolder)) {
                        frame.popInfo(
                                "Download ${context.os.directoryName}",
                                projectFolder.absolutePath)
                    }
                }
            }
            nextLine()
            anchorLineStart().fillWidth()
            +JBorderPanel().apply {
                west = JLabel("File Count ").bindChange(
                        tracker.total, tracker.done, tracker.failed) {
                    // The %,d format groups thousands, so 1234 done of 5000 shows as "1,234 /
                    // 5,000". The error count appears only when at least one file has failed.
                    text = if (tracker.failed.value > 0) {
                        "(%,d Errors) %,d / %,d"
                                .format(tracker.failed.value, tracker.done.value, tracker.total.value)
                    } else {
                        "%,d / %,d "
                                .format(tracker.done.value, tracker.total.value)
                    }
                    setPadding(0, 0, 0, 5)
                }
                center = JProgressBar().bind(tracker.done, tracker.total)
                // Both bindings write the same text. Whichever of runDone or paused changed last
                // decides what the button shows.
                east = JButton("Loading").bindChange(runDone) {
                    text = when {
                        runDone.value -> "Done"
                        else -> "Loading"
                    }
                }.bindChange(paused) {
                    text = when {
                        paused.value -> "Paused"
                        else -> "Loading"
                    }
                }
            }
            nextLine()
            anchorLineStart().fillWidth()
            +JFlowPanel.right().apply {

                +JLabel("Calculating time remaining... ").bindChange(everyTimer) {
                    // Until the first file finishes, the label keeps its initial "Calculating..."
                    // text.
                    when {
                        tracker.done.value > 0 -> when {
                            runDone.value -> text = "Done in ${tracker.timer.time.toDeltaMedium()}"
                            else -> text = "${tracker.timeRemaining.toDeltaMedium()} remaining"
                        }
                    }
                }
                +JLabel().apply { foreground = Color(60, 60, 60) }.bindChange(
                        everyTimer, tracker.done) {
                    val doneCount = tracker.done.value
                    val totalCount = tracker.total.value
                    val currentSpeedText = when {
                        // The live speed is shown only while files remain. Once all are done, only
                        // the average and the total bytes are shown.
                        doneCount < totalCount -> "current: ${currentBytesPerSecond.formatBytes()}/s, "
                        else -> ""
                    }
                    val totalSpeedText = when {
                        doneCount > 0 ->
                            "avg: ${totalBytesPerSecond.formatBytes()}/s, ${tracker.downloadedBytes.formatBytes()}"
                        else -> " calculating..."
                    }
                    // The leading space separates this label from the time label in the same flow.
                    text = " $currentSpeedText$totalSpeedText"
                }
            }
            nextLine()
            fillBoth()
            +JCardPanel().apply {
                set("downloads", DisclosurePanel("Downloads").apply {
                    abridgedComponent = JBorderPanel().apply {
                        north = JFlowPanel.left().apply {
                            +JLabel("Details...").onMouseClick { }
                        }
                    }
                    disclosedComponent = JGridBagPanel().apply {
                        setPadding(3, 8, 8, 3)
                        // Each worker gets one row, with its current file name on the left and its
                        // byte progress on the right.
                        for (worker in workers) {
                            anchorNorthWest()
                            fillFixed().insets(top = 0, bottom = 5).paddingX(10).paddingY(5)
                            +JLabel("...").bindChange(worker.item, worker.working) {
                                text = when {
                                    // A worker with no current item shows "...".
                                    worker.item.value == null -> "..."
                                    else -> worker.item.value!!.file.name
                                }
                            }
                            anchorNorthWest()
                            fillWidth().insets(top = 0, bottom = 5, right = 20).paddingY(5)
                            +JProgressBar().apply { isIndeterminate = false }
                                    .bind(worker.bytesCopied, worker.bytesTotal)
                            nextLine()
                        }
                    }
                })
                set("errors", JGridBagPanel().apply {
                    border = TitledBorder("Errors")
                    fillBoth()
                    +JScrollPane(JTextArea().apply {
                        isEditable = false
                        rows = 1
                        bindChange(runDone) {
                            when {
                                runDone.value && tracker.failed.value > 0 -> {
                                    // Caps the visible rows at 10: 3 failures give 3 rows, 25
                                    // failures give 10, and the rest are reached by scrolling.
                                    rows = tracker.failed.value.let { if (it < 11) it else 10 }
                                    text = tracker.toFailedList()
                                            .fold("") { accum, item ->
                                                "$accum${item.file.name}\t${item.lastEx?.toStringClassMessage()}\n"
                                            }
                                }
                                else -> {
                                    rows = 1
                                    text = ""
                                }
                            }
                        }
                    })
                    nextLine()

                })
                bindChange(runDone) {
                    when {
                        // The errors card replaces the download list only when the run is done and
                        // at least one file failed.
                        runDone.value && tracker.failed.value > 0 -> showCard("errors")
                        else -> showCard("downloads")
                    }
                }
            }
        })
    }

    val frame = JFrame("Archive Downloader").apply {
        val staticText = "Download" + (if (context.info.isBeta) " (BETA)" else "")
        bindValue(projectName) { old, name ->
            title = "$staticText - $name"
        }
        // Closing the window goes through close(), so the workers are shut down as well.
        onClose {
            close()
        }
        addWindowStateListener { repaint() }
        setMenu(appMenu.toMenu())
        setRoot(JBorderPanel().apply {
            north = BackgroundPanel(ImageIO.read(context.resource("img/header-bg.png")),
                    BackgroundPanel.Style.TILED)
                    .apply { add(JLabel(ImageIcon(context.resource("img/header.png")), JLabel.LEFT)) }
            center = mainPanel
        })
    }

    fun showLoading() {
        mainPanel.showCard(Card.LOADING)
    }

    fun showProgress() {
        mainPanel.showCard(Card.PROGRESS)
    }

    /**
     * Keys used with showCard for the top-level card panel.
     */
    object Card {
        val LOADING = "Loading"
        val PROGRESS = "Progress"
    }

    var firstRun = true

    fun checkVersion() {
        val appInfo = AppInfo.getInstance()
        KLog.info("Application Version: ${appInfo.versionDotRevision}")
        KLog.info("Java Version: ${appInfo.javaInfo}")
        // The update check runs only on macOS, for non-beta builds that have a version string.
        if (!context.os.isMac || appInfo.isBeta || appInfo.version.isEmpty()) {
            return
        }
        try {
            var url = "https://updates.example/macosx/version.txt"
            var conn = URL(url).openConnection()!!
            // Timeouts are in milliseconds: 1 s to connect, 3 s to read.
            conn.connectTimeout = 1000
            conn.readTimeout = 3000

            var input = conn.inputStream!!.reader().buffered().readText()

            if (input.isEmpty()) {
                throw Exception("Version File is empty: $url")
            }

            // The text before ":" is compared with the running version. The trimmed text after it
            // is opened as the update address.
            url = input.head(":")

            // Any difference, not only a newer version, triggers the prompt. The session is then
            // closed whichever option was chosen.
            if (url != AppInfo.getInstance().versionDotRevision) {
                url = input.tail(":").trim()

                if (mainPanel.showDialog("Software Update") {
                    body = JLabel("A new version is available.")
                    options = arrayOf("Update", "Close")
                } == "Update") {
                    context.os.open(url)
                }

                close()
            }

        } catch (ex: Exception) {
            // A failed check is only logged, and the session carries on.
            KLog.error("Error Checking Version, ${ex.javaClass.simpleName}(\"${ex.message}\")" +
                    "{${ex.stackTrace[0].fileName}:${ex.stackTrace[0].lineNumber}}")
        }

    }

    /**
     * Returns only once dereferenceUrl accepts the text. Until then the dialog is shown again. The
     * text field is bound to jsonUrl, so edits are picked up on the next pass.
     */
    fun askUrl(): URL {
        KLog.info("askUrl")
        while (true) {
            var urlBad: Boolean
            // Blank input gets the plain prompt. Input that failed to parse gets the red "URL
            // Invalid" prompt.
            if (jsonUrl.value.isNotBlank()) {
                try {
                    return dereferenceUrl(jsonUrl.value)
                } catch (ex: Exception) {
                    urlBad = true
                }
            } else {
                urlBad = false
            }

            val response = mainPanel.showDialog("") {
                body = JBorderPanel().apply {
                    setPadding(15, 15, 0, 15)
                    north = JBoxPanel.axisY().apply {
                        +JFlowPanel.left().apply {
                            if (urlBad) {
                                +JLabel().apply {
                                    font = font.deriveFont(font.style or Font.BOLD)
                                    foreground = Color.RED
                                    text = "URL Invalid: Enter download URL"
                                }
                            } else {
                                +JLabel().apply {
                                    font = font.deriveFont(font.style or Font.BOLD)
                                    text = "Enter Download URL:"
                                }
                            }
                        }
                        +JTextField().bind(jsonUrl).focus()
                        +JFlowPanel.left().apply {
                            +JLabel().apply {
                                text = "Valid URLs start with \"dfsdown\" or are Messenger URLs"
                            }
                        }
                    }
                }
                options = arrayOf("OK", "Close")
            }
            if ("OK" != response) {
                close()
            }
        }
    }

    fun askLocation() {
        // Any choice other than OK, including dismissing the dialog, closes the session.
        if ("OK" != mainPanel.showDialog("") {
            body = JBorderPanel().apply {
                setPadding(15, 15, 0, 15)
                north = JLabel("Download location: ${downloadBase.value}")
            }
            options = arrayOf("OK", "Close")
        }) {
            close()
        }
    }

    fun askReuse() {
        val folder = projectFolder
        // Continuing reuses the existing project folder. Any other choice closes the session.
        if ("Continue" != mainPanel.showDialog("") {
            body = JBorderPanel().apply {
                setPadding(15, 15, 0, 15)
                north = JLabel("${projectName.value} already exists: ${folder.absolutePath}")
            }
            options = arrayOf("Continue", "Close")
        }) {
            close()
        }
    }

    fun load() {
        // Runs on context.threads, so load returns immediately.
        context.threads.submit(Runnable {
            showLoading()
        })
    }

    fun close() {
        // The callback runs before the frame is disposed and the workers are shut down.
        closeCallback(this)
        frame.dispose()
        workers.forEach { it.shutdown() }
    }

}
