/*
 * Runs one download session in its own window. It turns a user-entered URL into a manifest URL,
 * downloads and parses the manifest JSON, and queues each incomplete file for a fixed pool of
 * workers that share one queue, tracker and pause flag. load() drives the sequence on a background
 * thread: loading card, version check, URL prompt, manifest download with retries, project name,
 * first-run location and reuse prompts, then the progress card and unpausing. The Swing widgets
 * are bound to observables (tracker counters, paused, runDone and a periodic timer), so labels,
 * bars and the action button refresh as workers report. Choosing Close in any prompt closes the
 * session and ends the load task with a CancellationException.
 */
package welmevia.app.dfdown

import welmevia.shared.concurrent.BlockingVar
import welmevia.shared.date.toStringDateTimeMillsFileName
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
import welmevia.shared.string.extensions.headOrAll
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
import welmevia.shared.swing.display
import welmevia.shared.swing.focus
import welmevia.shared.swing.onClick
import welmevia.shared.swing.onClose
import welmevia.shared.swing.onMouseClick
import welmevia.shared.swing.popInfo
import welmevia.shared.swing.menu
import welmevia.shared.swing.setPadding
import welmevia.shared.swing.root
import welmevia.shared.swing.showDialog
import welmevia.shared.swing.swingThread
import welmevia.shared.util.TimeDelta
import java.awt.Color
import java.awt.Font
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.CancellationException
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
 * id is used only in worker thread names here; closeCallback is invoked first in close(), before
 * the frame is disposed and the workers are shut down.
 */
