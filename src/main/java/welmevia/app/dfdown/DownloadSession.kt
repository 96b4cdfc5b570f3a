package welmevia.app.dfdown

import welmevia.shared.date.toStringDateTimeMillsFileName
import welmevia.shared.log.KLog
import welmevia.shared.string.extensions.head
import welmevia.shared.string.extensions.headOrAll
import welmevia.shared.string.extensions.tail
import welmevia.shared.swing.display
import welmevia.shared.swing.swingThread
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * One manifest download: five workers drain a shared queue, and load fills it with unfinished
 * items.
 */
class DownloadSession(val context: AppRuntimeContext) {

  var frame = DownloadFrame(this)

  var tracker = DownloadTracker(this)
  var knownVersion = DoubleValue("0.2", 0.0, 9.0)
  var projectName = StringValue("", "", 999.0)
  var downloadBase = StringValue("", "", 2.0)
  var overwriteMode = StringValueChoices("Reuse Existing", listOf("ask", "yes", "no"))
  var purgeOnPrompt = BoolValue(false, false, true)
  var linkExisting = BoolValue(false, false, true)
  var crossProjectExisting = BoolValue(false, false, true)
  var setupsAsFolders = BoolValue(false, false, true)
  var streamThread = BoolValue(false, false, true)
  var firstRun = true
  var loaded = BoolValue(false, false, true)
  var paused = BoolValue(true, false, true)

  var downloadConnectTimeoutSeconds = IntValue(10, 5, 300)
  var downloadReadTimeoutSeconds = IntValue(30, 5, 300)

  init {
    KLog.info("Creating Speedo")

    downloadBase.value = context.config.baseDownloadDir.absolutePath
  }

  val queue = ConcurrentLinkedQueue<DownloadItem>()

  /**
   * All workers take from the same concurrent queue; each callback refreshes only its own row in
   * the frame.
   */
  val worker1 = DownloadWorker("Download Worker 1", this, queue) {
    frame.worker1Item.updateRoot()
  }

  val worker2 = DownloadWorker("Worker 2", this, queue) {
    frame.worker2Item.updateRoot()
  }

  val worker3 = DownloadWorker("Worker 3", this, queue) {
    frame.worker3Item.updateRoot()
  }

  val worker4 = DownloadWorker("Worker 4", this, queue) {
    frame.worker4Item.updateRoot()
  }

  val worker5 = DownloadWorker("Worker 5", this, queue) {
    frame.worker5Item.updateRoot()
  }

  /**
   * Runs on the loader thread from resume; UI changes go through swingThread. firstRun is cleared
   * only at the end, so a failed load repeats the first-run prompts.
   */
  val load = Runnable {

    loaded.value = false

    swingThread {
      showLoading()

      if (firstRun) {
        display(frame)
      }
    }

    tracker.resetCounters()

    checkVersion()

    val url = askUrl()

    val dataFile = File(context.config.dataDir, "download_manifest_${toStringDateTimeMillsFileName(Date())}.json")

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
            // Waits 1000 ms after the first failure and 4000 ms after the second; no wait follows
            // the last.
            Thread.sleep((millsSleep * attempt * attempt).toLong())
          }
        }
      }
      // Rethrows the last failure; the fallback applies only if no attempt ran.
      downloaded ?: throw (lastEx ?: IllegalStateException())
    } catch (ex: Exception) {
      KLog.warn("Error Downloading JSON ex:${ex}")
      // Rethrown, so the loader thread ends with loaded still false.
      throw ex
    }

    try {

      // The name is needed before askLocation, which passes it to the folder dialog.
      projectName.value = jsonFile.validateAndExtractName()

      if (firstRun) {
        askLocation()
      }

      var projectFolder = File(downloadBase.value, projectName.value)

      // An existing folder, or one that can't be created, triggers the reuse prompt only on the
      // first run.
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

      paused.value = false

      jsonFile.parse(File(downloadBase.value), projectFolder, setupsAsFolders.value) { path, file, url ->
        val item = tracker.toItem(path, file, url)

        // Completed items are tracked but not queued; the callback returns the file the tracker
        // chose.
        if (!item.completed) {
          queue.add(item)
        }

        item.file
      }

      // Set only after the whole manifest is parsed; resume relies on it to pick unpausing over
      // reloading.
      loaded.value = true
    } catch (ex: Exception) {
      KLog.warn("Error Parsing JSON ex: ${ex}")
      throw ex
    }

    firstRun = false
  }

  fun viewQueue() {

    val x = queue.onEach {
      it
    }

  }

  fun pause() {
    paused.value = true
  }

  fun resume() {
    if (loaded.value) {
      // Resume existing download
      paused.value = false
    } else {
      // Load new URL and start download
      Thread(load).also {
        it.name = "Download Session Loader"
        // 10 is Thread.MAX_PRIORITY.
        it.priority = 10
      }.start()
    }
  }

  fun reset() {
    paused.value = true
    askUrl()
    desaturate(frame.controlsItem.control.topPanel)
    showLoading()
    resume()
  }

  fun showLoading() {
    frame.contentPane.value = frame.loadingItem.root
  }

  fun showProgress() {
    frame.contentPane.value = frame.progressItem.progressInner
  }

  fun checkVersion() {
    askDebugUrl()
    knownVersion.assert(knownVersion.default)
  }

  fun askUrl(): URL {
    if (firstRun && context.config.isDebug) {
      askDebugUrl()
    }

    // URL input dialog
    return dereferenceUrl(askInput("Enter download manifest URL:", "Welmevia Setup Downloader", frame.root))
  }

  fun askDebugUrl() {
    if (context.config.isDebug) {
      val files: File? = File(System.getProperty("user.home"), "sources")
      val file: File? = File(files, "dfdown-test-library-json/synology_aio.json")

      if (file!!.exists()) {
        if (firstRun)
          "did you want to use [" + file.toURI().toURL() + "]?".ask()

        dereferenceUrl(file.toURI().toURL().toString())
      }
    }
  }

  fun askLocation() {
    // Base folder input dialog
    downloadBase.set(askFolder("Choose the base directory for downloads:", projectName.value, this.frame.root) ?: throw Exception("No base folder selected."))
  }

  fun askReuse() {
    if (overwriteMode.value == "ask") {
      if (!(askQA("${projectName.value} already exists, would you like to reuse it?", "Reuse Existing", frame.root)))
        throw Exception("Aborted by existing project prompt.")
    }
  }

}

fun dereferenceUrl(input: String): URL {
  KLog.info("input URL: $input")

  var url = (if (input.startsWith("dfsdown:")) input.tail("dfsdown:") else input).trim()
  url = url.trimEnd('#', '<', '"')

  // Default to https when no protocol was given
  val protocol = url.head("://")
  if (protocol.isEmpty()) {
    url = "https://" + url
  }

  // The query is ignored, so "a.json?x=1" is returned as is.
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
    // Needs "/pub" in the URL; without it substring throws.
    val base = url.substring(0, url.indexOf("/pub"))
    URL(base + "/go/im/" + key + "?" + jsonUrlParam)
  } else {
    URL(url)
  }

  KLog.info("Requesting JSON URL from: $messengerUrl")

  // The response body is the URL of the manifest itself
  val inputConnection = messengerUrl.openConnection() as HttpURLConnection
  inputConnection.requestMethod = "GET"
  // Fixed 5 s timeouts, separate from the session's timeout settings.
  inputConnection.readTimeout = 5000
  inputConnection.connectTimeout = 5000

  val result = inputConnection.inputStream!!.reader().buffered().readText()

  return URL(result)
}