class DownloadSession(
        val id: Int,
        val context: DownloadAppContext,
        val inputUrl: String?,
        val appMenu: DfsDownMenu,
        val closeCallback: (DownloadSession) -> Unit
) {

    /**
     * Starts from inputUrl, or empty when none is given; askUrl binds its text field to this
     * value, so edits survive failed attempts and later loads.
     */
    var jsonUrl = ObservableValue(inputUrl ?: "")

    val downloadBase = ReadOnceWriteChangesVar(context.config.downloadLocation)
    val projectName = ObservableValue("")
    val setupsAsFolders = ObservableValue(true)

    /**
     * Recomputed on each access, so it follows later changes to downloadBase or projectName;
     * load() keeps a local copy instead.
     */
    val projectFolder: File
        get() = File(downloadBase.value, projectName.value)

    /**
     * Starts true and is shared with the tracker, the queue and the runDone handler; load() sets
     * it to false just before parsing the manifest.
     */
    val paused = BlockingVar<Boolean>(true)

    val tracker = DownloadTracker(paused)
    val queue = DownloadQueue(paused)

    /**
     * One worker per configured thread count, each started as soon as the session is constructed,
     * before any URL has been asked for.
     */
    val workers = listBy(context.config.downloadThreads.value) { i ->
        DownloadWorker("worker-$id-$i", queue, tracker).start()
    }

    /**
     * Sums each worker's current rate; with no workers the result is 0.
     */
    val currentBytesPerSecond: Float
        get() = workers.fold(0f) { value, worker -> value + worker.bytesPerSecond }

    val totalBytesPerSecond: Float get() = tracker.totalBytesPerSecond

    val loaded = ObservableValue(false)

    // Done once loading has finished, the queue is drained and no worker is busy
    val runDone = ObservableCalc<Boolean>(
            arrayOf(loaded, queue.isEmpty, *workers.map { it.working }.toTypedArray())) {
        queue.isEmpty.value && loaded.value
                && workers.fold(true) { sum, worker -> sum && !worker.working.value }
    }.apply {
        // Couples pausing to completion: becoming done pauses the session, and turning not-done
        // again (for example after a retry) unpauses it.
        onChange { _, done ->
            paused.value = done
            if (done) {
                KLog.info("Done. Downloaded ${tracker.totalBytesPerSecond} in ${TimeDelta(tracker.timer.time)}")
            }
        }
    }

    /**
     * Periodic ticks from the shared context timer; the speed and time labels bind to it so they
     * refresh even when no counter changes.
     */
    val everyTimer = ObservableEvery(context.timer, 10)

    /**
     * Holds two cards, LOADING and PROGRESS, switched by showLoading() and showProgress().
     */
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
                    // Opens the project folder through the OS; if that reports failure, the
                    // folder's absolute path is shown in a popup instead.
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
                    // %,d groups digits; with 2 failures, 40 done and 100 total the text is "(2
                    // Errors) 40 / 100", and with no failures it is "40 / 100 ".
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
                // Pause or Resume while the run goes on; once it is done, Close or Retry.
                east = JButton("Loading").bindChange(paused, onChange = PauseOrResumeAction(this@DownloadSession))
                        .bindChange(runDone, onChange = RetryOrCloseAction(this@DownloadSession))
            }
            nextLine()
            anchorLineStart().fillWidth()
            +JFlowPanel.right().apply {

                +JLabel("Calculating time remaining... ").bindChange(everyTimer) {
                    // Before the first file completes nothing is assigned, so the "Calculating
                    // time remaining..." text stays.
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
                    // The current rate is dropped once done reaches total; with 0 done and 5 total
                    // the text is " current: <rate>/s,  calculating...".
                    val currentSpeedText = when {
                        doneCount < totalCount -> "current: ${currentBytesPerSecond.formatBytes()}/s, "
                        else -> ""
                    }
                    val totalSpeedText = when {
                        doneCount > 0 ->
                            "avg: ${totalBytesPerSecond.formatBytes()}/s, ${tracker.downloadedBytes.formatBytes()}"
                        else -> " calculating..."
                    }
                    text = " $currentSpeedText$totalSpeedText"
                }
            }
            nextLine()
            fillBoth()
            +JCardPanel().apply {
                set("downloads", DisclosurePanel("Downloads").apply {
                    abridgedComponent = JBorderPanel().apply {
                        north = JFlowPanel.left().apply {
                            +JLabel("Details...").onMouseClick(DisclosureToggleHandler())
                        }
                    }
                    disclosedComponent = JGridBagPanel().apply {
                        setPadding(3, 8, 8, 3)
                        // Each worker gets one row: a label naming its current file and a bar
                        // bound to the bytes it has copied out of the bytes total.
                        for (worker in workers) {
                            anchorNorthWest()
                            fillFixed().insets(top = 0, bottom = 5).paddingX(10).paddingY(5)
                            +JLabel("...").bindChange(worker.item, worker.working, onChange = WorkerLabelUpdater(worker))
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
                        // Filled only after a run ends with failures. Rows are capped at 10, so 3
                        // failures give 3 rows and 25 give 10. Each line is the file name, a tab,
                        // then the last exception's class and message.
                        bindChange(runDone) {
                            when {
                                runDone.value && tracker.failed.value > 0 -> {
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
                // The errors card replaces the worker rows only when a finished run has failures;
                // any other change of runDone shows the downloads card again.
                bindChange(runDone) {
                    when {
                        runDone.value && tracker.failed.value > 0 -> showCard("errors")
                        else -> showCard("downloads")
                    }
                }
            }
        })
    }

    /**
     * The title follows projectName through FrameTitleUpdater, and closing the window runs
     * close(), just like Close in the prompts.
     */
    val frame: JFrame = JFrame("Archive Downloader").apply {
        val staticText = "Download" + (if (context.info.isBeta) " (BETA)" else "")
        bindValue(projectName, FrameTitleUpdater(staticText))
        onClose {
            close()
        }
        addWindowStateListener(StateResetListener(this))
        menu = appMenu.toMenu()
        root = JBorderPanel().apply {
            north = BackgroundPanel(ImageIO.read(context.resource("img/header-bg.png")),
                    BackgroundPanel.Style.TILED)
                    .apply { add(JLabel(ImageIcon(context.resource("img/header.png")), JLabel.LEFT)) }
            center = mainPanel
        }
    }

    /**
     * load() calls these inside swingThread because they switch Swing cards.
     */
    fun showLoading() {
        mainPanel.showCard(Card.LOADING)
    }

    fun showProgress() {
        mainPanel.showCard(Card.PROGRESS)
    }

    /**
     * Keys under which the two mainPanel cards are registered and shown.
     */
    object Card {
        val LOADING = "Loading"
        val PROGRESS = "Progress"
    }

    /**
     * While true, load() shows the frame and asks for the location and for reuse; it is cleared
     * only when a load completes.
     */
    var firstRun = true

    /**
     * Checks for updates only on Mac for a non-beta build with a non-empty version. The remote
     * text's part before ":" is compared with versionDotRevision; on a mismatch the part after ":"
     * is offered as the update URL, and the session closes whichever option is chosen.
     */
    fun checkVersion() {
        val appInfo = AppInfo.getInstance()
        KLog.info("Application Version: ${appInfo.versionDotRevision}")
        KLog.info("Java Version: ${appInfo.javaInfo}")
        if (!context.os.isMac || appInfo.isBeta || appInfo.version.isEmpty()) {
            return
        }
        try {
            var url = "https://updates.example/macosx/version.txt"
            var conn = URL(url).openConnection()
            conn.connectTimeout = 1000
            conn.readTimeout = 3000

            var input = conn.inputStream.reader().buffered().readText()

            if (input.isEmpty()) {
                throw Exception("Version File is empty: $url")
            }

            val version = input.head(":")

            if (version != appInfo.versionDotRevision) {
                url = input.tail(":").trim()

                if (mainPanel.showDialog("Software Update", UpdatePrompt) == "Update") {
                    context.os.open(url)
                }

                close()
            }

        } catch (ex: Exception) {
            // Failures are only logged, so the load goes on; the log includes the file and line of
            // the first stack frame.
            KLog.error("Error Checking Version, ${ex.javaClass.simpleName}(\"${ex.message}\")" +
                    "{${ex.stackTrace[0].fileName}:${ex.stackTrace[0].lineNumber}}")
        }

    }

    /**
     * Returns only once dereferenceUrl accepts the text. Until then the dialog is shown again. The
     * text field is bound to jsonUrl, so edits are picked up on the next pass. Choosing Close
     * closes the session and ends the load with a CancellationException.
     */
    fun askUrl(): URL {
        KLog.info("askUrl")
        while (true) {
            var urlBad: Boolean
            // A blank URL shows the plain prompt, while a non-blank one that dereferenceUrl
            // rejects shows the red "URL Invalid" prompt.
            if (jsonUrl.value.isNotBlank()) {
                try {
                    // Any exception counts as a bad URL, network errors from dereferenceUrl
                    // included.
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
            // Any response other than "OK" closes the session.
            if ("OK" != response) {
                close()
                throw CancellationException("Session closed")
            }
        }
    }

    /**
     * The dialog content comes from DownloadLocationResponse; any response other than "OK" closes
     * the session and cancels the load.
     */
    fun askLocation() {
        if ("OK" != mainPanel.showDialog("", DownloadLocationResponse(this))) {
            close()
            throw CancellationException("Session closed")
        }
    }

    fun askReuse() {
        // The folder is captured before the dialog, which receives it; only "Continue" lets the
        // load proceed.
        val folder = projectFolder
        if ("Continue" != mainPanel.showDialog("", DownloadReuseResponse(this, folder))) {
            close()
            throw CancellationException("Session closed")
        }
    }

    /**
     * firstRun is cleared only at the end, so a failed load repeats the first-run prompts.
     */
    fun load() {
        context.threads.submit(Runnable {

            // Cleared first so runDone cannot report done while a new manifest is being loaded.
            loaded.value = false

            swingThread {
                showLoading()

                if (firstRun) {
                    frame.display()
                }
            }

            tracker.resetCounters()

            checkVersion()

            val url = askUrl()

            // A timestamp in the name gives each load its own manifest file in the data directory.
            val dataFile = File(context.config.dataDir, "download_manifest_${Date().toStringDateTimeMillsFileName()}.json")

            val jsonFile = try {
                // Retry the download, waiting longer after each failed attempt
                val maxAttempts = 3
                val millsSleep = 1000
                var lastEx: Exception? = null
                var downloaded: JsonFile? = null

                for (attempt in 1..maxAttempts) {
                    try {
                        downloaded = JsonFile.download(url, dataFile)
                        break
                    } catch (ex: Exception) {
                        lastEx = ex

                        if (attempt < maxAttempts) {
                            // The waits grow quadratically: 1000 ms after attempt 1 and 4000 ms
                            // after attempt 2, with no wait after the last attempt, so at most 5 s
                            // of sleeping.
                            Thread.sleep((millsSleep * attempt * attempt).toLong())
                        }
                    }
                }
                // After all attempts fail, the last exception is rethrown; IllegalStateException
                // applies only if none was recorded.
                downloaded ?: throw (lastEx ?: IllegalStateException())
            } catch (ex: Exception) {
                KLog.warn("Error Downloading JSON ex:${ex}")
                throw ex
            }

            try {

                // Setting the name also updates the frame title and the folder button through
                // their bindings.
                projectName.value = jsonFile.validateAndExtractName()

                if (firstRun) {
                    askLocation()
                }

                var projectFolder = File(downloadBase.value, projectName.value)

                // Taken when the folder already exists or could not be created. On the first run,
                // askReuse may change the base or the name, so the folder is recomputed and
                // created; on later runs the existing folder is used as it is.
                if (projectFolder.exists() || !projectFolder.mkdirs()) {

                    if (firstRun) {
                        askReuse()
                        projectFolder = File(downloadBase.value, projectName.value)
                        projectFolder.mkdirs()
                    }
                }

                swingThread {
                    showProgress()
                }

                // Unpaused before parsing, so workers can pick up items while the queue is still
                // being filled.
                paused.value = false

                // Called for each manifest entry: the tracker supplies the item, only incomplete
                // items are queued, and the item's file is returned to the parser.
                jsonFile.parse(File(downloadBase.value), projectFolder, setupsAsFolders.value) { path, file, fileUrl ->
                    val item = tracker.toItem(path, file, fileUrl)

                    if (!item.completed) {
                        queue.add(item)
                    }

                    item.file
                }

                // With loaded true, runDone can turn true once the queue drains and every worker
                // is idle.
                loaded.value = true
            } catch (ex: Exception) {
                KLog.warn("Error Parsing JSON ex: ${ex}")
                throw ex
            }

            firstRun = false
        })
    }

    fun pause() {
        paused.value = true
    }

    /**
     * If no load has completed (never started, or the last one threw), the whole load sequence
     * runs again instead of just unpausing.
     */
    fun resume() {
        if (loaded.value) {
            // Resume existing download
            paused.value = false
        } else {
            // Load new URL and start download
            load()
        }
    }

    /**
     * Runs the callback, disposes the frame, then calls shutdown on every worker; the session is
     * not reused afterwards.
     */
    fun close() {
        closeCallback(this)
        frame.dispose()
        workers.forEach { it.shutdown() }
    }

}

/**
 * Normalizes user input to a manifest URL. Direct ".json" URLs are returned unchanged, while
 * messenger-style URLs are fetched, and their response body is taken as the manifest URL.
 */
fun dereferenceUrl(input: String): URL {
  KLog.info("input URL: $input")

  // Strips a leading "dfsdown:" and surrounding whitespace, then any trailing '#', '<' or '"'
  // characters, so "dfsdown:h/m.json\"" becomes "h/m.json".
  var url = (if (input.startsWith("dfsdown:")) input.tail("dfsdown:") else input).trim()
  url = url.trimEnd('#', '<', '"')

  // Default to https when no protocol was given
  val protocol = url.head("://")
  if (protocol.isEmpty()) {
    url = "https://" + url
  }

  if (url.headOrAll("?").endsWith("json")) {
    return URL(url)
  }

  val jsonUrlParam = "jsonDownloadUrl=true"

  val messengerUrl = if (url.contains("/go/im/")) {
    val append = if (url.contains("?")) "&" else "?"
    URL(url + append + jsonUrlParam)
  } else if (url.contains("key=")) {
    val followingParamIndex = url.indexOf("&", url.indexOf("key="))
    val endIndex = if (followingParamIndex > 0) followingParamIndex else url.length
    val key = url.substring(url.indexOf("key=") + 4, endIndex)
    val base = url.substring(0, url.indexOf("/pub"))
    URL(base + "/go/im/" + key + "?" + jsonUrlParam)
  } else {
    URL(url)
  }

  KLog.info("Requesting JSON URL from: $messengerUrl")

  // The response body is the URL of the manifest itself
  val inputConnection = messengerUrl.openConnection() as HttpURLConnection
  inputConnection.requestMethod = "GET"
  inputConnection.readTimeout = 5000
  inputConnection.connectTimeout = 5000

  // The whole body is read and the reader is closed; if the body is not a valid URL, the URL
  // constructor throws.
  val result = inputConnection.inputStream.reader().buffered().use { it.readText() }

  return URL(result)
}
